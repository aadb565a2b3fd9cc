/*
 * Helpers shared by the account tests, which drive the app through its settings screens and check
 * what the backend received. Opening the app closes the tutorial and declines the consent dialog.
 * A screen is reached by tapping its settings row unless that fragment is already on top, and each
 * wait holds until the top fragment has a view. Dialog helpers compare against the dialog seen
 * before an action, so an older dialog is never taken for the new one. createAccount makes
 * accounts directly through the backend's HTTP endpoints, and openLoggedIn writes the prefs a
 * login would leave.
 */
package galrolor.renlalor.renlalor.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

/** Steps the account tests share. */
final class AccountSteps {

    /**
     * Appended to each generated email so two calls in the same nanosecond still differ.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private AccountSteps() {
    }

    /** Starts the app, closes the first start's tutorial and declines the consent notice. */
    static FLMainActivity openApp() {
        return startApp().get();
    }

    /** {@link #openApp()}, keeping the controller that moves the app through its lifecycle. */
    static ActivityController<FLMainActivity> startApp() {
        ActivityController<FLMainActivity> app = FLTestApp.start();
        app.get().findViewById(R.id.tutorielOuvrirLayout).performClick();
        // With before null, any showing dialog matches, which here is the consent notice that the
        // negative button declines.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        return app;
    }

    /** The screen of that type, opened from its settings row unless it is already on top. */
    static <T extends Fragment> T screen(FLMainActivity activity, Class<T> type, int row) {
        // The row is tapped only when needed, so a screen already on top is not opened a second
        // time.
        if (!type.isInstance(FLTestApp.top(activity))) {
            row(openSettings(activity), row);
        }
        return waitTop(activity, type);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitTop(FLMainActivity activity, Class<T> type) {
        // Also waits for the view, since callers read widgets from it straight away.
        FLTestApp.waitFor(() -> type.isInstance(FLTestApp.top(activity)) && FLTestApp.top(activity).getView() != null);
        return (T) FLTestApp.top(activity);
    }

    static FLSettingsFragment openSettings(FLMainActivity activity) {
        activity.findViewById(R.id.navSettingsButton).performClick();
        return waitTop(activity, FLSettingsFragment.class);
    }

    static void row(Fragment settings, int id) {
        // The id locates the settings row, and the click goes to the row's inner
        // settingsButtonParent.
        settings.getView().findViewById(id).findViewById(R.id.settingsButtonParent).performClick();
        // The always-true condition only gives the row's click a wait cycle before the caller goes
        // on.
        FLTestApp.waitFor(() -> true);
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /** Taps the navbar's right button (Valider, OK, Envoyer) and waits for the dialog that follows. */
    static AlertDialog validate(FLMainActivity activity) {
        // Remembered before the tap so the wait cannot return a dialog that was already there.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.getNavRightTitleTextView().performClick();
        return dialogAfter(before);
    }

    static AlertDialog dialogAfter(AlertDialog before) {
        FLTestApp.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A match must be a different dialog that is showing, so a dismissed or earlier one is
            // skipped.
            return d != null && d != before && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog answer(AlertDialog before, int button) {
        AlertDialog dialog = dialogAfter(before);
        dialog.getButton(button).performClick();
        FLTestApp.waitFor(() -> true);
        return dialog;
    }

    static String message(AlertDialog dialog) {
        // String.valueOf makes a null message the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String newEmail() {
        return "user" + System.nanoTime() + "x" + COUNT.incrementAndGet() + "@example.com";
    }

    /** A new account on the backend stand-in with a pseudo and a full profile (Durand, Camille, H, 1985-06-01). */
    static String createAccount(String pseudo, String password) throws Exception {
        String email = newEmail();
        String base = FLTestApp.backend().dataProviderUrl();
        // The password goes to the backend only as its md5 hash, both in the creation query and in
        // the Basic credentials.
        String md5 = NewsBackend.md5(password);
        // Opening the stream sends the creation request; the body is ignored and the stream closed
        // at once.
        new URL(base + "usercreate?app=1&email=" + email + "&pseudo=" + pseudo + "&pwd=" + md5).openStream().close();
        HttpURLConnection post = (HttpURLConnection) new URL(base + "usermodify").openConnection();
        post.setDoOutput(true);
        // Basic credentials of email:md5, the same pair the login test expects the backend to
        // record.
        post.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((email + ":" + md5).getBytes(StandardCharsets.UTF_8)));
        post.getOutputStream().write("nom=Durand&prenom=Camille&genre=H&birth=1985-06-01".getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the POST and waits for it to be answered.
        post.getInputStream().close();
        return email;
    }

    /** Opens the app logged in to a new account, with the prefs a successful login leaves. */
    static FLMainActivity openLoggedIn(String pseudo, String password) throws Exception {
        String email = createAccount(pseudo, password);
        FLMainActivity activity = openApp();
        // Written after the app opens, with the keys email, pseudo and RenlaLorPassword, which the
        // login test reads back after a real login.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("email", email)
                .putString("pseudo", pseudo).putString("RenlaLorPassword", NewsBackend.md5(password)).commit();
        return activity;
    }

    static Map<String, String> lastReceived(String endpoint) {
        List<Map<String, String>> all = FLTestApp.backend().received(endpoint);
        // Newest request to that endpoint; this throws when the endpoint has received nothing.
        return all.get(all.size() - 1);
    }

    static int count(String endpoint) {
        return FLTestApp.backend().received(endpoint).size();
    }

    static String pref(FLMainActivity activity, String key) {
        // Missing keys read as "", which the logout checks compare against.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
    }
}
