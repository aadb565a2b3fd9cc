/*
 * Checks the timeline feed against the test backend's fixed data: the first category's page, the
 * category reached by swiping the category bar, paging at the end of the list, the favourites
 * filter for a logged-in user, and opening an article from a row. Each test reads the list through
 * newsIds, which keeps only FLNews items, so other row types in the adapter do not change the
 * expected id lists.
 */
package galrolor.renlalor.renlalor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;

@RunWith(RobolectricTestRunner.class)
public class FLTimelineFragmentTest {

    /**
     * Ids of the first category's first page in feed order; its twenty entries are the page size
     * the paging test relies on.
     */
    private static final List<Integer> SPORT_PAGE_1 = Arrays.asList(105, 119, 101, 102, 103, 104, 107, 108, 109, 111,
            113, 112, 115, 117, 120, 122, 123, 124, 125, 127);

    @Test
    public void theFirstStartShowsTheFirstSelectedCategoryThenTheSwipedOne() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> newsIds(list).size() > 0);
        assertEquals(SPORT_PAGE_1, newsIds(list));

        View touch = activity.findViewById(R.id.categoriesTouchView);
        long down = SystemClock.uptimeMillis();
        // A drag from x 300 to x 20 across the category bar switches the feed to the next
        // category.
        touch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 20, 10, 0));

        FLTestApp.waitFor(() -> newsIds(list).equals(Arrays.asList(126, 106, 110, 118, 121, 130)));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> newsIds(list).size() == 20);

        // Selecting the last row makes the feed fetch the next page; two more news arrive, so the
        // count goes from 20 to 22.
        list.setSelection(list.getCount() - 1);

        FLTestApp.waitFor(() -> newsIds(list).size() == 22);
        assertEquals(Arrays.asList(129, 130), newsIds(list).subList(20, 22));
    }

    @Test
    public void theFavouritesToggleShowsTheFavouriteEditorsNewsOnlyForAUser() {
        // Without stored credentials, the favourites button opens the reporter screen instead of
        // filtering the feed.
        FLMainActivity visitor = FLTestApp.start().get();
        visitor.findViewById(R.id.navFavoriteButton).performClick();
        FLTestApp.waitFor(() -> FLTestApp.top(visitor) instanceof FLReporterFragment);

        // Stored credentials make the next started activity act as a logged-in user; commit writes
        // synchronously, so that start already sees them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", "test@newsportal.test")
                .putString("RenlaLorPassword", "5eb65d433a752f20d1da4eb86c784c8a").commit();
        FLMainActivity user = FLTestApp.start().get();
        ListView list = user.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> newsIds(list).size() == 20);

        user.findViewById(R.id.navFavoriteButton).performClick();

        FLTestApp.waitFor(() -> newsIds(list).equals(Arrays.asList(102, 106, 109, 113, 115, 118, 120, 122, 125, 128)));
    }

    @Test
    public void aTapOnARowOpensTheArticle() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> newsIds(list).size() > 0);
        // Keeps the model so its read flag and title can be checked after the tap.
        FLNews news = (FLNews) list.getAdapter().getItem(2);

        list.performItemClick(null, 2, 2);

        FLTestApp.waitFor(() -> FLTestApp.top(activity) instanceof FLArticleFragment);
        assertTrue(news.isRead());
        FLTestApp.waitFor(() -> FLTestApp.texts(FLTestApp.top(activity).getView()).contains(news.getTitle()));

        activity.onBackPressed();
        FLTestApp.waitFor(() -> FLTestApp.top(activity) instanceof FLTimelineFragment);
        // Rebuilding row 2 after going back shows the read news with its title in mid gray.
        TextView title = list.getAdapter().getView(2, null, list).findViewById(R.id.newsTitleTextView);
        assertEquals(activity.getColor(R.color.mid_gray), title.getCurrentTextColor());
    }

    /**
     * Returns an empty list while the adapter is null and skips non-news items, so callers can
     * poll it safely.
     */
    static List<Integer> newsIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof FLNews) {
                ids.add(((FLNews) list.getAdapter().getItem(i)).getIdNews());
            }
        }
        return ids;
    }
}
