/*
 * Robolectric tests cover the profile edit screen opened from the settings. It is prefilled from
 * stored preferences, and OK sends a "usermodify" request authorized with the email and password
 * hash. The backend and preferences are then updated, left as they were when the email is taken,
 * or not contacted at all when the pseudo is empty. The openEdit and text helpers open the screen
 * and read a field's current text.
 */
package galrolor.renlalor.renlalor.fragments;

import static galrolor.renlalor.renlalor.fragments.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLProfilEditFragmentTest {

    @Test
    public void okSendsThePseudoAndEmailAndStoresThem() throws Exception {
        FLMainActivity activity = openLoggedIn("remi", "vieuxport");
        String email = pref(activity, "email");
        // First and last names are seeded into preferences to show the edit form is filled from
        // them.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prenom", "Rémi").putString("nom", "Blanc").commit();
        FLProfilEditFragment edit = openEdit(activity);
        assertEquals("Rémi", text(edit, R.id.profilEditPrenomEditText));
        assertEquals("Blanc", text(edit, R.id.profilEditNomEditText));
        assertEquals("remi", text(edit, R.id.profilEditPseudoEditText));
        assertEquals(email, text(edit, R.id.profilEditEmailEditText));
        String newEmail = newEmail();
        type(edit, R.id.profilEditPseudoEditText, "remi13");
        type(edit, R.id.profilEditEmailEditText, newEmail);
        assertEquals(activity.getString(R.string.modification_succes), message(validate(activity)));
        // The last name is sent although unchanged, so the request carries fields beyond the
        // edited ones.
        Map<String, String> request = lastReceived("usermodify");
        // Authorization uses the email the account had before the change.
        assertEquals(email + ":" + NewsBackend.md5("vieuxport"), request.get("_authorization"));
        assertEquals("remi13", request.get("pseudo"));
        assertEquals(newEmail, request.get("email"));
        assertEquals("Blanc", request.get("nom"));
        // The backend now finds the account under the new email.
        assertEquals("remi13", FLTestApp.backend().user(newEmail).get("pseudo"));
        assertEquals("remi13", pref(activity, "pseudo"));
        assertEquals(newEmail, pref(activity, "email"));
    }

    @Test
    public void takenEmailShowsEmailExists() throws Exception {
        // A second account owns the email typed below, so the change must be refused.
        String other = createAccount("yann", "lavande4");
        FLMainActivity activity = openLoggedIn("zoe", "lavande3");
        String email = pref(activity, "email");
        type(openEdit(activity), R.id.profilEditEmailEditText, other);
        assertEquals(activity.getString(R.string.email_exist), message(validate(activity)));
        // Preferences and the backend both still hold the old email after the refusal.
        assertEquals(email, pref(activity, "email"));
        assertEquals(email, FLTestApp.backend().user(email).get("email"));
    }

    @Test
    public void emptyPseudoIsRefused() throws Exception {
        FLMainActivity activity = openLoggedIn("luc", "garrigue");
        type(openEdit(activity), R.id.profilEditPseudoEditText, "");
        // The count is taken after typing so only a request caused by OK could change it.
        int sent = count("usermodify");
        assertEquals(activity.getString(R.string.email_pseudo_obligatoires), message(validate(activity)));
        assertEquals(sent, count("usermodify"));
    }

    @Test
    public void leavingBeforeTheReplyKeepsTheNewProfileAndTheSettings() throws Exception {
        FLMainActivity activity = openLoggedIn("ana", "cigale55");
        type(openEdit(activity), R.id.profilEditPseudoEditText, "ana06");
        // Submit and back happen inside the block, so the reply is handled after the edit screen
        // is gone.
        synchronized (FLTestApp.backend()) { // the reply waits until the user has left
            activity.getNavRightTitleTextView().performClick();
            activity.onBackPressed();
        }
        FLTestApp.waitFor(() -> activity.findViewById(R.id.mainLoadLayout).getVisibility() == View.GONE);
        // The new pseudo is stored even though the edit screen was gone when the reply came.
        assertEquals("ana06", pref(activity, "pseudo"));
        assertTrue(FLTestApp.top(activity) instanceof FLSettingsFragment);
    }

    private static FLProfilEditFragment openEdit(FLMainActivity activity) {
        // The edit screen opens from the settings row, and the fragment is returned once it is on
        // top.
        row(openSettings(activity), R.id.settingsEditButton);
        return waitTop(activity, FLProfilEditFragment.class);
    }

    private static String text(FLProfilEditFragment edit, int id) {
        return ((EditText) edit.getView().findViewById(id)).getText().toString();
    }
}
