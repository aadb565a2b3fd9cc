/*
 * Drives the main activity under Robolectric through the settings screen and checks what its
 * choices change elsewhere. It checks that switch states survive leaving and reopening the screen,
 * that the text size slider scales the article body's size, and that information rows open an
 * in-app web page, an external view intent or a popup browser. Each test starts a fresh activity
 * with FLTestApp.start, moves by clicks, and polls with FLTestApp.waitFor until the fragment it
 * expects is on top. The helper top treats the last fragment in the support manager that is not
 * being removed as the visible screen.
 */
package galrolor.renlalor.renlalor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.views.FLBrowserView;

@RunWith(RobolectricTestRunner.class)
public class FLSettingsFragmentTest {

    /**
     * The four rows whose nested switch is toggled, in the same order as the expected list checked
     * after the clicks.
     */
    private static final int[] SWITCHES = {R.id.settingsPushButton, R.id.settingsLectureAutoButton,
            R.id.settingsPleinEcranButton, R.id.settingsParallaxeButton};

    @Test
    public void switchesAreStoredAndShownAgain() {
        FLMainActivity activity = FLTestApp.start().get();
        View settings = openSettings(activity);
        List<Boolean> flipped = new ArrayList<>();
        for (int id : SWITCHES) {
            // Each row is a composite view, so the switch is looked up inside the row and the same
            // child id serves every row.
            Switch s = settings.findViewById(id).findViewById(R.id.settingsButtonSwitch);
            s.performClick();
            flipped.add(s.isChecked());
        }
        // One click flips each switch from its default, so these values are the inverse of the
        // starting states: only the full-screen switch starts off.
        assertEquals(List.of(false, false, true, false), flipped);
        // Leaving for the timeline drops the settings view, so the second pass reads states
        // rebuilt from storage, not the old widgets.
        activity.getNavBackButton().performClick();
        FLTestApp.waitFor(() -> top(activity) instanceof FLTimelineFragment);

        View reopened = openSettings(activity);
        for (int i = 0; i < SWITCHES.length; i++) {
            Switch s = reopened.findViewById(SWITCHES[i]).findViewById(R.id.settingsButtonSwitch);
            assertEquals(flipped.get(i), s.isChecked());
        }
    }

    @Test
    public void textSizeSetsTheArticleBodySize() {
        FLMainActivity activity = FLTestApp.start().get();
        // Baseline percentage, read from an article before the size is touched, so the final check
        // is relative to it.
        int before = articleTextSize(activity);

        tap(openSettings(activity), R.id.settingsTailleButton);
        FLTestApp.waitFor(() -> top(activity) instanceof FLTextsizeFragment && top(activity).getView() != null);
        SeekBar bar = top(activity).getView().findViewById(R.id.textSizeSeekbar);
        // Waits for layout, because with a width of zero the drag coordinates would all be 0 and
        // move nothing.
        FLTestApp.waitFor(() -> bar.getWidth() > 0);
        // Dragging from the middle to the right edge pushes progress to the maximum, which the
        // next assertion requires.
        drag(bar, bar.getWidth() / 2f, bar.getWidth());
        assertEquals(bar.getMax(), bar.getProgress());
        activity.getNavBackButton().performClick();
        FLTestApp.waitFor(() -> top(activity) instanceof FLSettingsFragment);
        activity.getNavBackButton().performClick();
        FLTestApp.waitFor(() -> top(activity) instanceof FLTimelineFragment);

        // At maximum progress the body size becomes 150 percent of the baseline; a baseline of 100
        // gives 100 * 150 / 100 = 150, and integer division keeps the result whole.
        assertEquals(before * 150 / 100, articleTextSize(activity));
    }

    @Test
    public void informationPagesOpenInTheirViewer() {
        FLMainActivity activity = FLTestApp.start().get();
        tap(openSettings(activity), R.id.settingsAssistanceButton);
        FLTestApp.waitFor(() -> top(activity) instanceof FLWebviewFragment);
        FLWebviewFragment page = (FLWebviewFragment) top(activity);
        assertEquals("https://www.newsportal.example/contact", page.getUrl());
        // The post body is compared verbatim, percent-encoded spaces included, so any change in
        // parameter order or encoding fails the test.
        assertEquals("?os=android&lang=fr&isTheme=1&idApp=12&app=Nice%20Actu&title=Contact"
                + "&subject=Contact%20depuis%20l'application%20Android", page.getPost());
        activity.getNavBackButton().performClick();
        FLTestApp.waitFor(() -> top(activity) instanceof FLSettingsFragment);

        tap(top(activity).getView(), R.id.settingsMentionsLegalesButton);
        // This row hands off to another app, so the check reads the next intent recorded by the
        // activity shadow instead of a fragment.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.newsportal.example/mentions-legales", browser.getDataString());

        tap(top(activity).getView(), R.id.settingsFacebookButton);
        // This row opens an in-app browser view added to the popup layout, not a fragment.
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() > 0);
        View popup = activity.getMainPopupLayout().getChildAt(0);
        assertTrue(popup instanceof FLBrowserView);
        WebView web = popup.findViewById(R.id.browserWebView);
        assertEquals("https://www.newsportal.example/facebook", shadowOf(web).getLastLoadedUrl());
    }

    /** Opens the first news of the feed and reads the body's -webkit-text-size-adjust percentage. */
    private static int articleTextSize(FLMainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for more than five rows so the feed's first page is loaded before row 0 is tapped.
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        list.performItemClick(null, 0, 0);
        FLTestApp.waitFor(() -> top(activity) instanceof FLArticleFragment && top(activity).getView() != null);
        WebView body = top(activity).getView().findViewById(R.id.newsScrollViewWebView);
        FLTestApp.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        // The article HTML passed to loadDataWithBaseURL carries the size as a CSS percentage; the
        // first group captures its digits.
        Matcher m = Pattern.compile("-webkit-text-size-adjust:(\\d+)%").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        // Returns to the timeline so the caller continues from the same screen it started on.
        activity.back(false);
        FLTestApp.waitFor(() -> top(activity) instanceof FLTimelineFragment);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Sends down, move and up at mid-height with 50 ms steps, which the seekbar handles as one
     * continuous drag from fromX to toX.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Returns the settings root only once the fragment is on top and has created its view, so
     * findViewById calls on it cannot hit null.
     */
    private static View openSettings(FLMainActivity activity) {
        activity.findViewById(R.id.navSettingsButton).performClick();
        FLTestApp.waitFor(() -> top(activity) instanceof FLSettingsFragment && top(activity).getView() != null);
        return top(activity).getView();
    }

    private static void tap(View settings, int row) {
        // Clicks the clickable parent inside the row, because the row's own id marks only the
        // included layout.
        settings.findViewById(row).findViewById(R.id.settingsButtonParent).performClick();
        FLTestApp.waitFor(() -> true);
    }

    private static Fragment top(FLMainActivity activity) {
        // Copies the list so removeIf does not touch the list returned by the manager; null comes
        // back when no fragment is left.
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        fragments.removeIf(Fragment::isRemoving);
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
