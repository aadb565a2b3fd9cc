/*
 * Feeds push messages and new tokens straight into a freshly created FLMessagingService and checks
 * the effects on the running main activity and on the test backend. A data message with an article
 * id opens that article in the popup layout only when the id belongs to loaded news. A
 * notification-only message shows an alert dialog with its title and body. A new token is
 * registered with a status that follows the push setting. Each call to service builds a new
 * instance.
 */
package galrolor.renlalor.renlalor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.views.FLArticleView;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLMessagingServiceTest {

    @Test
    public void pushOpensItsArticleOnlyWhenStored() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits until the feed has loaded, so the ids pushed below can be matched against stored
        // news.
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);

        ViewGroup popup = activity.getMainPopupLayout();
        // Id 9999 is not among the loaded news, so the popup layout must stay empty.
        service().onMessageReceived(new RemoteMessage.Builder("to").addData("id", "9999").build());
        FLTestApp.waitFor(() -> true);
        assertEquals(0, popup.getChildCount());

        // Id 101 is in the feed, so its article opens as an article view in the popup and shows
        // its title.
        service().onMessageReceived(new RemoteMessage.Builder("to").addData("id", "101").build());
        FLTestApp.waitFor(() -> popup.getChildCount() > 0 && popup.getChildAt(0) instanceof FLArticleView);
        FLTestApp.waitFor(() -> FLTestApp.texts(popup).contains("Le club local s'impose en championnat"));
    }

    @Test
    public void pushWithoutArticleShowsItsTitleAndText() {
        FLMainActivity activity = FLTestApp.start().get();
        Bundle bundle = new Bundle();
        // These keys make RemoteMessage expose a notification with this title and body; no id is
        // set, so there is no article to open.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Alerte météo");
        bundle.putString("gcm.n.body", "Vigilance orange aux orages ce soir.");

        service().onMessageReceived(new RemoteMessage(bundle));
        FLTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = FLTestApp.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Alerte météo", "Vigilance orange aux orages ce soir.")));
        // The dialog alone answers this message; no article popup is added next to it.
        assertEquals(0, activity.getMainPopupLayout().getChildCount());
    }

    @Test
    public void newTokenIsRegisteredWithThePushSetting() {
        NewsBackend backend = FLTestApp.backend();
        FLMainActivity activity = FLTestApp.start().get();

        // With the default settings push is on, so the registration is sent as active; nanoTime
        // keeps the token unique to this call.
        assertEquals("active", register(backend, "token-on-" + System.nanoTime()).get("status"));

        activity.findViewById(R.id.navSettingsButton).performClick();
        FLTestApp.waitFor(() -> settings(activity) != null && settings(activity).getView() != null);
        // One click turns push off, so the next token is registered as uninstalled.
        settings(activity).getView().findViewById(R.id.settingsPushButton).findViewById(R.id.settingsButtonSwitch).performClick();
        assertEquals("uninstalled", register(backend, "token-off-" + System.nanoTime()).get("status"));
    }

    /**
     * Sends the token and waits until the backend has recorded a registration carrying it;
     * findFirst().get() then cannot be empty.
     */
    private static Map<String, String> register(NewsBackend backend, String token) {
        service().onNewToken(token);
        FLTestApp.waitFor(() -> backend.received("push-registration").stream().anyMatch(r -> token.equals(r.get("registration_id"))));
        return backend.received("push-registration").stream().filter(r -> token.equals(r.get("registration_id"))).findFirst().get();
    }

    private static FLMessagingService service() {
        return Robolectric.buildService(FLMessagingService.class).create().get();
    }

    private static Fragment settings(FLMainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FLSettingsFragment).findFirst().orElse(null);
    }
}
