/*
 * Displays one news item as a card with an image, the editor's logo and name, a relative date and
 * a title. construct inflates the layout and scales its parts through FLUtils.scaleView according
 * to twoColumns. reloadDatas then fills them from an FLNews, hiding image views whose URL is empty
 * and greying the text of items already read. Each view owns its own ImageLoader. setNews only
 * stores the item, while reloadDatas stores it and also refreshes what is shown.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLNewsView extends RelativeLayout {

    private FLMainActivity activity;

    private ImageLoader imageLoader;

    private FLNews news;
    private ImageView newsImageView;

    private ImageView newsEditorImageView; private TextView newsEditorTextView; private TextView newsDateTextView; private TextView newsTitleTextView;
    private boolean twoColumns = false;

    public FLNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (FLMainActivity) context;

        construct();
    }

    public FLNewsView(Context context, FLNews news, boolean twoColumns) {
        super(context);

        activity = (FLMainActivity) context;

        this.news = news;
        // twoColumns has to be assigned before construct, because the scaling in construct reads
        // it; the AttributeSet constructor keeps the default false.
        this.twoColumns = twoColumns;
        construct();
        reloadDatas(news);
    }

    private void construct() {
        // One ImageLoader is created per view, before any reloadDatas call uses it.
        imageLoader = new ImageLoader(activity);

        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_news, this, true);

        newsImageView = (ImageView) findViewById(R.id.newsImageView);
        FLUtils.scaleView(activity, newsImageView, FLUtils.LayoutType.RelativeLayout, twoColumns);

        LinearLayout newsParentLayout = (LinearLayout) findViewById(R.id.newsParentLayout);
        FLUtils.scaleView(activity, newsParentLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);

        RelativeLayout newsRightLayout = (RelativeLayout) findViewById(R.id.newsRightLayout);
        FLUtils.scaleView(activity, newsRightLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);

        newsEditorImageView = (ImageView) findViewById(R.id.newsEditorImageView);
        newsEditorTextView = (TextView) findViewById(R.id.newsEditorTextView);
        newsEditorImageView = (ImageView) findViewById(R.id.newsEditorImageView);
        FLUtils.scaleView(activity, newsEditorImageView, FLUtils.LayoutType.LinearLayout, twoColumns);
        newsEditorTextView = (TextView) findViewById(R.id.newsEditorTextView);
        FLUtils.scaleView(activity, newsEditorTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
        newsDateTextView = (TextView) findViewById(R.id.newsDateTextView);
        FLUtils.scaleView(activity, newsDateTextView, FLUtils.LayoutType.RelativeLayout, twoColumns);
        newsTitleTextView = (TextView) findViewById(R.id.newsTitleTextView);
        FLUtils.scaleView(activity, newsTitleTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
    }

    /**
     * With a null item the field is cleared, but the views keep whatever they showed before.
     */
    public void reloadDatas(FLNews news) {
        this.news = news;
        if(news!=null) {
            // Visibility is set in both branches, so a view refilled with another item does not
            // keep the previous item's visibility; an empty URL string hides the image view.
            if (news.getImage().length() > 0) {
                newsImageView.setVisibility(VISIBLE);
                imageLoader.DisplayImage(news.getImage(), newsImageView, R.color.mid_gray);
            } else {
                newsImageView.setVisibility(GONE);
            }

            if (news.getEditor().getLogo().length() > 0) {
                newsEditorImageView.setVisibility(VISIBLE);
                imageLoader.DisplayImage(news.getEditor().getLogo(), newsEditorImageView, R.color.mid_gray);
            } else {
                newsEditorImageView.setVisibility(GONE);
            }

            // Read items gray both editor and title, and unread items reset both.
            if(news.isRead()) {
                newsEditorTextView.setTextColor(getResources().getColor(R.color.mid_gray));
                newsTitleTextView.setTextColor(getResources().getColor(R.color.mid_gray));
            }
            else {
                newsEditorTextView.setTextColor(getResources().getColor(R.color.dark_gray));
                newsTitleTextView.setTextColor(getResources().getColor(R.color.dark_gray));
            }

            newsEditorTextView.setText(news.getEditor().getName());
            // The date is shown as a relative time text that FLDateUtils builds from the item's
            // date.
            newsDateTextView.setText(FLDateUtils.getTimeAgoString(activity, news.getDate()));
            newsTitleTextView.setText(news.getTitle());
        }
    }

    public FLNews getNews() {
        return news;
    }

    /**
     * Unlike reloadDatas, this stores the item without updating the displayed views.
     */
    public void setNews(FLNews news) {
        this.news = news;
    }
}
