/*
 * Tests the main activity after a full start: the splash gives way to the timeline feed, the view
 * pager parent shows only on the first start, and back at the root asks for confirmation before
 * finishing.
 */
package galrolor.renlalor.renlalor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;

@RunWith(RobolectricTestRunner.class)
public class FLMainActivityTest {

    @Test
    public void startEndsTheSplashOnTheFeedAndShowsTheTutorialOnce() {
        FLMainActivity first = FLTestApp.start().get();
        assertEquals(View.GONE, first.findViewById(R.id.mainSplashImageLayout).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.mainViewPagerParent).getVisibility());
        assertTrue(FLTestApp.top(first) instanceof FLTimelineFragment);

        // A second start in the same test must keep the view pager parent hidden, since the first
        // start already showed it.
        FLMainActivity second = FLTestApp.start().get();
        assertEquals(View.GONE, second.findViewById(R.id.mainViewPagerParent).getVisibility());
    }

    @Test
    public void backAtTheRootAsksBeforeLeaving() {
        FLMainActivity activity = FLTestApp.start().get();
        // With the timeline at the root, back opens a dialog instead of leaving, and the timeline
        // is still first in history until the positive button is clicked.
        activity.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(activity.getHistoryFragment().get(0) instanceof FLTimelineFragment);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once the positive click has made the activity begin finishing.
        FLTestApp.waitFor(activity::isFinishing);
    }
}
