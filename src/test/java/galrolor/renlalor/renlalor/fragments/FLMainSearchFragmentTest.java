/*
 * One Robolectric test follows a keyword tag from the news feed into the search frame, checks the
 * titles and order of the local news listed for that keyword, then taps the second result and
 * checks that the article pager opens on it. Each step waits for views and adapters to fill before
 * reading them.
 */
package galrolor.renlalor.renlalor.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;

@RunWith(RobolectricTestRunner.class)
public class FLMainSearchFragmentTest {

    @Test
    public void aKeywordTagShowsItsLocalNewsAndATapOpensOne() {
        FLMainActivity activity = FLTestApp.start().get();
        ListView feed = activity.findViewById(android.R.id.list);
        // The feed must show rows and hold more than one item before the first row's tag is
        // tapped.
        FLTestApp.waitFor(() -> feed.getChildCount() > 0 && feed.getAdapter().getCount() > 1);
        feed.getChildAt(0).findViewById(R.id.newsKeywordsTextView).performClick();

        View search = activity.findViewById(R.id.mainSearchFrame);
        FLTestApp.waitFor(() -> search.findViewById(android.R.id.list) != null);
        ListView results = search.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> results.getChildCount() > 0);
        // The search frame's title shows the tapped keyword.
        assertEquals("Cyclisme", ((TextView) search.findViewById(R.id.navRightTitleTextView)).getText().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            titles.add(((FLNews) results.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(List.of("Le Tour passera par l'arrière-pays", "Une piste cyclable le long du littoral",
                "Un champion du monde en stage dans la région", "La course des amateurs fait le plein"), titles);

        // Position 1 is the second result; the pager below must open on that same article.
        results.performItemClick(results.getChildAt(1), 1, 1);
        FLTestApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.searchFrame) instanceof FLArticleFragment);
        FLArticleFragment article = (FLArticleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.searchFrame);
        // The pager's page view for position 1 must exist before its title can be read.
        FLTestApp.waitFor(() -> article.getAdapter() != null && article.getAdapter().getMapScrollView().get(1) != null);
        // The current page index picks which page's title to compare, so the check fails if the
        // pager opens on another article.
        int current = ((ViewPager) article.getView().findViewById(R.id.articlePager)).getCurrentItem();
        TextView title = article.getAdapter().getMapScrollView().get(current).findViewById(R.id.newsScrollViewTitleTextView);
        assertEquals("Une piste cyclable le long du littoral", title.getText().toString());
    }
}
