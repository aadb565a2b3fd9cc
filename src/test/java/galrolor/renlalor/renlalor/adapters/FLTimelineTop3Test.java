/*
 * Checks the top-three widget in the feed's second row: it shows ranks and titles, a tap on the
 * first entry opens that article in the popup layout without a getnews request by id, and the
 * tapped title turns mid-gray.
 */
package galrolor.renlalor.renlalor.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;

@RunWith(RobolectricTestRunner.class)
public class FLTimelineTop3Test {

    @Test
    public void showsTheThreeTitlesAndATapMarksReadAndOpensTheStoredArticle() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> list.getChildCount() > 1);
        // Taken before the tap; an equal count afterwards shows the article was opened from stored
        // data rather than fetched by id.
        int idRequests = idRequests();
        ViewGroup top3 = list.getChildAt(1).findViewById(R.id.widgetTop3ContentLayout);
        assertEquals(List.of("1", "Victoire historique en coupe", "2", "Les images du carnaval en vidéo",
                "3", "Les impôts locaux stables cette année"), FLTestApp.texts(top3));

        top3.getChildAt(0).performClick();
        ViewGroup popup = activity.findViewById(R.id.mainPopupLayout);
        FLTestApp.waitFor(() -> popup.getChildCount() == 1);
        assertEquals("Victoire historique en coupe",
                ((TextView) popup.findViewById(R.id.newsScrollViewTitleTextView)).getText().toString());
        assertEquals(idRequests, idRequests());

        // The row is looked up again from the list instead of reusing top3, and its child 1 is the
        // title whose colour marks it as read.
        ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(1).findViewById(R.id.widgetTop3ContentLayout)).getChildAt(0);
        assertEquals(activity.getResources().getColor(R.color.mid_gray), ((TextView) row.getChildAt(1)).getCurrentTextColor());
    }

    private static int idRequests() {
        // Counts only the recorded getnews requests that carry an id parameter.
        return (int) FLTestApp.backend().received("getnews").stream().filter(r -> r.containsKey("id")).count();
    }
}
