/*
 * Robolectric tests drive the sign-up screen end to end: they type into its fields, tap the
 * navigation bar's right title to submit, then check the request the test backend last received,
 * the account the backend now holds and the values written to default shared preferences. Valid
 * input lands on the profile screen; refused input gives a dialog titled as a failed sign-up whose
 * message names the cause. The private helpers stack: fill opens the screen and types, signUp
 * submits and waits for the profile, trySignUp submits and returns the dismissed error dialog.
 */
package galrolor.renlalor.renlalor.fragments;

import static galrolor.renlalor.renlalor.fragments.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLUtils;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLInscriptionFragmentTest {

    @Test
    public void signUpStoresTheAccountAndOpensTheProfile() {
        FLMainActivity activity = openApp();
        String email = newEmail();
        // The pseudo holds an ampersand and an accented letter, so the checks below also cover
        // characters that must survive request encoding and preference storage unchanged.
        FLProfilFragment profile = signUp(activity, email, "Marius & Léa", "soleil06");
        // The profile header height is the screen's short side scaled by 242/320 with integer
        // division, e.g. a 1080 px short side gives 1080 * 242 / 320 = 816.
        int shortSide = Math.min(activity.getMetrics().widthPixels, activity.getMetrics().heightPixels);
        assertEquals(shortSide * 242 / 320, profile.getView().findViewById(R.id.profilParentHeader).getLayoutParams().height);
        // The sign-up request's parameters, read back by name, show what the app actually sent.
        Map<String, String> request = lastReceived("usercreate");
        assertEquals(email, request.get("email"));
        assertEquals("Marius & Léa", request.get("pseudo"));
        // The password is sent, stored in the backend and kept in preferences only as its md5
        // hash, never as the typed text.
        assertEquals(NewsBackend.md5("soleil06"), request.get("pwd"));
        assertEquals("Marius & Léa", FLTestApp.backend().user(email).get("pseudo"));
        // Preferences keep the new session so the app stays signed in as this account.
        assertEquals(email, pref(activity, "email"));
        assertEquals("Marius & Léa", pref(activity, "pseudo"));
        assertEquals(NewsBackend.md5("soleil06"), pref(activity, "RenlaLorPassword"));
    }

    @Test
    public void takenEmailShowsEmailExists() throws Exception {
        // An account made beforehand with this email forces the backend to refuse the sign-up.
        String email = createAccount("lea", "mistral1");
        FLMainActivity activity = openApp();
        AlertDialog dialog = trySignUp(activity, email, "autre", "autre123");
        assertEquals(activity.getString(R.string.email_exist), message(dialog));
        // The empty preference value shows no session was stored for the refused account.
        assertEquals("", pref(activity, "email"));
    }

    @Test
    public void mistakesAreRefusedBeforeAnyRequest() {
        FLMainActivity activity = openApp();
        // A baseline count lets the last check prove that none of the three refused attempts
        // reached the backend.
        int sent = count("usercreate");
        // The address has no @, so it fails the email check before the empty-field checks of the
        // next two attempts.
        assertEquals(activity.getString(R.string.email_incorrect), message(trySignUp(activity, "jean.example.com", "jean", "pwd123")));
        assertEquals(activity.getString(R.string.veuillez_renseigner), message(trySignUp(activity, newEmail(), "", "pwd123")));
        assertEquals(activity.getString(R.string.veuillez_renseigner), message(trySignUp(activity, newEmail(), "jean", "")));
        assertEquals(sent, count("usercreate"));
    }

    @Test
    public void profileAfterSignUpSendsNamesGenderAndBirth() {
        FLMainActivity activity = openApp();
        String email = newEmail();
        FLProfilFragment profile = signUp(activity, email, "nina", "azur2024");
        type(profile, R.id.profilPrenomEditText, "Nina");
        type(profile, R.id.profilNomEditText, "Rossi");
        profile.getView().findViewById(R.id.profilGenreTextView).performClick();
        // The first entry of the gender list is the one expected to be stored and sent as "F".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        profile.getView().findViewById(R.id.profilDateTextView).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 2 is March and the sent date becomes
        // 1988-03-05.
        date.updateDate(1988, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Validation is made only after the picker has closed.
        FLTestApp.waitFor(() -> !date.isShowing());
        assertEquals(activity.getString(R.string.modification_succes), message(validate(activity)));
        Map<String, String> request = lastReceived("usermodify");
        // The profile update names the account by the email in _user.
        assertEquals(email, request.get("_user"));
        assertEquals("Nina", request.get("prenom"));
        assertEquals("Rossi", request.get("nom"));
        assertEquals("F", request.get("genre"));
        assertEquals("1988-03-05", request.get("birth"));
        assertEquals("1988-03-05", FLTestApp.backend().user(email).get("birth"));
        assertEquals("Nina", pref(activity, "prenom"));
        assertEquals("Rossi", pref(activity, "nom"));
        assertEquals("F", pref(activity, "genre"));
        assertEquals("1988-03-05", pref(activity, "birth"));
    }

    @Test
    public void photoFromAnAppThatGivesNoFilePathLeavesTheProfileOpen() throws Exception {
        FLMainActivity activity = openApp();
        FLProfilFragment profile = signUp(activity, newEmail(), "iris", "ocre2024");
        // Registering the FileProvider lets getUriForFile and the content resolver serve the
        // temporary PNG through a content URI.
        Robolectric.buildContentProvider(FileProvider.class).create();
        File png = FLUtils.getTmpFile();
        // A small 80x60 PNG is enough to stand as the picked image.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        profile.getView().findViewById(R.id.profilPictureButton).performClick();
        // The first entry of the photo choice dialog starts the gallery pick read back on the next
        // line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A content URI carries no file path, which is the case under test.
        Intent picked = new Intent().setData(FileProvider.getUriForFile(activity, "com.renlalor.nice.fileprovider", png));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
        // The condition is already true, so this call serves only for whatever processing waitFor
        // runs before the assertion.
        FLTestApp.waitFor(() -> true);
        assertTrue(FLTestApp.top(activity) instanceof FLProfilFragment);
    }

    @Test
    public void signUpAnsweredWhileTheAppIsInTheBackgroundOpensTheProfileOnReturn() {
        // A controller is kept so the test can pause, stop and later resume the activity itself.
        ActivityController<FLMainActivity> app = startApp();
        FLMainActivity activity = app.get();
        fill(activity, newEmail(), "jules", "garrigue9");
        synchronized (FLTestApp.backend()) { // the reply waits until the app is in the background
            activity.getNavRightTitleTextView().performClick();
            // Pausing and stopping inside the block puts the app in the background before the
            // reply can be handled.
            app.pause().stop();
        }
        // The loading overlay disappearing shows the reply was handled while the activity was
        // stopped.
        FLTestApp.waitFor(() -> activity.findViewById(R.id.mainLoadLayout).getVisibility() == View.GONE);
        app.start().resume();
        waitTop(activity, FLProfilFragment.class);
    }

    /** Types on the sign-up screen, opened from the settings' "M'inscrire" row if needed. */
    private static void fill(FLMainActivity activity, String email, String pseudo, String password) {
        FLInscriptionFragment signUp = screen(activity, FLInscriptionFragment.class, R.id.settingsInscriptionButton);
        type(signUp, R.id.inscriptionEmailEditText, email);
        type(signUp, R.id.inscriptionPseudoEditText, pseudo);
        type(signUp, R.id.inscriptionPasswordEditText, password);
    }

    /**
     * Success shows no dialog to read, so the tap is made directly and the result is the profile
     * screen reaching the top.
     */
    private static FLProfilFragment signUp(FLMainActivity activity, String email, String pseudo, String password) {
        fill(activity, email, pseudo, password);
        activity.getNavRightTitleTextView().performClick();
        return waitTop(activity, FLProfilFragment.class);
    }

    /**
     * Every refusal is expected to use the same failure title; the dialog is dismissed so the next
     * attempt starts without it, and its message stays readable for the caller.
     */
    private static AlertDialog trySignUp(FLMainActivity activity, String email, String pseudo, String password) {
        fill(activity, email, pseudo, password);
        AlertDialog dialog = validate(activity);
        assertEquals(activity.getString(R.string.inscription_impossible), title(dialog));
        dialog.dismiss();
        return dialog;
    }
}
