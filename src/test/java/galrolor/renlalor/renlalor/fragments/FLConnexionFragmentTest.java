/*
 * Tests the login screen and logout: a good login stores the profile prefs and shows the logout
 * row, failed logins point to the password or sign-up pages, input mistakes are refused before any
 * login request, and favourites follow the logged-in account. Each test opens the app through
 * AccountSteps. logIn fills the email and password of the login screen reached from settings and
 * returns the dialog raised by the validate tap.
 */
package galrolor.renlalor.renlalor.fragments;

import static galrolor.renlalor.renlalor.fragments.AccountSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLConnexionFragmentTest {

    @Test
    public void goodPasswordWelcomesAndStoresTheProfile() throws Exception {
        String email = createAccount("hugo", "calanque7");
        FLMainActivity activity = openApp();
        AlertDialog dialog = logIn(activity, email, "calanque7");
        // The title joins the welcome string with the pseudo given at account creation.
        assertEquals(activity.getString(R.string.bienvenue) + " hugo", title(dialog));
        assertEquals(activity.getString(R.string.connexion_succes), message(dialog));
        // The backend records the Basic credentials as email:md5, so the app sends the hash, not
        // the password.
        assertEquals(email + ":" + NewsBackend.md5("calanque7"), lastReceived("login").get("_authorization"));
        assertEquals(email, pref(activity, "email"));
        assertEquals(NewsBackend.md5("calanque7"), pref(activity, "RenlaLorPassword"));
        // These values come from the full profile that createAccount wrote for the account.
        String[] stored = {pref(activity, "pseudo"), pref(activity, "nom"), pref(activity, "prenom"), pref(activity, "genre"), pref(activity, "birth")};
        assertEquals("[hugo, Durand, Camille, H, 1985-06-01]", java.util.Arrays.toString(stored));
        FLSettingsFragment settings = waitTop(activity, FLSettingsFragment.class);
        // After the welcome, settings is back on top and its logout row must turn visible.
        FLTestApp.waitFor(() -> settings.getView().findViewById(R.id.settingsDeconnexionButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongPasswordOffersTheForgottenPasswordPage() throws Exception {
        String email = createAccount("ines", "olivier5");
        FLMainActivity activity = openApp();
        AlertDialog dialog = logIn(activity, email, "platane5");
        assertEquals(activity.getString(R.string.mot_de_passe_incorrect), message(dialog));
        // A refused login leaves no email stored.
        assertEquals("", pref(activity, "email"));
        // On this dialog the negative button leads to the password page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(activity.getString(R.string.k_url_password), waitTop(activity, FLWebviewFragment.class).getUrl());
    }

    @Test
    public void unknownEmailOffersSignUp() {
        FLMainActivity activity = openApp();
        AlertDialog dialog = logIn(activity, newEmail(), "inconnu1");
        assertEquals(activity.getString(R.string.aucun_profil), message(dialog));
        // Here the negative button leads to sign-up instead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitTop(activity, FLInscriptionFragment.class);
    }

    @Test
    public void leavingTheAppJustAfterTheSignUpOpensStillClosesTheLogin() {
        ActivityController<FLMainActivity> app = startApp();
        FLMainActivity activity = app.get();
        logIn(activity, newEmail(), "inconnu1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitTop(activity, FLInscriptionFragment.class);
        // Stopping the app and idling the main looper for two seconds plays leaving the app; after
        // resuming, no login fragment may remain.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.start().resume();
        FLTestApp.waitFor(() -> true);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof FLConnexionFragment));
    }

    @Test
    public void mistakesAreRefusedBeforeAnyRequest() {
        FLMainActivity activity = openApp();
        // Taken first; an equal count at the end shows neither mistake sent a login request.
        int sent = count("login");
        AlertDialog dialog = logIn(activity, "paul@", "secret");
        assertEquals(activity.getString(R.string.email_incorrect), message(dialog));
        // The first error dialog is dismissed before the second attempt uses the login screen
        // again.
        dialog.dismiss();
        // A valid email with an empty password is refused as a missing field.
        assertEquals(activity.getString(R.string.veuillez_renseigner), message(logIn(activity, newEmail(), "")));
        assertEquals(sent, count("login"));
    }

    @Test
    public void forgottenPasswordPostsToThePasswordPage() {
        FLMainActivity activity = openApp();
        row(openSettings(activity), R.id.settingsConnexionButton);
        waitTop(activity, FLConnexionFragment.class).getView().findViewById(R.id.connexionForgetTextView).performClick();
        FLWebviewFragment page = waitTop(activity, FLWebviewFragment.class);
        assertEquals(activity.getString(R.string.k_url_password), page.getUrl());
        // The page's POST body starts with the platform, language and theme parameters.
        assertTrue(page.getPost().startsWith("?os=android&lang=fr&isTheme="));
    }

    @Test
    public void secureLinkOnThePasswordPageOpensTheBrowser() {
        FLMainActivity activity = openApp();
        row(openSettings(activity), R.id.settingsConnexionButton);
        waitTop(activity, FLConnexionFragment.class).getView().findViewById(R.id.connexionForgetTextView).performClick();
        WebView page = waitTop(activity, FLWebviewFragment.class).getView().findViewById(R.id.webView);
        // Calling the page's WebViewClient directly plays a tap on a secure link, which must open
        // in the popup browser.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.newsportal.example/aide");
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() > 0);
        WebView browser = activity.getMainPopupLayout().getChildAt(0).findViewById(R.id.browserWebView);
        assertEquals("https://www.newsportal.example/aide", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void logOutClearsTheProfileAndShowsTheLoginRows() throws Exception {
        FLMainActivity activity = openApp();
        AlertDialog welcome = logIn(activity, createAccount("eva", "sortie12"), "sortie12");
        FLSettingsFragment settings = waitTop(activity, FLSettingsFragment.class);
        assertEquals("Durand", pref(activity, "nom"));
        row(settings, R.id.settingsDeconnexionButton);
        // The inner answer waits for the logout confirmation after the welcome dialog and presses
        // positive; the outer one then presses neutral on the next dialog, the success message.
        AlertDialog done = answer(answer(welcome, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.deconnexion_succes), message(done));
        for (String key : new String[]{"email", "pseudo", "RenlaLorPassword", "nom", "prenom", "image", "genre", "birth"}) {
            // Each profile key must be cleared to "", and the key is given as the assertion
            // message.
            assertEquals(key, "", pref(activity, key));
        }
        assertEquals(View.GONE, settings.getView().findViewById(R.id.settingsDeconnexionButton).getVisibility());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.settingsConnexionButton).getVisibility());
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.settingsInscriptionButton).getVisibility());
    }

    @Test
    public void logInStoresTheAccountsFavouritesAndLogOutClearsThem() throws Exception {
        FLMainActivity activity = openApp();
        ListView list = activity.findViewById(android.R.id.list);
        // An account whose favourites the backend returns as the ids checked below.
        AlertDialog welcome = logIn(activity, "test@newsportal.test", "secret");
        // Back leaves settings so the feed and its favourite button are reached.
        activity.onBackPressed();
        activity.findViewById(R.id.navFavoriteButton).performClick();
        // The favourite filter shows exactly that account's ids, and a second tap brings back the
        // 20 rows of the feed.
        FLTestApp.waitFor(() -> FLTimelineFragmentTest.newsIds(list).equals(Arrays.asList(102, 106, 109, 113, 115, 118, 120, 122, 125, 128)));
        activity.findViewById(R.id.navFavoriteButton).performClick();
        FLTestApp.waitFor(() -> FLTimelineFragmentTest.newsIds(list).size() == 20);

        row(openSettings(activity), R.id.settingsDeconnexionButton);
        answer(answer(welcome, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_NEUTRAL);
        // After logging out, a new account has no favourites, so the filter must show an empty
        // list.
        logIn(activity, createAccount("theo", "vallon9"), "vallon9");
        activity.onBackPressed();
        activity.findViewById(R.id.navFavoriteButton).performClick();
        FLTestApp.waitFor(() -> activity.getNavProgressBar().getVisibility() == View.GONE);
        assertEquals(Arrays.asList(), FLTimelineFragmentTest.newsIds(list));
    }

    private static AlertDialog logIn(FLMainActivity activity, String email, String password) {
        // The login screen is opened from settings unless it is already on top.
        FLConnexionFragment login = screen(activity, FLConnexionFragment.class, R.id.settingsConnexionButton);
        type(login, R.id.connexionEmailEditText, email);
        type(login, R.id.connexionPasswordEditText, password);
        return validate(activity);
    }
}
