/*
 * Tests the article screen opened from the first feed row: the arrow buttons move between articles
 * and the share button builds a chooser. openFirstArticle sets the activity and article fields
 * that the other helpers read. page() returns the scroll view for the pager's current position, or
 * null until the fragment's view and adapter exist, and the tests wait on that after every
 * navigation.
 */
package galrolor.renlalor.renlalor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

@RunWith(RobolectricTestRunner.class)
public class FLArticleFragmentTest {

    private FLMainActivity activity;
    private FLArticleFragment article;

    private void openFirstArticle() {
        activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        // More than one item is required, so a next article exists for the arrow test.
        FLTestApp.waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FLTestApp.waitFor(() -> activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof FLArticleFragment);
        // Index 1 assumes history holds the timeline at 0 with the article above it.
        article = (FLArticleFragment) activity.historyFragment.get(1);
        FLTestApp.waitFor(() -> page() != null);
    }

    private FLNewsScrollView page() {
        if (article.getView() == null || article.getAdapter() == null) {
            return null;
        }
        ViewPager pager = article.getView().findViewById(R.id.articlePager);
        // The adapter keeps scroll views by pager position, and the current item selects the one
        // on screen.
        return article.getAdapter().getMapScrollView().get(pager.getCurrentItem());
    }

    private String title() {
        return ((TextView) page().findViewById(R.id.newsScrollViewTitleTextView)).getText().toString();
    }

    @Test
    public void arrowsShowTheNextAndThePreviousArticle() {
        openFirstArticle();
        assertEquals("Le Tour passera par l'arrière-pays", title());
        // The first article has no previous one, so its left button is hidden.
        assertEquals(View.GONE, page().findViewById(R.id.newsTopLeftButton).getVisibility());

        page().findViewById(R.id.newsTopRightButton).performClick();
        FLTestApp.waitFor(() -> page() != null);
        assertEquals("Victoire historique en coupe", title());

        // Two steps right and then two steps left return to the first article.
        page().findViewById(R.id.newsTopRightButton).performClick();
        FLTestApp.waitFor(() -> page() != null);
        page().findViewById(R.id.newsTopLeftButton).performClick();
        FLTestApp.waitFor(() -> page() != null);
        page().findViewById(R.id.newsTopLeftButton).performClick();
        FLTestApp.waitFor(() -> page() != null);
        assertEquals("Le Tour passera par l'arrière-pays", title());
        // The first page was rebuilt on the way back: the one kept for it is the one shown.
        assertTrue(page().isAttachedToWindow());
    }

    @Test
    public void shareOpensAChooserWithTheTitleAndAShortLink() {
        openFirstArticle();
        activity.findViewById(R.id.navShareButton).performClick();
        FLTestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        // The chooser wraps the share intent, whose subject is the title prefixed with "À LIRE : "
        // and whose text is the title, a newline and a link starting with the backend's base URL
        // followed by s/.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("À LIRE : Le Tour passera par l'arrière-pays", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Le Tour passera par l'arrière-pays\n" + FLTestApp.backend().baseUrl() + "s/"));
    }
}
