package galrolor.renlalor.renlalor.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;

/** An article opened by id from the top 3, when it is not in the local data. */
@RunWith(RobolectricTestRunner.class)
public class FLArticleViewTest {

    private FLMainActivity activity;
    private ListView list;

    private void tapTop3(int rank) {
        FLTestApp.waitFor(() -> list.getChildCount() > 1);
        ViewGroup top3 = list.getChildAt(1).findViewById(R.id.widgetTop3ContentLayout);
        top3.getChildAt(2 * (rank - 1)).performClick();
    }

    private void start() {
        activity = FLTestApp.start().get();
        list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> list.getChildCount() > 1);
    }

    @Test
    public void anArticleNotStoredIsFetchedById() {
        start();
        int before = FLTestApp.backend().received("getnews").size();
        tapTop3(2);
        ViewGroup popup = activity.findViewById(R.id.mainPopupLayout);
        TextView title = popup.findViewById(R.id.newsScrollViewTitleTextView);
        FLTestApp.waitFor(() -> "Les images du carnaval en vidéo".contentEquals(title.getText()));

        List<Map<String, String>> getnews = FLTestApp.backend().received("getnews");
        assertTrue(getnews.subList(before, getnews.size()).stream().anyMatch(r -> "110".equals(r.get("id"))));
    }

    @Test
    public void anArticleTheServerNoLongerHasShowsAnErrorAndCloses() {
        start();
        QueriesLibrary database = new QueriesLibrary(activity);
        database.getWritableDatabase().execSQL("UPDATE top3 SET news_id = 999 WHERE position = 3");
        database.close();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        tapTop3(3);
        FLTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.erreur).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ViewGroup popup = activity.findViewById(R.id.mainPopupLayout);
        FLTestApp.waitFor(() -> popup.getChildCount() == 0);
    }
}
