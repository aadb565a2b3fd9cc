/*
 * Opens articles from the feed and checks the media and links inside the article view: the in-app
 * browser for the editor message and the source, with share and history buttons; the zoomed top
 * image; a podcast handed to FLPlayerActivity, which restores its position and finishes at the
 * end; an embedded video going full screen and leaving it on back; sponsored cards; and related
 * articles. openArticle starts a new activity, swipes the category bar a given number of times and
 * taps the news with the given id. It stores the activity in the field that popup and closePopup
 * read. Popups are the first child of the main popup layout and are waited for by type.
 */
package galrolor.renlalor.renlalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import galrolor.renlalor.renlalor.FLTestApp;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.activities.FLPlayerActivity;
import galrolor.renlalor.renlalor.models.FLNews;

@RunWith(RobolectricTestRunner.class)
public class FLArticleMediaTest {

    /**
     * Set by openArticle or by the tablet test; popup and closePopup read it, so one of those must
     * run first.
     */
    private FLMainActivity activity;

    /** Opens the feed, swipes the category bar to the left that many times, and taps the news. */
    private FLNewsScrollView openArticle(int swipes, int idNews) {
        activity = FLTestApp.start().get();
        activity.findViewById(R.id.tutorielOuvrirLayout).performClick();
        ListView list = activity.findViewById(android.R.id.list);
        View bar = activity.findViewById(R.id.categoriesTouchView);
        FLTestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int s = 0; s < swipes; s++) {
            long t = SystemClock.uptimeMillis();
            // Each drag from x 250 to x 50 advances the feed by one category; two swipes reach the
            // third category.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 10, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 10, 0));
        }
        // Waits until the wanted news appears, because the feed of the category reached by swiping
        // fills in later.
        FLTestApp.waitFor(() -> position(list, idNews) >= 0);
        int i = position(list, idNews);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        FLTestApp.waitFor(() -> activity.getNewsScrollView() != null);
        return activity.getNewsScrollView();
    }

    /**
     * Returns -1 while the adapter is null or when no loaded news has that id.
     */
    private static int position(ListView list, int idNews) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FLNews && ((FLNews) item).getIdNews() == idNews) {
                return i;
            }
        }
        return -1;
    }

    private <T extends View> T popup(Class<T> type) {
        ViewGroup layout = activity.getMainPopupLayout();
        // Waits for both a child and the right type, so a popup from an earlier step cannot be
        // returned by mistake.
        FLTestApp.waitFor(() -> layout.getChildCount() > 0 && type.isInstance(layout.getChildAt(0)));
        return type.cast(layout.getChildAt(0));
    }

    private void closePopup(View popup) {
        popup.findViewById(R.id.navCloseButton).performClick();
        // The close button removes the popup, leaving the layout empty.
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getChildCount() == 0);
    }

    @Test
    public void browserOpensOnTheEditorMessageAndTheSource() {
        FLNewsScrollView article = openArticle(0, 105);
        article.findViewById(R.id.newsScrollViewMessageParent).performClick();
        FLBrowserView browser = popup(FLBrowserView.class);
        assertEquals("https://www.journal-du-sud.example/abonnement",
                shadowOf((WebView) browser.findViewById(R.id.browserWebView)).getLastLoadedUrl());
        shadowOf(activity).getNextStartedActivityForResult(); // the first start's location request
        browser.findViewById(R.id.navShareButton).performClick();
        FLTestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The chooser wraps the share intent in EXTRA_INTENT; its subject is the title prefixed
        // with "À LIRE : ".
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("À LIRE : Le Tour passera par l'arrière-pays", share.getStringExtra(Intent.EXTRA_SUBJECT));
        closePopup(browser);

        // The source page comes with no article to share.
        article.findViewById(R.id.newsScrollViewSourceTextView).performClick();
        browser = popup(FLBrowserView.class);
        assertEquals(View.GONE, browser.findViewById(R.id.navShareButton).getVisibility());
        WebView web = browser.findViewById(R.id.browserWebView);
        ShadowWebView engine = shadowOf(web);
        String source = FLTestApp.backend().baseUrl() + "articles/105";
        assertEquals(source, engine.getLastLoadedUrl());
        // History is pushed by hand so the shadow's back and forward calls have entries to move
        // between.
        engine.pushEntryToHistory(source);
        View previous = browser.findViewById(R.id.navPreviousButton);
        View next = browser.findViewById(R.id.navNextButton);
        // With a single history entry, previous is disabled and a click does not reach goBack.
        assertFalse(previous.isEnabled());
        previous.performClick();
        assertEquals(0, engine.getGoBackInvocations());

        String page = "https://www.journal-du-sud.example/sport";
        WebViewClient client = web.getWebViewClient();
        // A link followed inside the page is loaded by the browser view itself.
        client.shouldOverrideUrlLoading(web, page);
        assertEquals(page, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(page);
        // The button states change only after onPageFinished, so it is called after each
        // navigation before the buttons are checked.
        client.onPageFinished(web, page);
        assertTrue(previous.isEnabled());
        previous.performClick();
        // Back returns to the source page, which enables next for the forward step.
        assertEquals(source, web.getUrl());
        client.onPageFinished(web, source);
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(page, web.getUrl());
        browser.findViewById(R.id.navReloadButton).performClick();
        // Reload calls the web view's reload exactly once.
        assertEquals(1, engine.getReloadInvocations());
        closePopup(browser);
    }

    @Test
    public void tapOnTheTopImageZoomsThePhoto() {
        FLNewsScrollView article = openArticle(0, 105);
        article.findViewById(R.id.newsScrollViewTopImageView).performClick();
        FLZoomView zoom = popup(FLZoomView.class);
        ImageView image = zoom.findViewById(R.id.zoomImageView);
        FLTestApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        closePopup(zoom);
    }

    @Test
    public void podcastPlaysInThePlayerWhichClosesAtTheEnd() {
        FLNewsScrollView article = openArticle(0, 115);
        article.findViewById(R.id.newsPodcastImageView).performClick();
        // The podcast opens the player through a request for a result, not as a popup.
        FLTestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FLPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FLTestApp.backend().baseUrl() + "media/podcast-115.wav", intent.getStringExtra("url"));

        // The player is built from the same intent, so it reads the same url extra.
        ActivityController<FLPlayerActivity> playing = Robolectric.buildActivity(FLPlayerActivity.class, intent).setup();
        ShadowVideoView video = shadowOf((VideoView) playing.get().findViewById(R.id.mainMediaVideoView));
        assertEquals(intent.getStringExtra("url"), video.getVideoURIString());
        // The prepared callback is fired directly; in response the player starts playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Recreated by the system at 42 s, the player is back at 42 s.
        ((VideoView) playing.get().findViewById(R.id.mainMediaVideoView)).seekTo(42000);
        // Recreating saves and restores instance state around a new VideoView, whose position is
        // checked after it is prepared again.
        FLPlayerActivity player = playing.recreate().get();
        VideoView restored = player.findViewById(R.id.mainMediaVideoView);
        video = shadowOf(restored);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(42000, restored.getCurrentPosition());
        video.getOnCompletionListener().onCompletion(null);
        // Completion finishes the player activity.
        assertTrue(player.isFinishing());

        // A cancelled result returned to the main activity hides its popup layout.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        FLTestApp.waitFor(() -> activity.getMainPopupLayout().getVisibility() == View.GONE);
    }

    @Test
    public void youtubeVideoGoesFullscreenAndBackLeavesItFirst() {
        FLNewsScrollView article = openArticle(1, 110);
        WebView top = article.findViewById(R.id.newsScrollViewTopWebView);
        // The top web view's HTML embeds the video through an iframe source.
        assertTrue(shadowOf(top).getLastLoadDataWithBaseURL().data.contains("src='https://www.youtube.com/embed/M7lc1UVf-VE'"));

        boolean[] left = {false};
        View video = new View(activity);
        // Fires the page's full-screen request; the callback records that the app asked the page
        // to leave full screen.
        shadowOf(top).getWebChromeClient().onShowCustomView(video, () -> left[0] = true);
        assertEquals(View.VISIBLE, activity.getMainVideoView().getVisibility());
        assertEquals(activity.getMainVideoView(), video.getParent());
        assertEquals(View.INVISIBLE, article.findViewById(R.id.newsScrollView).getVisibility());
        // Full screen sets the window flag, which the back press below clears.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back leaves full screen first and keeps the article open, as the last assertion checks.
        activity.onBackPressed();
        assertTrue(left[0]);
        assertEquals(View.GONE, activity.getMainVideoView().getVisibility());
        assertEquals(View.VISIBLE, article.findViewById(R.id.newsScrollView).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        assertEquals(article, activity.getNewsScrollView());
    }

    @Test
    public void advertisingEditorShowsSponsoredCardsThatOpenTheirLink() {
        FLNewsScrollView article = openArticle(0, 105);
        // An editor with advertising gets both the banner and two sponsored cards.
        assertEquals(View.VISIBLE, article.findViewById(R.id.newsScrollViewBannerImageView).getVisibility());
        ViewGroup cards = article.findViewById(R.id.newsScrollViewSponsorise);
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(2, cards.getChildCount());
        // Each card shows a title and a body text, in that order.
        assertEquals(List.of("Équipez-vous pour la saison", "Jusqu'à -30 % sur le matériel de sport."), FLTestApp.texts(cards.getChildAt(0)));
        cards.getChildAt(0).performClick();
        assertEquals("https://www.sport-equipement.example/saison",
                shadowOf((WebView) popup(FLBrowserView.class).findViewById(R.id.browserWebView)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "large")
    public void onATabletTheFirstArticlesThreeSponsoredCardsAreDifferent() {
        activity = FLTestApp.start().get();
        ViewGroup cards = activity.findViewById(R.id.timelineNewsScrollView).findViewById(R.id.newsScrollViewSponsorise);
        FLTestApp.waitFor(() -> cards.getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            titles.add(FLTestApp.texts(cards.getChildAt(i)).get(0));
        }
        // The first article's three cards carry three different titles.
        assertEquals(List.of("Équipez-vous pour la saison", "La saison du théâtre", "Vos places pour le derby"), titles);
    }

    @Test
    public void relatedArticlesShowEachNewsOnce() {
        ViewGroup related = openArticle(2, 131).findViewById(R.id.newsScrollViewOtherLayout);
        FLTestApp.waitFor(() -> related.getChildCount() > 0);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < related.getChildCount(); i++) {
            titles.add(((TextView) related.getChildAt(i).findViewById(R.id.newsTitleTextView)).getText().toString());
        }
        // The set drops repeated titles, so three entries means three different related news.
        assertEquals(3, titles.size());
    }

    @Test
    public void editorWithoutAdvertisingShowsNoSponsoredCard() {
        FLNewsScrollView article = openArticle(0, 102);
        // The editor message stays visible even when the editor has no advertising.
        assertEquals(View.VISIBLE, article.findViewById(R.id.newsScrollViewMessageParent).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.newsScrollViewBannerImageView).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.newsScrollViewSponsorise).getVisibility());
    }
}
