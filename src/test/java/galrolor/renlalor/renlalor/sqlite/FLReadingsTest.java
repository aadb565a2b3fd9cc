/*
 * Opens articles from the top-3 widget and from the feed, closes the activity, and checks the news
 * ids in the backend's reads upload. A second session verifies that reads from the first are not
 * sent again. Each upload is one request whose reads field holds entries separated by '|', each
 * starting with the news id before a comma.
 */
package galrolor.renlalor.renlalor.sqlite;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.TreeSet;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;

/** Read marks are uploaded to reads when the app closes, once. */
@RunWith(RobolectricTestRunner.class)
public class FLReadingsTest {

    private static ListView feed(FLMainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for at least two children because the top-3 widget is the second row of the list.
        FLTestApp.waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    private static void tapTop3(FLMainActivity activity, int rank) {
        ViewGroup top3 = feed(activity).getChildAt(1).findViewById(R.id.widgetTop3ContentLayout);
        // Tappable items sit at every other child of the widget, so rank r is at index 2 * (r -
        // 1); rank 3 gives index 4.
        top3.getChildAt(2 * (rank - 1)).performClick();
        ViewGroup popup = activity.findViewById(R.id.mainPopupLayout);
        // The opened article is the single child of the popup layout.
        FLTestApp.waitFor(() -> popup.getChildCount() == 1);
    }

    private static Set<String> closeAndGetSentIds(ActivityController<FLMainActivity> app) {
        // The request count before closing marks which upload is the new one.
        int before = FLTestApp.backend().received("reads").size();
        app.pause().stop().destroy();
        FLTestApp.waitFor(() -> FLTestApp.backend().received("reads").size() > before);
        Set<String> ids = new TreeSet<>();
        // An entry such as "105,…" contributes "105"; whatever follows the comma is ignored, and
        // the TreeSet drops duplicates.
        for (String read : FLTestApp.backend().received("reads").get(before).get("reads").split("\\|")) {
            ids.add(read.split(",")[0]);
        }
        return ids;
    }

    @Test
    public void openedArticlesAreSentOnceWhenTheAppCloses() {
        ActivityController<FLMainActivity> app = FLTestApp.start();
        FLMainActivity activity = app.get();
        tapTop3(activity, 3);
        activity.onBackPressed();
        ListView list = feed(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Both articles opened in this session, one from the widget and one from the feed, are in
        // the single upload.
        assertEquals(Set.of("105", "116"), closeAndGetSentIds(app));

        ActivityController<FLMainActivity> again = FLTestApp.start();
        tapTop3(again.get(), 1);
        // The second session uploads only its own read, not the ids already sent in the first
        // session.
        assertEquals(Set.of("119"), closeAndGetSentIds(again));
    }
}
