/*
 * Robolectric tests cover the password change screen, reached from the settings. Input is checked
 * locally before any "pwdmodify" request; a sent request authorizes with the email and old
 * password hash and carries the new hash, which is then stored in the backend and in preferences.
 * The change helper fills the three fields, submits and returns the result dialog's message.
 */
package galrolor.renlalor.renlalor.fragments;

import static galrolor.renlalor.renlalor.fragments.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLPasswordFragmentTest {

    @Test
    public void newPasswordIsSentWithTheOldCredentialsAndStored() throws Exception {
        FLMainActivity activity = openLoggedIn("alix", "ancien11");
        String email = pref(activity, "email");
        assertEquals(activity.getString(R.string.modification_succes), change(activity, "ancien11", "nouveau22", "nouveau22"));
        Map<String, String> request = lastReceived("pwdmodify");
        assertEquals(NewsBackend.md5("nouveau22"), request.get("pwd"));
        // Authorization pairs the account email with the md5 of the current password, joined by a
        // colon.
        assertEquals(email + ":" + NewsBackend.md5("ancien11"), request.get("_authorization"));
        // The backend holds only the new hash.
        assertEquals(NewsBackend.md5("nouveau22"), FLTestApp.backend().user(email).get("pwd"));
        assertEquals(NewsBackend.md5("nouveau22"), pref(activity, "RenlaLorPassword"));
    }

    @Test
    public void mistakesAreRefusedBeforeAnyRequest() throws Exception {
        FLMainActivity activity = openLoggedIn("marc", "actuel33");
        int sent = count("pwdmodify");
        assertEquals(activity.getString(R.string.veuillez_renseigner), change(activity, "actuel33", "", ""));
        // A wrong current password is refused without a request, so it is compared against the
        // stored hash on the device.
        assertEquals(activity.getString(R.string.votre_mot_de_passe_incorrect), change(activity, "faux", "neuf44", "neuf44"));
        assertEquals(activity.getString(R.string.votre_nouveau_confirmer_error), change(activity, "actuel33", "neuf44", "neuf45"));
        // A new password equal to the current one is refused even though it matches its
        // confirmation.
        assertEquals(activity.getString(R.string.votre_nouveau_identique_error), change(activity, "actuel33", "actuel33", "actuel33"));
        assertEquals(sent, count("pwdmodify"));
        // The stored hash is still the original after all four refusals.
        assertEquals(NewsBackend.md5("actuel33"), pref(activity, "RenlaLorPassword"));
    }

    @Test
    public void leavingBeforeTheReplyKeepsTheNewPasswordAndTheSettings() throws Exception {
        FLMainActivity activity = openLoggedIn("noe", "ancien66");
        FLPasswordFragment screen = screen(activity, FLPasswordFragment.class, R.id.settingsPasswordButton);
        type(screen, R.id.passwordActuelEditText, "ancien66");
        type(screen, R.id.passwordNouveauEditText, "nouveau77");
        type(screen, R.id.passwordConfirmerEditText, "nouveau77");
        // Submit and back happen inside the block, so the user has left the screen before the
        // reply is handled.
        synchronized (FLTestApp.backend()) { // the reply waits until the user has left
            activity.getNavRightTitleTextView().performClick();
            activity.onBackPressed();
        }
        FLTestApp.waitFor(() -> activity.findViewById(R.id.mainLoadLayout).getVisibility() == View.GONE);
        // The new hash is stored even though the password screen was gone when the reply came.
        assertEquals(NewsBackend.md5("nouveau77"), pref(activity, "RenlaLorPassword"));
        // Leaving the password screen returns to the settings, which stay on top after the reply.
        assertTrue(FLTestApp.top(activity) instanceof FLSettingsFragment);
    }

    /** Fills the password screen (opened from the settings if needed), taps OK and returns the dialog's message. */
    private static String change(FLMainActivity activity, String current, String fresh, String confirm) {
        FLPasswordFragment screen = screen(activity, FLPasswordFragment.class, R.id.settingsPasswordButton);
        type(screen, R.id.passwordActuelEditText, current);
        type(screen, R.id.passwordNouveauEditText, fresh);
        type(screen, R.id.passwordConfirmerEditText, confirm);
        AlertDialog dialog = validate(activity);
        // The dialog is closed before returning so it does not sit over the screen for the next
        // call; its message is still readable afterwards.
        dialog.dismiss();
        return message(dialog);
    }
}
