/*
 * Shows one news article as a RelativeLayout, and it can only be hosted by an FLMainActivity. It
 * lays out a header holding a photo, a video player or a podcast overlay, then the editor's logo
 * and name, the title and date, the HTML body in a WebView, the editor's message, a banner,
 * sponsored cards and a list of related articles. loadWithNews is the entry point. It resets the
 * reused parts, wires the click handlers, calls loadTopLayout and loadWebView, and starts
 * LoadBigViews, which later runs RelatedNewsTask to fill the related list. The favorite field
 * holds the follow button's state, and favoriteAction toggles it, optionally starting FavoriteTask
 * to sync the web service and local database. Tapping a related article either opens it in a popup
 * or reloads this same view with it, so each load clears what the previous one added.
 */
package galrolor.renlalor.renlalor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLVideoEnabledWebChromeClient;
import galrolor.renlalor.renlalor.custom.FLVideoEnabledWebView;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.imageloader.FileCache;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLEditor;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * Implements OnClickListener itself so every related-article cell built in RelatedNewsTask can
 * share this instance as its listener; onClick ignores views that are not FLNewsView.
 */
public class FLNewsScrollView extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives taps on the two top buttons; loadTopLayout forwards to it only when a listener is
     * set, so without one the buttons do nothing.
     */
    public interface FLClickListener {
        void leftClick();
        void rightClick();
    }

    /**
     * The article on display; loadWithNews sets it before anything else because every helper below
     * reads it.
     */
    private FLNews news;
    RelativeLayout newsTopLeftButton;
    RelativeLayout newsTopRightButton;
    RelativeLayout newsVideoLayout;

    /**
     * Decides which tracking event name messageAction sends when an external link is opened.
     */
    private FLUtils.FLArticleViewSource source;

    /**
     * The list that position indexes; passed on to the fullscreen fragment and reused when a
     * related article reloads this view.
     */
    private ArrayList<FLNews> newsArray;
    private FLClickListener clickListener;
    /**
     * Set from outside and possibly null; onClick checks it before refreshing the timeline list.
     */
    private FLTimelineFragment timelineFragment;
    /**
     * Index of news in newsArray, or -1 when the article was loaded from the related list.
     */
    private int position;

    /**
     * Follow-button state: true paints the button filled with the "abonne" label, false paints it
     * outlined with "suivre".
     */
    private boolean favorite = false;
    /**
     * True when shown inside a pager; a tapped related article then opens as a popup instead of
     * replacing this view's content.
     */
    private boolean fromPager = true;
    /**
     * When true, share and fullscreen buttons are shown, the top buttons are hidden, and header
     * and cell heights are computed with the two-column flag.
     */
    private boolean twoColumns = false;
    private FLVideoEnabledWebChromeClient webChromeClient;
    /**
     * Kept as a field because the sponsored-card click listener looks the tapped item up here at
     * click time.
     */
    private ArrayList<FLSponsorise> sponsorisesArray;
    /**
     * One loader per view instance, shared by the header image, editor logo, banner and sponsored
     * cards.
     */
    private ImageLoader imageLoader;
    private FLMainActivity activity;

    ScrollView newsScrollView;

    RelativeLayout newsScrollViewTopLayout;
    ImageView newsScrollViewTopImageView;
    ImageView newsPodcastImageView;
    FLVideoEnabledWebView newsScrollViewTopWebView;
    ImageView newsScrollViewEditorImageView;

    TextView newsScrollViewEditorTextView;
    TextView newsScrollViewSourceTextView;
    TextView newsScrollViewTitleTextView;
    TextView newsScrollViewDateTextView;

    WebView newsScrollViewWebView;

    RelativeLayout newsScrollViewMessageParent;
    TextView newsScrollViewMessageTextView;
    View newsScrollViewMessageCellShadow;
    View newsScrollViewMessageLightShadow;
    TextView newsScrollViewDroitsTextView;

    ImageView newsScrollViewBannerImageView;

    LinearLayout newsScrollViewSponsorise;
    LinearLayout newsScrollViewOtherLayout;
    LinearLayout newsScrollViewOtherContentLayout;

    TextView newsScrollViewFavoriteTextView;
    TextView newsScrollViewKeywordsTextView;

    RelativeLayout newsScrollViewFavoriteLayout;
    ImageButton newsScrollViewShareImageButton;
    ImageButton newsScrollViewFullscreenImageButton;

    /**
     * Both constructors cast the context to FLMainActivity, so inflating this view under another
     * context throws ClassCastException.
     */
    public FLNewsScrollView(Context context) {
        super(context);
        activity = (FLMainActivity)context;
        construct();
    }

    public FLNewsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity)context;
        construct();
    }

    public void setClickListener(FLClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Inflates the layout and caches its child views; runs once per instance, while loadWithNews
     * can run many times on the same views.
     */
    private void construct() {

        this.imageLoader = new ImageLoader(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returning here skips every findViewById, leaving all view fields null for later calls.
        if (inflater == null) {
            return;
        }
        // attachToRoot true adds the inflated layout as a child of this view, which is why the
        // lookups below use this view's findViewById.
        inflater.inflate(R.layout.view_news_scrollview, this, true);

        newsVideoLayout = (RelativeLayout)findViewById(R.id.newsVideoLayout);
        newsScrollView = (ScrollView) findViewById(R.id.newsScrollView);
        newsScrollViewTopLayout = (RelativeLayout)findViewById(R.id.newsScrollViewTopLayout);
        newsScrollViewTopImageView = (ImageView)findViewById(R.id.newsScrollViewTopImageView);
        newsPodcastImageView = (ImageView)findViewById(R.id.newsPodcastImageView);
        newsScrollViewTopWebView = (FLVideoEnabledWebView)findViewById(R.id.newsScrollViewTopWebView);
        newsScrollViewEditorImageView = (ImageView)findViewById(R.id.newsScrollViewEditorImageView);
        newsScrollViewEditorTextView = (TextView)findViewById(R.id.newsScrollViewEditorTextView);
        newsScrollViewSourceTextView = (TextView)findViewById(R.id.newsScrollViewSourceTextView);
        newsScrollViewTitleTextView = (TextView)findViewById(R.id.newsScrollViewTitleTextView);
        newsScrollViewDateTextView = (TextView)findViewById(R.id.newsScrollViewDateTextView);
        newsScrollViewWebView = (WebView)findViewById(R.id.newsScrollViewWebView);
        newsScrollViewMessageParent = (RelativeLayout)findViewById(R.id.newsScrollViewMessageParent);
        newsScrollViewMessageTextView = (TextView)findViewById(R.id.newsScrollViewMessageTextView);
        newsScrollViewMessageCellShadow = findViewById(R.id.newsScrollViewMessageCellShadow);
        newsScrollViewMessageLightShadow = findViewById(R.id.newsScrollViewMessageLightShadow);
        newsScrollViewDroitsTextView = (TextView)findViewById(R.id.newsScrollViewDroitsTextView);
        newsScrollViewBannerImageView = (ImageView)findViewById(R.id.newsScrollViewBannerImageView);
        newsScrollViewOtherLayout = (LinearLayout)findViewById(R.id.newsScrollViewOtherLayout);
        newsScrollViewOtherContentLayout = (LinearLayout)findViewById(R.id.newsScrollViewOtherContentLayout);
        newsScrollViewFavoriteTextView = (TextView)findViewById(R.id.newsScrollViewFavoriteTextView);
        newsScrollViewKeywordsTextView = (TextView)findViewById(R.id.newsScrollViewKeywordsTextView);
        newsScrollViewShareImageButton = (ImageButton)findViewById(R.id.newsScrollViewShareImageButton);
        newsScrollViewFullscreenImageButton = (ImageButton)findViewById(R.id.newsScrollViewFullscreenImageButton);
        newsTopLeftButton = (RelativeLayout)findViewById(R.id.newsTopLeftButton);
        newsTopRightButton = (RelativeLayout)findViewById(R.id.newsTopRightButton);
        newsScrollViewSponsorise = (LinearLayout)findViewById(R.id.newsScrollViewSponsorise);
    }

    /**
     * Precondition: construct succeeded. With a null news only the visibility reset and scroll
     * run, and no handler, body or related list is set up; the fields are stored first because
     * loadTopLayout, loadWebView and the tasks read them.
     */
    public void loadWithNews(final FLMainActivity activity, final FLNews news, final int position, final boolean fromPager, boolean twoColumns, FLUtils.FLArticleViewSource source, final ArrayList<FLNews>newsArray) {
        this.activity = activity;
        this.news = news;
        this.position = position;
        this.fromPager = fromPager;
        this.source = source;
        this.newsArray = newsArray;
        this.twoColumns = twoColumns;

        // Header parts start visible; loadTopLayout then hides whichever ones this article does
        // not use.
        newsScrollViewTopLayout.setVisibility(View.VISIBLE);
        newsScrollViewTopWebView.setVisibility(View.VISIBLE);
        newsScrollViewTopImageView.setVisibility(View.VISIBLE);
        newsPodcastImageView.setVisibility(View.VISIBLE);
        // A related article loads in this same view, so the last editor's banner and sponsored cards go first.
        newsScrollViewBannerImageView.setVisibility(View.GONE);
        newsScrollViewSponsorise.removeAllViews();
        newsScrollViewSponsorise.setVisibility(View.GONE);
        // The same view is reused for another article, so it goes back to the top.
        newsScrollView.scrollTo(0, 0);

        if (news != null) {

            // These top buttons are hidden here, but loadTopLayout runs later and sets their
            // visibility again, so its rule decides the final state.
            if (fromPager == false || twoColumns) {
                newsTopLeftButton.setVisibility(View.GONE);
                newsTopRightButton.setVisibility(View.GONE);
            }

            newsScrollViewShareImageButton.setVisibility(twoColumns ? View.VISIBLE : View.GONE);
            newsScrollViewFullscreenImageButton.setVisibility(twoColumns ? View.VISIBLE : View.GONE);
            // Opens an FLArticleFragment at this article's position over the same list and
            // timeline fragment, using the values captured by this load.
            newsScrollViewFullscreenImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FLArticleFragment articleFragment = new FLArticleFragment();
                    articleFragment.setIndex(position);
                    articleFragment.setFragment(timelineFragment);
                    articleFragment.setNews(newsArray);
                    activity.pushFragment(articleFragment, true);
                }
            });
            newsScrollViewShareImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tracks the share with the article id and editor name before handing the
                    // article to FLUtils.shareNews.
                    FLTracking.trackEvent(activity, "partage", String.valueOf(news.getIdNews()), news.getEditor().getName(), 0);
                    FLUtils.shareNews(activity, news);
                }
            });

            newsTopRightButton.setVisibility(View.GONE);

            // Looked up here rather than in construct, so favoriteAction must not run before the
            // first loadWithNews with a non-null article.
            newsScrollViewFavoriteLayout = (RelativeLayout)findViewById(R.id.newsScrollViewFavoriteLayout);
            newsScrollViewFavoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true lets the tap send the follow request, or open the reporter fragment
                    // when no email is stored.
                    favoriteAction(true);
                }
            });
            newsScrollViewMessageParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message banner uses the clickable path, which prefers the editor's
                    // message URL over the article link.
                    messageAction(true);
                }
            });

            // Paints the not-yet-followed look from the current favorite field; when an email is
            // stored, favoriteAction(false) further down repaints it to the editor's real state.
            int colorId = favorite == true ? android.R.color.white : R.color.app;

            Drawable dr = activity.getResources().getDrawable(R.drawable.favorite_button);
            // The same colour is used as both multiply and add, tinting the icon; mutate keeps the
            // tint from reaching other users of this drawable.
            LightingColorFilter filter = new LightingColorFilter(activity.getResources().getColor(colorId), activity.getResources().getColor(colorId));
            dr.mutate().setColorFilter(filter);
            newsScrollViewFavoriteTextView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
            newsScrollViewFavoriteTextView.setTextColor(activity.getResources().getColor(colorId));
            newsScrollViewFavoriteTextView.setText(activity.getResources().getString(R.string.suivre).toUpperCase(Locale.FRANCE));
            newsScrollViewFavoriteLayout.setBackgroundResource(R.drawable.corner_app_white);
            // Cleared first so a reused view whose new article has no keyword keeps no handler
            // from the previous one.
            newsScrollViewKeywordsTextView.setOnClickListener(null);

            if (news.getKeyword() != null && news.getKeyword().length() > 0) {
                newsScrollViewKeywordsTextView.setVisibility(View.VISIBLE);
                newsScrollViewKeywordsTextView.setText(news.getKeyword());
                // The keyword label's background comes from the article's own red, green and blue
                // components.
                newsScrollViewKeywordsTextView.setBackgroundColor(Color.rgb(news.getRed(), news.getGreen(), news.getBlue()));
                newsScrollViewKeywordsTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.keywordAction(news);
                    }
                });
            }
            else {
                newsScrollViewKeywordsTextView.setVisibility(View.GONE);
            }

            // A new client for each load wraps the header video WebView so its video can go
            // fullscreen; progress updates are ignored.
            webChromeClient = new FLVideoEnabledWebChromeClient(this.activity, newsScrollView, activity.getMainVideoView(), null, newsScrollViewTopWebView)
            {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }
            };
            webChromeClient.setOnToggledFullscreen(new FLVideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                    // Entering fullscreen sets FULLSCREEN and KEEP_SCREEN_ON and dims the system
                    // bars from API 14; leaving clears both flags and restores the bars.
                    // setAttributes is needed for the edited flags to apply.
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                    }
                    else {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= 14) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                }
            });
            newsScrollViewTopWebView.setWebChromeClient(webChromeClient);
            // The body WebView gets MyWebChromeClient, so page alerts never show a dialog.
            newsScrollViewWebView.setWebChromeClient(new MyWebChromeClient());

            FLEditor editor = news.getEditor();
            // Stored inverted on purpose: favoriteAction(false) flips it, so when an email is
            // stored it ends equal to editor.isFavorite() and the button is repainted to match;
            // without an email it stays inverted and the earlier painting remains.
            favorite = !editor.isFavorite();
            favoriteAction(false);

            // Must follow the field assignments above, since it reads newsArray, position and
            // twoColumns.
            loadTopLayout();

            imageLoader.DisplayImage(editor.getLogo(), newsScrollViewEditorImageView, R.drawable.editor_placeholder);
            newsScrollViewEditorTextView.setText(editor.getName());

            // The underline spans the whole source string, so getSource must not be null.
            SpannableStringBuilder sb = new SpannableStringBuilder(news.getSource());
            sb.setSpan(new UnderlineSpan(), 0, news.getSource().length(), 0);
            newsScrollViewSourceTextView.setText(sb);
            newsScrollViewSourceTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on the source always opens the article link itself, never the editor's
                    // message URL.
                    messageAction(false);
                }
            });

            newsScrollViewTitleTextView.setText(news.getTitle());
            // Builds "Le <day> <month name> <year> À <hours>:<minutes>" with French month names.
            String date = "Le ";
            date = date + (new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE)).format(news.getDate());
            date = date + " À ";
            date = date + (new SimpleDateFormat("HH:mm", Locale.FRANCE)).format(news.getDate());
            newsScrollViewDateTextView.setText(date);
            // Gives each article WebView a tag built from its position, for example webview_tag_2;
            // the related-list reload uses webview_tag_-1.
            newsScrollViewWebView.setTag("webview_tag_" + position);
            loadWebView();

            // The rights line, banner and sponsored cards are built only when the editor has a
            // message; otherwise the message block is hidden and the banner stays hidden from the
            // reset above.
            if (editor.getMessage().length() > 0) {
                newsScrollViewMessageParent.setVisibility(View.VISIBLE);
                newsScrollViewMessageTextView.setText(editor.getMessage());
                // The text width is only known after layout, so the shadows are sized in a layout
                // callback that removes itself on its first run; each shadow is widened to the
                // text width plus 34 dp and 36 dp respectively.
                newsScrollViewMessageTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        float width = newsScrollViewMessageTextView.getWidth();
                        newsScrollViewMessageTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int widthInt = (int)width;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)newsScrollViewMessageCellShadow.getLayoutParams();
                        params.width = FLUtils.getValueInDP(activity, 34) + widthInt;
                        params = (RelativeLayout.LayoutParams)newsScrollViewMessageLightShadow.getLayoutParams();
                        params.width = widthInt + FLUtils.getValueInDP(activity, 36);
                        newsScrollViewMessageCellShadow.requestLayout();
                        newsScrollViewMessageLightShadow.requestLayout();
                    }
                });

                // Rights text is the resource string, a space and the editor name; the underline
                // runs from the first occurrence of the name to the end of the string.
                String editorName = editor.getName();
                String droits = activity.getResources().getString(R.string.droits_reserves);
                droits = droits + " ";
                droits = droits + editorName;
                SpannableStringBuilder sb2 = new SpannableStringBuilder(droits);
                int from = droits.indexOf(editorName);
                int length = droits.length() - from;
                sb2.setSpan(new UnderlineSpan(), from, from + length, 0);
                newsScrollViewDroitsTextView.setText(sb2);
                newsScrollViewDroitsTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        messageAction(false);
                    }
                });

                // Banner and sponsored cards appear only when the editor has ads active.
                if (editor.isPubActive()) {

                    if (editor.getBanner().length() > 0) {
                        newsScrollViewBannerImageView.setVisibility(View.VISIBLE);
                        int width = activity.getMetrics().widthPixels;
                        // Scales the banner to the screen width while keeping its aspect ratio in
                        // integer arithmetic: a 640x100 banner on a 1080 px screen gives
                        // 100*1080/640 = 168 px, rounded down.
                        int height = (int)editor.getBannerHeight() * width / (int)editor.getBannerWidth();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                        newsScrollViewBannerImageView.setLayoutParams(params);
                        newsScrollViewBannerImageView.requestLayout();

                        imageLoader.DisplayImage(editor.getBanner(), newsScrollViewBannerImageView, 0);
                    }
                    else {
                        newsScrollViewBannerImageView.setVisibility(View.GONE);
                    }

                    // Tablets get three sponsored cards, other devices two.
                    int nbItems = FLUtils.isTablet(activity) ? 3 : 2;
                    this.sponsorisesArray = FLArticleDAO.randomSponsorisesWithId(activity, news.getIdNews(), nbItems);
                    if (sponsorisesArray != null && sponsorisesArray.size() > 0) {
                        newsScrollViewSponsorise.setVisibility(View.VISIBLE);

                        // A single listener serves every card and finds its item by the Integer
                        // tag set below.
                        View.OnClickListener listener = new View.OnClickListener(){

                            @Override
                            public void onClick(final View v) {

                                int tag = (Integer)v.getTag();
                                // Checks the tag against the current sponsorisesArray before use
                                // and ignores items without a link.
                                if (tag >= 0 && tag < FLNewsScrollView.this.sponsorisesArray.size()) {
                                    FLSponsorise sponsorise = sponsorisesArray.get(tag);
                                    if (sponsorise != null) {
                                        String link = sponsorise.getLink();
                                        if (link != null && link.length() > 0) {
                                            FLUtils.webAction(activity, link);
                                        }
                                    }
                                }
                            }
                        };

                        int index = 0;
                        for (FLSponsorise sponsorise : sponsorisesArray) {

                            FLSponsoriseButton button = new FLSponsoriseButton(activity, imageLoader);
                            button.setTag(Integer.valueOf(index));
                            // Width 0 with weight 1 gives each card an equal share of the row.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, FLUtils.getValueInDP(activity, 484 /2), 1);
                            // The outer edges get the larger margin and the gaps the smaller one:
                            // with three cards the left/right margins are 18/3, 3/3 and 3/18; a
                            // single card gets 18/18.
                            int leftMargin = FLUtils.getValueInDP(activity, index == 0 ? 36 /2 : 6 /2);
                            int rightMargin = FLUtils.getValueInDP(activity, index == sponsorisesArray.size() - 1 ? 36 /2 : 6 /2);
                            params.setMargins(leftMargin, 0, rightMargin, 0);
                            button.setLayoutParams(params);
                            button.loadDatas(news, sponsorise);
                            button.setOnClickListener(listener);
                            newsScrollViewSponsorise.addView(button);
                            ++index;
                        }
                    }
                }
                else {
                    newsScrollViewBannerImageView.setVisibility(View.GONE);
                }
            }
            else {
                newsScrollViewMessageParent.setVisibility(View.GONE);
            }

            (new LoadBigViews()).startTask();
        }
    }

    /**
     * Builds the article HTML around news.getContent() and loads it into the body WebView; called
     * by loadWithNews after the header is set up.
     */
    public void loadWebView() {

        DisplayMetrics metrics = activity.getMetrics();
        // The shorter screen side is used, so images are capped at the portrait width even in
        // landscape; if the margin came back as 54 px on a 1080 px side, images would be limited
        // to 972 px.
        int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        int margin = FLUtils.getValueInDP(activity, 36 / 2);
        int width = screenWidth - (margin*2);

        // Passing true also drops the cache files on disk, not only the in-memory cache.
        newsScrollViewWebView.clearCache(true);
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Scales the 16 px base by the stored text_size percentage: the default 100 gives 16, 125
        // gives 20, 75 gives 12.
        double ratio = userPrefs.getInt("text_size", 100);
        int percentage = (int)((ratio / 100.0)*16);

        int color = activity.getResources().getColor(R.color.app);
        // Splits the packed colour into its components; 0xFF3366CC gives red 51, green 102 and
        // blue 204, and the alpha byte is discarded.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        String format = "rgb(@r, @g, @b)";
        String colorStr = format.replace("@r", String.valueOf(red)).replace("@g", String.valueOf(green)).replace("@b", String.valueOf(blue));

        String html = "<html>";
        html += ("<meta charset=\"utf-8\">");
        html += ("<style>");
        // Turns off the long-press callout and text selection inside the article.
        html += ("*{-webkit-touch-callout:none;-webkit-user-select:none;}");
        html += (" a{color:");
        html += colorStr;
        html += ("}");
        html += ("img{max-width:");
        html += String.valueOf(width);
        html += ("px}");
        // Plain quotes get a coloured left border and a drawn opening quote mark; the next two
        // rules undo this styling for Twitter and Instagram embeds.
        html += ("blockquote{margin:24 0 24;padding:0 0 0 10;position:relative;border-left:2px solid ");
        html += colorStr;
        html += (";font-weight:bold;font-size:18px;color:");
        html += colorStr;
        html += (";}");
        html += ("blockquote:before{content:\"\\201C\";color:");
        html += colorStr;
        html += (";position:absolute;left:-3;top:0;font-size:22px;line-height:16px;background:white;height:20px;}");
        html += ("blockquote.twitter-tweet,blockquote.instagram-media{margin:0;padding:0;position:inherit;width:auto;border-left:none;font-weight:normal;font-size:16px;color:#000}");
        html += ("blockquote.twitter-tweet:before,blockquote.instagram-media:before{content:\"\";color:inherit;font-size:inherit;position:inherit;left:0;top:0;line-height:inherit;background:rgba(255,255,255,0);height:auto;}");
        html += ("</style>");
        html += ("<script src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>");

        // The body text uses dark_gray; color and colorStr are reused for it after the link colour
        // has been written.
        html += ("<body style=\"color:");
        color = activity.getResources().getColor(R.color.dark_gray);
        red = (color >> 16) & 0xFF;
        green = (color >> 8) & 0xFF;
        blue = (color >> 0) & 0xFF;

        String format2 = "rgb(@r, @g, @b)";
        colorStr = format2.replace("@r", String.valueOf(red)).replace("@g", String.valueOf(green)).replace("@b", String.valueOf(blue));

        html += colorStr;
        html += (";background-color:transparent;font-family:HelveticaNeue;font-size:16px;text-align:justify;margin:0px;-webkit-text-size-adjust:");
        html += String.valueOf(percentage);
        html += ("%\">");

        String content = news.getContent();
        // Rewrites scheme-relative Instagram script URLs to explicit https.
        content = content.replace("\"//platform.instagram.com", "\"https://platform.instagram.com");

        html += (content);
        html += ("</body>");
        html += ("</html>");

        newsScrollViewWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                FLUtils.webAction(activity, url, news);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
            }
        });

        newsScrollViewWebView.getSettings().setDomStorageEnabled(true);
        // JavaScript and DOM storage let the scripts embedded in the article HTML run.
        newsScrollViewWebView.getSettings().setJavaScriptEnabled(true);
        newsScrollViewWebView.loadDataWithBaseURL("https://twitter.com", html, "text/html", "UTF-8", null);
    }

    /**
     * Confirms every JavaScript alert at once and returns true, so the page continues without a
     * dialog.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    /**
     * Decides which header parts show and how tall the header is; it expects news, newsArray,
     * position and twoColumns to be set by loadWithNews.
     */
    public void loadTopLayout() {
        newsPodcastImageView.setVisibility(View.GONE);

        // In single-column mode with a list, the left button hides at position 0 and the right one
        // at the last index: in a list of 5, position 0 hides the left and position 4 hides the
        // right, while position -1 hides neither.
        if (newsArray != null && twoColumns == false) {
            newsTopLeftButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            newsTopRightButton.setVisibility(position == newsArray.size() - 1 ? View.GONE : View.VISIBLE);

            newsTopLeftButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.leftClick();
                    }
                }
            });
            newsTopRightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.rightClick();
                    }
                }

            });
        }
        else {
            newsTopLeftButton.setVisibility(View.GONE);
            newsTopRightButton.setVisibility(View.GONE);
        }

        activity.getMetrics();
        FileCache cache = new FileCache(activity);
        // Only a file already in the image cache is examined, so an image not yet downloaded keeps
        // the 200 height.
        File file = cache.getFile(news.getImage());

        // Portrait images get a taller header
        int headerHeight = 200;
        if (file.exists() && file != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image dimensions without allocating the bitmap; a
            // cached 600x800 image selects 300.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            if (imageHeight > imageWidth) {
                headerHeight = 300;
            }
        }

        boolean show = false;
        // An article with an image shows it, and tapping it opens the zoom popup.
        if (news.getImage().length() > 0) {
            newsScrollViewTopImageView.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(news.getImage(), newsScrollViewTopImageView, R.drawable.placeholder);
            newsScrollViewTopImageView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    pictureAction();
                }
            });

            show = true;
        }
        else {
            newsScrollViewTopImageView.setVisibility(View.GONE);
        }
        // A movie link on a non-text article replaces the photo behaviour and still counts as
        // header content.
        if (news.getMovieLink().length() > 0 && news.getType() != FLNews.FLNewsType.FLNewsTypeText && this.activity instanceof FLMainActivity) {

            newsPodcastImageView.setVisibility(View.VISIBLE);

            // The image no longer opens the zoom view once the article has media.
            newsScrollViewTopImageView.setOnClickListener(null);
            // Video types load an embedded player in the header WebView.
            if (news.getType() == FLNews.FLNewsType.FLNewsTypeYouTube || news.getType() == FLNews.FLNewsType.FLNewsTypeDailymotion || news.getType() == FLNews.FLNewsType.FLNewsTypeVimeo) {
                newsScrollViewTopWebView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
                loadMovieWebView();
            }
            else if (news.getType() == FLNews.FLNewsType.FLNewsTypePodcast || news.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor) {
                newsPodcastImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.podcastAction(news);
                    }
                });
            }

            show = true;
        }
        else {
            newsScrollViewTopWebView.setVisibility(View.GONE);
        }

        // Without an image or media the whole header is hidden; otherwise its height is the chosen
        // 200 or 300 passed through screenRatio and converted with getValueInDP.
        if (show == false) {
            newsScrollViewTopLayout.setVisibility(View.GONE);
        }
        else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)newsScrollViewTopLayout.getLayoutParams();
            params.height = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, headerHeight, twoColumns));
            newsScrollViewTopLayout.requestLayout();
        }
    }

    /**
     * Builds a page holding a full-size iframe player for YouTube, Dailymotion or Vimeo links and
     * loads it into the header WebView; other types get an empty black page.
     */
    private void loadMovieWebView() {

        newsScrollViewTopWebView.getSettings().setAllowFileAccess(true);
        newsScrollViewTopWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        newsScrollViewTopWebView.getSettings().setBuiltInZoomControls(true);
        newsScrollViewTopWebView.getSettings().setJavaScriptEnabled(true);
        String html = "<html>";
        html = html + "<style>";
        html = html + "*{-webkit-touch-callout:none;-webkit-user-select:none;}";
        html = html + "</style>";
        html = html + "<body style=\"background-color:black;font-family:HelveticaNeue;font-size:17px;margin:0px;\">";

        if (news.getType() == FLNews.FLNewsType.FLNewsTypeYouTube) {
            html = html + "<iframe width=\"100%\" height=\"100%\" src='";
            html = html + news.getMovieLink().replace("/v/", "/embed/");
            html = html + "' frameborder='0' allowfullscreen></iframe>";
        }
        else if (news.getType() == FLNews.FLNewsType.FLNewsTypeDailymotion) {
            html = html + "<iframe frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"";
            html = html + news.getMovieLink();
            html = html + "?syndication=YOUR_SYNDICATION_ID\"></iframe>";
        }
        else if (news.getType() == FLNews.FLNewsType.FLNewsTypeVimeo) {
            String[] array = news.getMovieLink().split("=");
            String code = "";
            if (array != null && array.length > 1) {
                code = array[1];
            }
            else {
                array = news.getMovieLink().split("/");
                code = array[array.length - 1];
            }
            html = html + "<iframe frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"https://player.vimeo.com/video/";
            html = html + code;
            html = html + "\" allowFullScreen></iframe>";
        }
        html = html + "</body></html>";

        // The movie link itself is the base URL for the generated page.
        newsScrollViewTopWebView.loadDataWithBaseURL(news.getMovieLink(), html, "text/html", "UTF-8", null);
        newsScrollViewTopWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // After a load with an http or https URL, the player replaces the still image and
                // overlay; otherwise the image and overlay come back and the player is hidden.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    newsScrollViewTopImageView.setVisibility(View.GONE);
                    newsPodcastImageView.setVisibility(View.GONE);
                    newsScrollViewTopWebView.setVisibility(View.VISIBLE);
                }
                else {
                    newsScrollViewTopImageView.setVisibility(View.VISIBLE);
                    newsPodcastImageView.setVisibility(View.VISIBLE);
                    newsScrollViewTopWebView.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){

                // Returning true keeps the header WebView from following any navigation.
                return true;
            }
        });
    }

    /**
     * Delays building the related-articles list by 1500 ms after each load before starting
     * RelatedNewsTask.
     */
    private class LoadBigViews extends FLAsyncTask {

        protected Void doInBackground(Void... params) {

            SystemClock.sleep(1500);
            return null;
        }  

        protected void onPostExecute(Void result) {  
            constructOther();
        }
    }

    /**
     * Sends follow or unfollow for the article's editor and, on success, updates the editor
     * object, the local database and tracking.
     */
    private class FavoriteTask extends FLAsyncTask {

        /**
         * The service response; it stays null when the call throws.
         */
        JSONObject favoriteObject = null;

        protected Void doInBackground(Void... params) {

            try {
                // The request follows the editor's stored state, not the button: a followed editor
                // is sent a remove, any other an add.
                if (news.getEditor().isFavorite()) {
                    this.favoriteObject = FLWebservices.removeFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
                }
                else {
                    this.favoriteObject = FLWebservices.addFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
                }
            }
            catch (Exception e) {

            }
            return null;
        }  

        protected void onPostExecute(Void result) {  
            // Hides the loader that favoriteAction showed before starting this task.
            activity.updateLoader(false);

            boolean error = true;

            if (this.favoriteObject != null) {
                // Only a status of 0 counts as success; a missing status, a parse failure or a
                // null response all fall through to the error path.
                int status = -1;

                try {
                    if (favoriteObject.has("status")) {
                        status = favoriteObject.getInt("status");
                    }
                }
                catch (Exception e) {

                }

                if (status == 0) {

                    // Success flips the editor flag and the local favourites table to the opposite
                    // of the state the request was chosen from.
                    if (news.getEditor().isFavorite()) {
                        FLTracking.trackEvent(activity, "favoris_unfollow", String.valueOf(news.getEditor().getIdEditor()), news.getEditor().getName(), 0);
                        FLArticleDAO.removeFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
                        news.getEditor().setFavorite(false);
                    }
                    else {
                        FLTracking.trackEvent(activity, "favoris_follow", String.valueOf(news.getEditor().getIdEditor()), news.getEditor().getName(), 0);
                        FLArticleDAO.addFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
                        news.getEditor().setFavorite(true);
                    }

                    error = false;
                }
            }

            // favoriteAction(false) toggles favorite once more, undoing the toggle made when the
            // tap started this task, before the error dialog is shown.
            if (error) {
                // The button goes back to the editor's unchanged state.
                favoriteAction(false);
                new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.favoris))
                .setMessage(activity.getResources().getString(R.string.erreur))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { 
                        dialog.cancel();
                    }
                })
                .show();
            }
        }
    }  

    /**
     * Collects up to three articles related to the current one and adds them as FLNewsView cells
     * to the related list.
     */
    private class RelatedNewsTask extends FLAsyncTask {

        JSONArray relatedNews = null;
        ArrayList<FLNews> newsArray = null;
        ArrayList<FLNews> relatedNewsArray = null;

        protected Void doInBackground(Void... params) {

            if (news.getKeyword() != null && news.getKeyword().length() > 0) {

                // Asks the web service for 4 articles with the same keyword and stores them, so
                // the database read below also sees fresh results.
                relatedNews = FLWebservices.getNews(activity, 0, 0, news.getKeyword(), 4, 0);
                if (relatedNews != null) {
                    FLArticleDAO.saveNews(activity, relatedNews);
                }

                relatedNewsArray = FLArticleDAO.newsWithIdCategory(activity, -1, 0, news.getKeyword(), 4, 0);
                if (relatedNewsArray != null && relatedNewsArray.size() > 0) {
                    newsArray = new ArrayList<FLNews>();
                    for (FLNews news : relatedNewsArray) {
                        // The loop variable shadows the field, so the current article is reached
                        // through FLNewsScrollView.this; it is dropped from the results.
                        if (news.getIdNews() != FLNewsScrollView.this.news.getIdNews()) {
                            newsArray.add(news);
                        }
                    }
                    // Caps the list at three: [A, current, B, C] already gives three, while [A, B,
                    // C, D] loses D.
                    if (newsArray.size() == 4) {
                        newsArray.remove(newsArray.size() - 1);
                    }
                }
            }

            // When there is no keyword or nothing remains, three random articles other than the
            // current one are used.
            if (newsArray == null || newsArray.size() == 0) {
                newsArray = FLArticleDAO.randomNewsWithoutId(activity, FLNewsScrollView.this.news.getIdNews(), FLNewsScrollView.this.news.getKeyword(), 3);
            }

            return null;
        }  

        protected void onPostExecute(Void result) {

            if (newsArray != null && newsArray.size() != 0) {
                newsScrollViewOtherContentLayout.setVisibility(View.VISIBLE);
                // One params object with a bottom gap serves every cell; its height comes from
                // screenRatio of 74 for the column mode.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 74, twoColumns)));
                params.setMargins(0, 0, 0, FLUtils.getValueInDP(activity, 8 /2));
                for (FLNews news : newsArray) {
                    FLNewsView view = new FLNewsView(activity, news, twoColumns);
                    view.setOnClickListener(FLNewsScrollView.this);
                    view.setLayoutParams(params);
                    newsScrollViewOtherLayout.addView(view);
                }
            }
            else {
                newsScrollViewOtherContentLayout.setVisibility(View.GONE);
            }
        }
    }    

    /**
     * Opens an external link for the article and tracks it under an event name chosen by source.
     */
    private void messageAction(boolean clickable) {

        FLEditor editor = news.getEditor();
        // Only the clickable path, the message banner, uses the editor's message URL, and only
        // when it is non-empty; otherwise the article link is opened.
        String url = clickable == true && editor.getMessageUrl().length() > 0 ? editor.getMessageUrl() : news.getLink();

        if (clickable) {
            FLUtils.webAction(activity, url, news);
        }
        else {
            FLUtils.webAction(activity, url);
        }

        String event = "";
        // Each known source maps to its own event name; any other source leaves the name empty.
        if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline) {
            event = "Article_Externe";
        }
        else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceKeyword) {
            event = "keywords_externe";
        }
        else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceTop3) {
            event = "top3_externe";
        }
        else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourcePush) {
            event = "push_externe";
        }
        else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceALireEgalement) {
            event = "alireegalement_externe";
        }
        FLTracking.trackEvent(activity, event, url, editor.getName(), 0);
    }

    /**
     * Toggles and repaints the follow button; with createTask it also starts the server request.
     */
    private void favoriteAction(boolean createTask) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String email = prefs.getString("email", "");

        // Following requires a stored email; without one nothing is toggled or repainted.
        if (email.length() > 0) {
            favorite = !favorite;
            int colorId = favorite == true ? android.R.color.white  : R.color.app;

            Drawable dr = activity.getResources().getDrawable(R.drawable.favorite_button);
            LightingColorFilter filter = new LightingColorFilter(activity.getResources().getColor(colorId), activity.getResources().getColor(colorId));
            dr.mutate().setColorFilter(filter);
            newsScrollViewFavoriteTextView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
            newsScrollViewFavoriteTextView.setTextColor(activity.getResources().getColor(colorId));
            // Followed shows "abonne" on the filled background, not followed shows "suivre" on the
            // white one, both upper-cased with French rules.
            newsScrollViewFavoriteTextView.setText(favorite == true ? activity.getResources().getString(R.string.abonne).toUpperCase(Locale.FRANCE) : activity.getResources().getString(R.string.suivre).toUpperCase(Locale.FRANCE));
            newsScrollViewFavoriteLayout.setBackgroundResource(favorite == true ? R.drawable.corner_app  : R.drawable.corner_app_white);

            if (createTask) {
                activity.updateLoader(true);
                (new FavoriteTask()).startTask();
            }
        }
        else {
            // With no email, a tap opens FLReporterFragment instead of following.
            if (createTask) {
            	FLReporterFragment fragment = new FLReporterFragment();
                activity.pushFragment(fragment, true);
            }
        }
    }

    /**
     * Clears the previous related cells before starting RelatedNewsTask, so reloading this view
     * does not stack old cells.
     */
    private void constructOther() {
        newsScrollViewOtherLayout.removeAllViews();

        (new RelatedNewsTask()).startTask();
    }

    /**
     * Handles taps on related-article cells only.
     */
    public void onClick(View v) {

        if (v instanceof FLNewsView) {

            FLNewsView newsView = (FLNewsView)v;
            FLNews news = newsView.getNews();
            // Marks the article read in memory and in the database, then refreshes the cell so it
            // shows as read.
            news.setRead(true);
            FLArticleDAO.readNewsWithId(activity, news.getIdNews());
            newsView.reloadDatas(news);

            // The timeline list is refreshed only when its fragment exists and has an adapter.
            if (timelineFragment != null && timelineFragment.getAdapter() != null) {
                timelineFragment.reloadList(news);
            }

            // In a pager the related article opens as a full popup; otherwise this view is
            // reloaded with it.
            if (fromPager == true) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                FLArticleView view = new FLArticleView(activity, news, timelineFragment);
                view.setLayoutParams(params);
                activity.showPopupVertically(true, view);
            }
            else {
                FLTracking.trackEvent(activity, "alireegalement_read", String.valueOf(this.news.getIdNews()), this.news.getEditor().getName(), 0);
                // The reload uses position -1, fromPager false and the keyword source, so later
                // external links from it are tracked as keyword events.
                loadWithNews(activity, news, -1, false, false, FLUtils.FLArticleViewSource.FLArticleViewSourceKeyword, newsArray);
            }
        }
    }    

    /**
     * Tracks a photo view and opens the current article's image in a full-size zoom popup.
     */
    private void pictureAction() {

        FLTracking.trackView(activity, "news_details_photo");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        FLZoomView view = new FLZoomView(activity, news);
        view.setLayoutParams(params);
        activity.showPopupVertically(true, view);
    }

    public FLTimelineFragment getTimelineFragment() {
        return timelineFragment;
    }

    /**
     * Must be set before the fullscreen button or a related cell is tapped for those actions to
     * pass or refresh it.
     */
    public void setTimelineFragment(FLTimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public FLVideoEnabledWebView getNewsScrollViewTopWebView() {
        return newsScrollViewTopWebView;
    }

    public void setNewsScrollViewTopWebView(FLVideoEnabledWebView newsScrollViewTopWebView) {
        this.newsScrollViewTopWebView = newsScrollViewTopWebView;
    }

    public FLVideoEnabledWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebChromeClient(FLVideoEnabledWebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    public void refreshLayerTypeWebView() {

        // From API 11 the body WebView is switched to a software layer.
        if (Build.VERSION.SDK_INT >= 11 && newsScrollViewWebView != null) {
            newsScrollViewWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
