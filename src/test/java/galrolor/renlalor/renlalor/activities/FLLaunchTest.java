/*
 * Tests what the main activity does at launch: it seeds the local article store on the first
 * start, shows a rating prompt driven by a launch count kept in default shared preferences, and
 * checks for updates against the backend's market endpoint. Each test drives the activity through
 * Robolectric. It reads dialogs through ShadowAlertDialog and reads preferences through prefs(),
 * the same store the activity writes.
 */
package galrolor.renlalor.renlalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.utils.FLUtils;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLLaunchTest {

    /**
     * The exact address the update dialog's negative button must open: the next started activity's
     * data string has to equal it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.renlalor.nice";

    @Test
    public void firstStartSeedsTheWelcomeArticle() {
        // Called only for its effect before the activity is built; the returned backend is not
        // kept.
        FLTestApp.backend();
        // Created only: the sync starts with the feed, once the activity starts.
        ActivityController<FLMainActivity> controller = Robolectric.buildActivity(FLMainActivity.class).create();
        FLMainActivity activity = controller.get();

        // These reads run before the activity is started, so the welcome category and article must
        // already be in the store after create alone.
        assertEquals("Bienvenue", FLArticleDAO.categories(activity).get(0).getName());
        FLNews welcome = FLArticleDAO.newsWithIdCategory(activity, 0, 1, null, FLUtils.NEWS_LIMIT, 0).get(0);
        assertEquals("Bienvenue dans votre application d'actualité", welcome.getTitle());
        assertEquals("News Portal", welcome.getEditor().getName());
        // The value -1, not the default 0 returned for a missing key, shows that create wrote
        // last_update itself.
        assertEquals(-1, prefs().getLong("last_update", 0));

        // Completing the lifecycle lets the feed load; the test ends once the splash layout is
        // gone.
        controller.start().postCreate(null).resume().visible();
        FLTestApp.waitFor(() -> activity.findViewById(R.id.mainSplashImageLayout).getVisibility() == View.GONE);
    }

    @Test
    public void ratingPromptOnTheTwentiethLaunchCanBeSilenced() {
        // Seeding 20 before the start makes this launch the one that prompts; the 21 read after
        // the click shows the start also counts itself.
        prefs().edit().putInt("launch_count", 20).commit();
        FLTestApp.start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vous aimez l'application Nice Actu", shadowOf(prompt).getTitle().toString());
        assertEquals("Ne plus me demander", shadowOf(prompt).getItems()[0].toString());

        // The first item is "Ne plus me demander"; clicking it must set note_ok.
        shadowOf(prompt).clickOnItem(0);
        assertTrue(prefs().getBoolean("note_ok", false));
        assertEquals(21, prefs().getInt("launch_count", 0));
    }

    @Test
    public void updateCheckOffersGooglePlayOnlyForANewerVersion() {
        NewsBackend backend = FLTestApp.backend();
        // Taken before the start so the wait below detects the market request of this launch and
        // not an earlier one.
        int asked = backend.received("api/market").size();
        FLTestApp.start();
        FLTestApp.waitFor(() -> backend.received("api/market").size() > asked);
        // After the request arrives, one more second of real time passes so a late dialog would
        // have shown before the null check.
        long end = System.currentTimeMillis() + 1000;
        FLTestApp.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With 9.0.0 published, the next start is expected to show the update dialog that the
        // first start did not.
        backend.setPublishedVersion("9.0.0");
        try {
            FLMainActivity activity = FLTestApp.start().get();
            FLTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Mise à jour disponible", shadowOf(dialog).getTitle().toString());
            assertEquals("Google Play", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            FLTestApp.waitFor(() -> !dialog.isShowing());
            assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            backend.setPublishedVersion("4.9.2");
        }
    }

    /**
     * The application's default shared preferences, the store the activity reads its launch keys
     * from.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
