/*
 * Checks that the settings avatar is downloaded once and then served from the image loader's cache
 * when the settings screen is opened again. The stored user image URL points at the test backend
 * with a unique query value, and the backend's log of image requests is filtered on that value to
 * count downloads.
 */
package galrolor.renlalor.renlalor.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import newsportal.backend.NewsBackend;

@RunWith(RobolectricTestRunner.class)
public class FLImageLoaderTest {

    @Test
    public void anImageIsFetchedOnceThenServedFromTheCache() {
        NewsBackend backend = FLTestApp.backend();
        // A URL of its own, since the memory cache outlives a test.
        String nonce = String.valueOf(System.nanoTime());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", "test@newsportal.test")
                .putString("image", backend.imageUrl("avatar-test") + "?n=" + nonce).commit();
        FLMainActivity activity = FLTestApp.start().get();

        ImageView avatar = openSettingsAvatar(activity);
        FLTestApp.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        activity.getNavBackButton().performClick();
        // Waits until no live settings fragment remains, so the second open builds a new view and
        // a new image request.
        FLTestApp.waitFor(() -> settings(activity) == null);

        // Asserted without waiting, so the bitmap has to be in place as soon as the view is
        // returned, which only the cache can provide.
        assertTrue(openSettingsAvatar(activity).getDrawable() instanceof BitmapDrawable);
        // Exactly one backend request carried this test's value, so the second display did not
        // download the image.
        assertEquals(1, backend.received("images").stream().filter(r -> nonce.equals(r.get("n"))).count());
    }

    private static ImageView openSettingsAvatar(FLMainActivity activity) {
        activity.findViewById(R.id.navSettingsButton).performClick();
        FLTestApp.waitFor(() -> settings(activity) != null && settings(activity).getView() != null);
        // The avatar is the picto image inside the edit row of the settings screen.
        return settings(activity).getView().findViewById(R.id.settingsEditButton).findViewById(R.id.settingsButtonPicto);
    }

    private static Fragment settings(FLMainActivity activity) {
        // Skips a fragment that is being removed, so after going back this returns null.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FLSettingsFragment && !f.isRemoving()).findFirst().orElse(null);
    }
}
