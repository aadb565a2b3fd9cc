/*
 * Robolectric tests cover the reporter flow: the bottom bar's reporter button offers a photo
 * source, the chosen image opens the report screen, and OK sends title, content and image as an
 * "articleadd" request. Signed-out users get a teaser leading to login and sign-up instead. Other
 * cases cover a camera result delivered to a recreated activity and starting the camera under
 * StrictMode's file URI rule. The pickPhoto helper answers the gallery request with a local PNG
 * and returns the report screen that follows.
 */
package galrolor.renlalor.renlalor.fragments;

import static galrolor.renlalor.renlalor.fragments.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLLiveReporterFragmentTest {

    @Test
    public void photoReportIsSentWithTitleContentAndImage() throws Exception {
        FLMainActivity activity = openLoggedIn("tom", "reporter1");
        String email = pref(activity, "email");
        FLLiveReporterFragment report = pickPhoto(activity);
        // The report screen shows the signed-in user's email.
        assertTrue(FLTestApp.texts(report.getView()).contains(email));
        type(report, R.id.liveReporterTitleEditText, "Orage & grêle sur la Promenade");
        type(report, R.id.liveReporterDescriptionEditText, "Grêle vers 18 h + vent");
        assertEquals(activity.getString(R.string.articles_succes), message(validate(activity)));
        Map<String, String> request = lastReceived("articleadd");
        assertEquals(email, request.get("_user"));
        assertEquals("Orage & grêle sur la Promenade", request.get("title"));
        assertEquals("Grêle vers 18 h + vent", request.get("content"));
        // A missing image defaults to an empty string, so the check fails both when the parameter
        // is absent and when it is blank.
        assertFalse(request.getOrDefault("image", "").isEmpty());
        // After a successful send the report screen is no longer on top.
        assertFalse(FLTestApp.top(activity) instanceof FLLiveReporterFragment);
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        FLMainActivity activity = openLoggedIn("lou", "reporter2");
        FLLiveReporterFragment report = pickPhoto(activity);
        // A baseline count lets the last line prove the untitled report was never sent.
        int sent = count("articleadd");
        type(report, R.id.liveReporterDescriptionEditText, "Sans titre");
        assertEquals(activity.getString(R.string.veuillez_renseigner), message(validate(activity)));
        assertEquals(sent, count("articleadd"));
    }

    @Test
    public void notLoggedInShowsTheTeaserWithLoginAndSignUp() {
        FLMainActivity activity = openApp();
        activity.findViewById(R.id.navReporterButton).performClick();
        FLReporterFragment teaser = waitTop(activity, FLReporterFragment.class);
        View login = teaser.getView().findViewById(R.id.tutorielConnexionTextView);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, teaser.getView().findViewById(R.id.tutorielInscriptionLayout).getVisibility());
        login.performClick();
        waitTop(activity, FLConnexionFragment.class);
    }

    @Test
    public void photoTakenWhileTheAppWasRecreatedOpensTheReport() throws Exception {
        String email = createAccount("eli", "reporter3");
        ActivityController<FLMainActivity> app = startApp();
        // Signed-in state is written straight into preferences, using the password's md5 hash as
        // the app stores it.
        PreferenceManager.getDefaultSharedPreferences(app.get()).edit().putString("email", email)
                .putString("RenlaLorPassword", NewsBackend.md5("reporter3")).commit();
        // Declaring a camera makes the choice dialog offer the camera entry clicked below.
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.get().findViewById(R.id.navReporterButton).performClick();
        // Comparing with the dialog seen before the tap ensures the click lands on the newly
        // opened choice dialog.
        shadowOf(dialogAfter(before)).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(app.get()).getNextStartedActivityForResult();
        // Recreating the activity while the camera is out checks that the pending photo survives
        // the new instance.
        app.recreate();
        Robolectric.buildContentProvider(FileProvider.class).create();
        // The photo is written to the output URI the app handed to the camera, as a camera app
        // would.
        try (OutputStream photo = app.get().getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", photo);
        }
        // A null data intent matches a camera that saves to EXTRA_OUTPUT and returns nothing else.
        shadowOf(app.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        waitTop(app.get(), FLLiveReporterFragment.class);
    }

    @Test
    public void cameraOpensWhereFileUrisMayNotLeaveTheApp() throws Exception {
        FLMainActivity activity = openLoggedIn("noa", "reporter4");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.navReporterButton).performClick();
        AlertDialog choice = dialogAfter(before);
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure"); // as on Android 7 and later
        try {
            shadowOf(choice).clickOnItem(0);
        } finally {
            // Turning the rule off again in finally keeps it from leaking into later tests.
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
        // The choice dialog is still the latest alert, so starting the camera raised no new error
        // dialog.
        assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Taps the reporter button, picks the library entry and returns a small PNG as the gallery would. */
    private static FLLiveReporterFragment pickPhoto(FLMainActivity activity) throws Exception {
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.navReporterButton).performClick();
        AlertDialog choice = dialogAfter(before);
        CharSequence[] items = shadowOf(choice).getItems();
        // The library entry is taken by position from the end, so the pick works whatever entries
        // come before it.
        shadowOf(choice).clickOnItem(items.length - 1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI is returned here, unlike the content URI used on the profile screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        return waitTop(activity, FLLiveReporterFragment.class);
    }
}
