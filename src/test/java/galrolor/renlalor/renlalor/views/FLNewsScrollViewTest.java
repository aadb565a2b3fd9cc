package galrolor.renlalor.renlalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import newsportal.backend.NewsBackend;

/** The article page: related articles and following its editor. */
@RunWith(RobolectricTestRunner.class)
public class FLNewsScrollViewTest {

    private static final String EMAIL = "test@newsportal.test";

    private FLMainActivity activity;

    private FLNewsScrollView openArticle(int idNews) {
        activity = FLTestApp.start().get();
        ListView list = activity.findViewById(android.R.id.list);
        FLTestApp.waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 1);
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof FLNews && ((FLNews) list.getAdapter().getItem(row)).getIdNews() == idNews)) {
            row++;
        }
        final int position = row;
        list.setSelection(position);
        FLTestApp.waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        FLTestApp.waitFor(() -> page() != null);
        return page();
    }

    private FLNewsScrollView page() {
        Object top = activity.historyFragment.get(activity.historyFragment.size() - 1);
        if (!(top instanceof FLArticleFragment) || ((FLArticleFragment) top).getAdapter() == null) {
            return null;
        }
        FLArticleFragment article = (FLArticleFragment) top;
        int current = ((ViewPager) article.getView().findViewById(R.id.articlePager)).getCurrentItem();
        return article.getAdapter().getMapScrollView().get(current);
    }

    private static List<String> related(View article) {
        ViewGroup layout = article.findViewById(R.id.newsScrollViewOtherLayout);
        FLTestApp.waitFor(() -> layout.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            titles.add(((TextView) layout.getChildAt(i).findViewById(R.id.newsTitleTextView)).getText().toString());
        }
        return titles;
    }

    private static String title(View article) {
        return ((TextView) article.findViewById(R.id.newsScrollViewTitleTextView)).getText().toString();
    }

    @Test
    public void relatedArticlesAreFetchedByKeywordAndOpenOnATap() {
        int before = FLTestApp.backend().received("getnews").size();
        FLNewsScrollView article = openArticle(105);
        assertEquals(List.of("Une piste cyclable le long du littoral", "Un champion du monde en stage dans la région",
                "La course des amateurs fait le plein"), related(article));
        assertTrue(FLTestApp.backend().received("getnews").subList(before, FLTestApp.backend().received("getnews").size())
                .stream().anyMatch(r -> "Cyclisme".equals(r.get("keyword")) && "4".equals(r.get("limit"))));

        ((ViewGroup) article.findViewById(R.id.newsScrollViewOtherLayout)).getChildAt(0).performClick();
        ViewGroup popup = activity.findViewById(R.id.mainPopupLayout);
        FLTestApp.waitFor(() -> popup.getChildCount() == 1);
        assertEquals("Une piste cyclable le long du littoral", title(popup));

        // In the popup, a related article replaces the one shown, sponsored cards included.
        List<String> inPopup = related(popup);
        ViewGroup cards = popup.findViewById(R.id.newsScrollViewSponsorise);
        assertEquals(2, cards.getChildCount());
        ((ViewGroup) popup.findViewById(R.id.newsScrollViewOtherLayout)).getChildAt(0).performClick();
        assertEquals(1, popup.getChildCount());
        assertEquals(inPopup.get(0), title(popup));
        assertEquals(2, cards.getChildCount());
    }

    @Test
    public void anArticleAloneWithItsKeywordShowsOtherNews() {
        FLNewsScrollView article = openArticle(123);
        List<String> titles = related(article);
        assertEquals(3, titles.size());
        assertFalse(titles.contains(title(article)));
    }

    private static void logIn(String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", EMAIL).putString("pseudo", "julie06")
                .putString("RenlaLorPassword", NewsBackend.md5(password)).commit();
    }

    private static int count(String endpoint) {
        return FLTestApp.backend().received(endpoint).size();
    }

    @Test
    public void followAndUnfollowTheEditorWhenLoggedIn() {
        logIn("secret");
        FLNewsScrollView article = openArticle(105);
        TextView label = article.findViewById(R.id.newsScrollViewFavoriteTextView);
        assertEquals("SUIVRE", label.getText().toString());
        List<Integer> favorites = FLTestApp.backend().favorites(EMAIL);
        int adds = count("favoriteadd");
        int removes = count("favoriteremove");

        article.findViewById(R.id.newsScrollViewFavoriteLayout).performClick();
        FLTestApp.waitFor(() -> count("favoriteadd") > adds && activity.findViewById(R.id.mainLoadLayout).getVisibility() == View.GONE);
        assertEquals("ABONNÉ", label.getText().toString());
        Map<String, String> add = FLTestApp.backend().received("favoriteadd").get(adds);
        assertEquals("10", add.get("author"));
        assertEquals(EMAIL, add.get("_user"));
        assertTrue(FLTestApp.backend().favorites(EMAIL).contains(10));

        article.findViewById(R.id.newsScrollViewFavoriteLayout).performClick();
        FLTestApp.waitFor(() -> count("favoriteremove") > removes && activity.findViewById(R.id.mainLoadLayout).getVisibility() == View.GONE);
        assertEquals("SUIVRE", label.getText().toString());
        assertEquals("10", FLTestApp.backend().received("favoriteremove").get(removes).get("author"));
        assertEquals(favorites, FLTestApp.backend().favorites(EMAIL));
    }

    @Test
    public void followWhenNotLoggedInOpensTheLoginTeaser() {
        FLNewsScrollView article = openArticle(105);
        int adds = count("favoriteadd");
        article.findViewById(R.id.newsScrollViewFavoriteLayout).performClick();
        FLTestApp.waitFor(() -> activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof FLReporterFragment);
        assertEquals(adds, count("favoriteadd"));
    }

    @Test
    public void followRefusedByTheServerShowsAnError() {
        logIn("stale");
        FLNewsScrollView article = openArticle(105);
        article.findViewById(R.id.newsScrollViewFavoriteLayout).performClick();
        FLTestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.erreur).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(activity.getString(R.string.favoris), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
