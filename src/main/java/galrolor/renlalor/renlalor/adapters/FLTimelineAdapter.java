/*
 * Builds each row of a scrolling timeline list from a mixed list of objects: ad banners, news
 * items, several kinds of widget, and a plain row for anything else. getView picks a branch by the
 * runtime type of the item at the position and, for widgets, by its FLWidgetType. Each branch
 * inflates a layout, scales its parts for one- or two-column mode, and binds data from the model
 * or from the local DAO classes. News rows reuse recycled views through a holder kept in the view
 * tag, most widget rows are inflated on every call, and the traffic map view is built once and
 * then kept in a field. Building that traffic view calls geoloc, which sets up the map when it is
 * ready, and several taps open a full-screen popup through the activity.
 */
package galrolor.renlalor.renlalor.adapters;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLAd;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLNews.FLBannerViewHolder;
import galrolor.renlalor.renlalor.models.FLNews.FLNewsType;
import galrolor.renlalor.renlalor.models.FLNews.FLNewsViewHolder;
import galrolor.renlalor.renlalor.models.FLNews.FLSourceViewHolder;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.models.FLTop3;
import galrolor.renlalor.renlalor.models.FLTop3.FLTop3ViewHolder;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.models.FLWidget.FLSponsoriseViewHolder;
import galrolor.renlalor.renlalor.models.FLWidget.FLTrafficViewHolder;
import galrolor.renlalor.renlalor.models.FLWidget.FLWeatherViewHolder;
import galrolor.renlalor.renlalor.models.FLWidget.FLWidgetType;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.sqlite.FLWeatherDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLArticleView;
import galrolor.renlalor.renlalor.views.FLMapView;

import static galrolor.renlalor.renlalor.utils.FLUtils.FLArticleViewSource.FLArticleViewSourceTop3;
import static galrolor.renlalor.renlalor.utils.FLUtils.getValueInDP;
import static galrolor.renlalor.renlalor.utils.FLUtils.screenRatio;

/**
 * Array adapter over plain Objects, so every row type can share one list; the row kind comes from
 * instanceof checks in getView and not from view types.
 */
public class FLTimelineAdapter extends ArrayAdapter<Object> {
    /**
     * Main activity, used as the Context and for screen metrics, the popups, the permission
     * request and the keyword and podcast actions.
     */
    private FLMainActivity activity;
    /**
     * Same list that is handed to the ArrayAdapter constructor; getView reads positions straight
     * from it.
     */
    private List<Object> items;
    /**
     * Owning fragment. Row selection, top3 taps, the full traffic map and sponsored lookups work
     * only when it is an FLTimelineFragment.
     */
    private Fragment fragment;
    /**
     * Inflater made once from the activity; every layout here is inflated with a null parent.
     */
    private LayoutInflater mInflater;

    // margin
    private int kMargin = 0;

    /**
     * One loader for the whole adapter, shared by the editor logos, news images and sponsored
     * images.
     */
    private ImageLoader imageLoader;

    // two columns layout
    private boolean twoColumns = false;

    // device metrics
    private DisplayMetrics metrics;

    // traffic map view
    private View mapView = null;

    // banner views by position
    private HashMap<Integer, View> smartAdMap = new HashMap<>();

    /**
     * textViewResourceId goes only to the ArrayAdapter constructor; getView never uses it, because
     * every branch inflates or builds its own view.
     */
    public FLTimelineAdapter(FLMainActivity iActivity, int textViewResourceId, List<Object> iItems, Fragment iFragment, boolean twoColumns) {
        super(iActivity, textViewResourceId, iItems);

        activity = iActivity;
        items = iItems;
        fragment = iFragment;
        mInflater = LayoutInflater.from(iActivity);
        this.twoColumns = twoColumns;

        // imageloader
        imageLoader = new ImageLoader(activity);

        // margin
        kMargin = getValueInDP(activity, 8);
    }

    /**
     * Returns one row per call. A news row reuses convertView only when its tag holds a news
     * holder; the top3, source, weather, sponsored and blank rows are created on every call, and
     * the traffic row is created once and kept.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // metrics
        metrics = activity.getMetrics();

        // convertview
        View v = convertView;

        // Items come from the stored list, not from getItem; the instanceof chain below decides
        // the row kind.
        final Object item = items.get(position);

        // Ad rows ignore convertView: a new banner layout is inflated unless smartAdMap already
        // holds a view for this exact position.
        if (item instanceof FLAd) {
            // ad
            if (smartAdMap.get(position) == null) {
                v = mInflater.inflate(R.layout.adapter_banner, null);

                FLBannerViewHolder holder = new FLBannerViewHolder();

                // banner top view
                holder.bannerTopView = v.findViewById(R.id.bannerTopView);
                // Only the top spacer of the banner is scaled; the shadow and content references
                // are kept in the holder as they are.
                FLUtils.scaleView(activity, holder.bannerTopView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // banner shadow view
                holder.bannerShadowView = v.findViewById(R.id.bannerShadowView);

                // banner content layout
                holder.bannerContentLayout = v.findViewById(R.id.bannerContentLayout);
            }
            else {
                // A stored banner is returned as it is, with no scaling or binding.
                v = smartAdMap.get(position);
            }
        }
        else if (item instanceof FLNews) {
            // news
            FLNewsViewHolder holder = null;
            // A recycled view is reused only if its tag is a news holder. Ad and widget views
            // carry no such tag, and plain rows carry a ViewHolder, so any of those forces a new
            // inflate.
            if ((convertView != null) && (convertView.getTag() instanceof FLNewsViewHolder)) {
                holder = (FLNewsViewHolder) convertView.getTag();
            }

            // Lookups and scaleView calls run only once per inflated view; a recycled news view
            // keeps the sizes it was scaled to the first time.
            if (holder == null) {
                v = mInflater.inflate(R.layout.adapter_news, null);

                holder = new FLNewsViewHolder();

                // news top view
                holder.newsTopView = v.findViewById(R.id.newsTopView);
                FLUtils.scaleView(activity, holder.newsTopView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // news resizable layout
                holder.newsResizableLayout = v.findViewById(R.id.newsResizableLayout);
                FLUtils.scaleView(activity, holder.newsResizableLayout, FLUtils.LayoutType.LinearLayout, twoColumns);

                // news shadow
                holder.newsShadowView = v.findViewById(R.id.newsShadowView);

                // keywords
                holder.newsKeywordsTextView = v.findViewById(R.id.newsKeywordsTextView);

                // background
                holder.newsBackgroundCellView = v.findViewById(R.id.newsBackgroundCellView);

                // top video layout
                holder.newsTopVideoLayout = v.findViewById(R.id.newsTopVideoLayout);

                // news top image
                holder.newsTopImageView = v.findViewById(R.id.newsTopImageView);

                // video live
                holder.newsTopClickableVideoView = v.findViewById(R.id.newsTopClickableVideoView);

                // video icon
                holder.newsVideoImageView = v.findViewById(R.id.newsVideoImageView);

                // image content
                holder.newsImageContentLayout = v.findViewById(R.id.newsImageContentLayout);
                FLUtils.scaleView(activity, holder.newsImageContentLayout, FLUtils.LayoutType.LinearLayout, twoColumns);

                // image
                holder.newsImageView = v.findViewById(R.id.newsImageView);
                FLUtils.scaleView(activity, holder.newsImageView, FLUtils.LayoutType.RelativeLayout, twoColumns);

                // video
                holder.newsVideoCellImageView = v.findViewById(R.id.newsVideoCellImageView);

                // text content
                holder.newsContentLayout = v.findViewById(R.id.newsContentLayout);

                // editor logo
                holder.newsEditorImageView = v.findViewById(R.id.newsEditorImageView);
                FLUtils.scaleView(activity, holder.newsEditorImageView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // editor name
                holder.newsEditorTextView = v.findViewById(R.id.newsEditorTextView);
                FLUtils.scaleView(activity, holder.newsEditorTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // text right layout
                holder.newsRightLayout = v.findViewById(R.id.newsRightLayout);
                FLUtils.scaleView(activity, holder.newsRightLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);

                // date
                holder.newsDateTextView = v.findViewById(R.id.newsDateTextView);
                FLUtils.scaleView(activity, holder.newsDateTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // title
                holder.newsTitleTextView = v.findViewById(R.id.newsTitleTextView);
                FLUtils.scaleView(activity, holder.newsTitleTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // signet
                holder.newsSignetImageView = v.findViewById(R.id.newsSignetImageView);

                // The tag is what lets the instanceof check above find this holder when the view
                // comes back for recycling.
                v.setTag(holder);
            }

            // News: layout setting
            final FLNews news = (FLNews) items.get(position);

            // tag
            holder.newsResizableLayout.setTag(news.getIdNews());

            // reset keyword on tap
            holder.newsKeywordsTextView.setOnClickListener(null);
            // Hidden on each bind, so a recycled view cannot keep the live-video tap zone from an
            // earlier RenlaLor item. Only the RenlaLor branch below shows it again.
            holder.newsTopClickableVideoView.setVisibility(View.GONE);

            // keywords
            if ((news.getKeyword() != null) && (news.getKeyword().length() > 0)) {
                holder.newsKeywordsTextView.setVisibility(View.VISIBLE);
                holder.newsKeywordsTextView.setText(news.getKeyword());
                // Color.rgb takes three components, each in 0 to 255, and builds an opaque color.
                holder.newsKeywordsTextView.setBackgroundColor(Color.rgb(news.getRed(), news.getGreen(), news.getBlue()));

                // keyword action
                holder.newsKeywordsTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.keywordAction(news);
                    }
                });
            }
            else {
                holder.newsKeywordsTextView.setVisibility(View.GONE);
            }

            // editor logo
            if (news.getEditor().getLogo().length() > 0) {
                holder.newsEditorImageView.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(news.getEditor().getLogo(), holder.newsEditorImageView, R.color.mid_gray);
            }
            else {
                holder.newsEditorImageView.setImageResource(R.drawable.editor_placeholder);
            }

            // The read state sets the base colors of the title and editor name; the premium rule
            // and the selection highlight below may replace them.
            if (news.isRead()) {
                // color title & editor text
                holder.newsEditorTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));
                holder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));
            }
            else {
                holder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                holder.newsEditorTextView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
            }

            // editor name
            holder.newsEditorTextView.setText(news.getEditor().getName());

            // time ago
            holder.newsDateTextView.setText(FLDateUtils.getTimeAgoString(activity, news.getDate()));

            // title
            holder.newsTitleTextView.setText(news.getTitle());

            // cell height
            int cellHeight = getValueInDP(activity, screenRatio(activity, 74, twoColumns));

            // default
            holder.newsDateTextView.setVisibility(View.VISIBLE);
            holder.newsSignetImageView.setVisibility(View.GONE);

            // Large-card layout, used only inside FLTimelineFragment, for RenlaLor items, "à la
            // une" items, or premium items that have an image. getImage() must be non-null here
            // and below, because only its length is checked.
            if (((news.getType() == FLNewsType.FLNewsTypeRenlaLor) || news.isaLaUne() || (news.isPremium() && (news.getImage().length() > 0))) && (fragment instanceof FLTimelineFragment)) {
                // background
                holder.newsBackgroundCellView.setBackgroundResource(android.R.color.white);

                // News A la une/Live Video
                holder.newsTopImageView.setVisibility(View.VISIBLE);
                // The large card shows only the full-width top image, so the small side image
                // block is hidden.
                holder.newsImageContentLayout.setVisibility(View.GONE);

                // image
                holder.newsTopVideoLayout.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(news.getImage(), holder.newsTopImageView, R.drawable.placeholder);

                // scale image
                int image_width = metrics.widthPixels;
                if (twoColumns) {
                    image_width = getValueInDP(activity, 320);
                }
                // Taking the smaller of width and height keeps the card from growing in landscape,
                // where the height is the shorter side.
                int minimum = Math.min(image_width, metrics.heightPixels);

                // Keeps a 155:320 ratio against the 320 reference, multiplying first so that
                // integer division loses less. For example, if getValueInDP(320) is 640 and
                // minimum is 1080, then 1080 * 155 / 640 = 261.
                int scaledHeight = (minimum * 155) / getValueInDP(activity, 320);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.newsTopVideoLayout.getLayoutParams();
                // The scaled value is passed through getValueInDP again before it becomes the
                // layout height; the image below gets the same height.
                params.height = getValueInDP(activity, scaledHeight);
                // force layout
                holder.newsTopVideoLayout.requestLayout();

                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.newsTopImageView.getLayoutParams();
                imageParams.height = getValueInDP(activity, scaledHeight);
                // force layout
                holder.newsTopImageView.requestLayout();

                // Card height is the image part plus the 74-based text part, added before one
                // getValueInDP conversion, so the outer cell fits both.
                cellHeight = getValueInDP(activity, scaledHeight + screenRatio(activity, 74, twoColumns));

                // video
                holder.newsVideoImageView.setVisibility(news.getType() == FLNewsType.FLNewsTypeText ? View.GONE : View.VISIBLE);

                // Only RenlaLor items show the clickable zone over the image; a tap goes to the
                // activity's podcastAction with this item.
                if (news.getType() == FLNewsType.FLNewsTypeRenlaLor) {
                    holder.newsTopClickableVideoView.setVisibility(View.VISIBLE);
                    holder.newsTopClickableVideoView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.podcastAction(news);
                        }
                    });
                }

                // premium
                if (news.isPremium() && !news.isRead()) {
                    holder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.app));
                }

                // alaune
                if (news.isaLaUne()) {
                    holder.newsSignetImageView.setVisibility(View.VISIBLE);
                    holder.newsDateTextView.setVisibility(View.GONE);
                }
            }
            else {
                // Compact layout: the top image area is hidden, and a side image is shown only
                // when the item has an image.
                holder.newsTopImageView.setVisibility(View.GONE);
                holder.newsTopVideoLayout.setVisibility(View.GONE);

                // image
                if (news.getImage().length() > 0) {
                    holder.newsImageContentLayout.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(news.getImage(), holder.newsImageView, R.drawable.placeholder);

                    // video cell
                    holder.newsVideoCellImageView.setVisibility(news.getType() == FLNewsType.FLNewsTypeText ? View.GONE : View.VISIBLE);
                }
                else {
                    holder.newsImageContentLayout.setVisibility(View.GONE);
                }

                holder.newsBackgroundCellView.setBackgroundResource(android.R.color.white);
            }

            // resizable layout
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.newsResizableLayout.getLayoutParams();
            params.height = cellHeight;
            // force layout
            holder.newsResizableLayout.requestLayout();

            // default
            holder.newsBackgroundCellView.setBackgroundColor(Color.WHITE);
            // The date color is reset on each bind because a selected row turns it white.
            holder.newsDateTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));

            // A row is highlighted only in two-column mode inside the timeline fragment.
            if (twoColumns && (fragment instanceof FLTimelineFragment)) {
                // get current selected
                FLTimelineFragment frag = null;
                if (fragment instanceof FLTimelineFragment) {
                    frag = (FLTimelineFragment) fragment;
                }

                // A row is selected when its news id equals the fragment's current selection; it
                // then gets a gray background with white editor, date and title text.
                if ((frag != null) && (news.getIdNews() == frag.getCurrentSelected())) {
                    // background
                    holder.newsBackgroundCellView.setBackgroundColor(activity.getResources().getColor(R.color.mid_gray));

                    // color white
                    holder.newsEditorTextView.setTextColor(Color.WHITE);
                    holder.newsDateTextView.setTextColor(Color.WHITE);
                    holder.newsTitleTextView.setTextColor(Color.WHITE);
                }
            }
        }
        else if (item instanceof FLWidget) {
            // Widget rows ignore convertView; each matched type returns its own view from inside
            // its branch.
            FLWidget widget = (FLWidget) items.get(position);

            // Top3 widget: three rows built in code from the top3 list held in the local database.
            if (widget.getType() == FLWidgetType.FLWidgetTypeTop3) {
                // top3
                v = mInflater.inflate(R.layout.widget_top3, null);

                // get array
                final ArrayList<FLTop3> top3Array = FLArticleDAO.top3(activity);
                // Anything but exactly three entries, null included, returns the inflated layout
                // with no scaling and no rows.
                if ((top3Array == null) || (top3Array.size() != 3)) {
                    return v;
                }

                int i;

                FLTop3ViewHolder widgetHolder = new FLTop3ViewHolder();

                // widget top
                widgetHolder.widgetTopTop3View = v.findViewById(R.id.widgetTopTop3View);
                FLUtils.scaleView(activity, widgetHolder.widgetTopTop3View, FLUtils.LayoutType.LinearLayout, twoColumns);

                // widget top3
                widgetHolder.widgetTop3Layout = v.findViewById(R.id.widgetTop3Layout);
                FLUtils.scaleView(activity, widgetHolder.widgetTop3Layout, FLUtils.LayoutType.LinearLayout, twoColumns);

                // widget shadow
                widgetHolder.widgetTop3ShadowView = v.findViewById(R.id.widgetTop3ShadowView);

                // parent layout
                widgetHolder.widgetTop3ParentLayout = v.findViewById(R.id.widgetTop3ParentLayout);

                // content layout
                widgetHolder.widgetTop3ContentLayout = v.findViewById(R.id.widgetTop3ContentLayout);

                // reset
                widgetHolder.widgetTop3ContentLayout.removeAllViews();

                // cell height
                int cellHeight = getValueInDP(activity, screenRatio(activity, 44, twoColumns));

                // top3
                for (i = 1; i <= 3; i++) {
                    final int j = i - 1;
                    final FLTop3 top3 = top3Array.get(j);

                    // parentlayout
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);

                    RelativeLayout.LayoutParams lpNumber = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lpNumber.setMargins(kMargin, 0, 0, 0);

                    // Divider height is 1 passed through screenRatio and getValueInDP, with a
                    // kMargin inset at each end.
                    LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getValueInDP(activity, screenRatio(activity, 1, twoColumns)));

                    lpLine.setMargins(kMargin, 0, kMargin, 0);

                    RelativeLayout.LayoutParams lpDescription = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The title is inset on both sides by two margins plus 10 dp, leaving room for
                    // the rank number on the left and the arrow on the right. For example, with
                    // kMargin at 16 and getValueInDP(10) at 20, each side gets 52.
                    lpDescription.setMargins(kMargin * 2 + getValueInDP(activity, 10), 0, kMargin * 2 + getValueInDP(activity, 10), 0);

                    RelativeLayout.LayoutParams lpAccessory = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpAccessory.setMargins(0, 0, kMargin, 0);
                    // The arrow is pinned to the right edge and centered vertically.
                    lpAccessory.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lpAccessory.addRule(RelativeLayout.CENTER_VERTICAL);

                    RelativeLayout rowLayout = new RelativeLayout(activity);
                    rowLayout.setLayoutParams(lp);

                    // left number
                    TextView l = new TextView(activity);
                    l.setTextColor(Color.WHITE);
                    l.setText(String.valueOf(i));
                    l.setGravity(Gravity.CENTER_VERTICAL);
                    l.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenRatio(activity, 12, twoColumns));
                    l.setTypeface(Typeface.DEFAULT_BOLD);
                    l.setLayoutParams(lpNumber);

                    // add subview
                    rowLayout.addView(l);

                    // center title
                    TextView t = new TextView(activity);
                    // Read entries show their title in mid gray, unread ones in white.
                    t.setTextColor(top3.isRead() ? activity.getResources().getColor(R.color.mid_gray) : activity.getResources().getColor(android.R.color.white));
                    t.setText(top3.getTitle());
                    // Long titles stop at two lines and end in an ellipsis.
                    t.setMaxLines(2);
                    t.setEllipsize(TextUtils.TruncateAt.END);
                    t.setGravity(Gravity.CENTER_VERTICAL);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenRatio(activity, 12, twoColumns));
                    t.setTypeface(Typeface.DEFAULT_BOLD);
                    t.setLayoutParams(lpDescription);

                    // add subview
                    rowLayout.addView(t);

                    // right accessory
                    ImageView img = new ImageView(activity);
                    img.setBackgroundResource(R.drawable.accessory);
                    img.setLayoutParams(lpAccessory);
                    rowLayout.addView(img);

                    // add row to the layout
                    widgetHolder.widgetTop3ContentLayout.addView(rowLayout);

                    // line
                    if (i < 3) {
                        View line = new View(activity);
                        line.setBackgroundResource(android.R.color.white);
                        line.setLayoutParams(lpLine);
                        widgetHolder.widgetTop3ContentLayout.addView(line);
                    }

                    // tag
                    rowLayout.setTag(j);

                    // tap action
                    rowLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selected equals the j stored as the tag for this row.
                            int selected = (Integer) v.getTag();

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );

                            // set read
                            if (!top3Array.get(selected).isRead()) {
                                top3Array.get(selected).setRead(true);

                                // db
                                FLArticleDAO.readNewsWithId(activity, top3Array.get(selected).getIdNews());

                                // reload data
                                if (fragment instanceof FLTimelineFragment) {
                                    ((FLTimelineFragment)fragment).getAdapter().notifyDataSetChanged();
                                }
                            }

                            // simulate select article in the timeline
                            FLArticleView articleView = null;
                            // The article view is built for the timeline fragment with the Top3
                            // source value, which tells the article view where it was opened from.
                            if (fragment instanceof FLTimelineFragment) {
                                articleView = new FLArticleView(activity, top3Array.get(selected).getIdNews(), (FLTimelineFragment)fragment, FLArticleViewSourceTop3);
                            }
                            articleView.setLayoutParams(params);

                            // show article
                            activity.showPopupVertically(true, articleView);
                        }
                    });
                }

                // Returns here, so the final return at the end of getView is not reached for top3
                // rows.
                return v;
            }
            else if (widget.getType() == FLWidgetType.FLWidgetTypeTrafic) {
                // traffic
                View view = new View(activity);

                // The traffic view is kept by this adapter, so the map and its setup are built only
                // once for the screen.
                if (mapView != null) {
                    v = mapView;
                }
                else {
                    // Inflation, tracking and the permission step all run inside this try. On any
                    // exception, view stays the blank View and mapView stays null, so the next
                    // bind tries again.
                    try {
                        // view
                        view = mInflater.inflate(R.layout.widget_traffic, null);

                        // tracking
                        FLTracking.trackView(activity, "trafic");

                        // From Android 6.0 (API 23) location is a runtime permission: without it
                        // the activity requests it with its own request code, and with it geoloc
                        // runs at once. On older versions geoloc runs straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                                activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, activity.requestCodePermissionLocation);
                            }
                            else {
                                geoloc();
                            }
                        }
                        else
                        {
                            geoloc();
                        }

                        // kept value
                        mapView = view;
                    }
                    catch (Exception e) {
                        // keep the current view
                    }

                    // default
                    v = view;
                }

                // A new holder is filled on every call, kept view included, so heights and the tap
                // listener are set again on each bind.
                FLTrafficViewHolder holder = new FLTrafficViewHolder();

                // widget top
                int topHeight = getValueInDP(activity, 6);
                holder.widgetTrafficTopView = v.findViewById(R.id.widgetTrafficTopView);
                // When the blank fallback View is returned, it has no children, so this lookup
                // gives null and the whole sizing block is skipped.
                if (holder.widgetTrafficTopView != null)
                {
                    holder.widgetTrafficTopView.getLayoutParams().height = screenRatio(activity, topHeight, twoColumns);

                    // content height
                    int contentHeight = getValueInDP(activity, 165);
                    holder.widgetTrafficContentLayout = v.findViewById(R.id.widgetTrafficContentLayout);
                    // The content area gets 165 dp, converted and then scaled by screenRatio like
                    // the top spacer.
                    holder.widgetTrafficContentLayout.getLayoutParams().height = screenRatio(activity, contentHeight, twoColumns);

                    // shadow
                    holder.widgetTrafficShadowView = v.findViewById(R.id.widgetTrafficShadowView);

                    // map parent
                    holder.widgetTrafficMapParent = v.findViewById(R.id.widgetTrafficMapParent);

                    // clickable view
                    holder.widgetTrafficClickableView = v.findViewById(R.id.widgetTrafficClickableView);

                    // tap action
                    holder.widgetTrafficClickableView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // map
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );

                            // Outside a timeline fragment the tap does nothing.
                            if (fragment instanceof FLTimelineFragment) {
                                FLMapView fullMapView = new FLMapView(activity, (FLTimelineFragment)fragment);

                                fullMapView.setLayoutParams(params);

                                // show trafic full screen
                                activity.showPopupVertically(true, fullMapView);
                            }
                        }
                    });
                }

                return v;
            }
            else if (widget.getType() == FLWidgetType.FLWidgetTypeSource) {
                // source
                v = mInflater.inflate(R.layout.widget_source, null);

                FLSourceViewHolder widgetHolder = new FLSourceViewHolder();

                // widget top
                widgetHolder.sourceTopView = v.findViewById(R.id.sourceTopView);
                FLUtils.scaleView(activity, widgetHolder.sourceTopView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // parent layout
                widgetHolder.widgetSourceParentLayout = v.findViewById(R.id.widgetSourceParentLayout);
                FLUtils.scaleView(activity, widgetHolder.widgetSourceParentLayout, FLUtils.LayoutType.LinearLayout, twoColumns);

                // shadow
                widgetHolder.widgetSourceShadow = v.findViewById(R.id.widgetSourceShadow);

                // layout
                widgetHolder.widgetSourceContentLayout = v.findViewById(R.id.widgetSourceContentLayout);

                // Text view
                widgetHolder.widgetSourceTextView = v.findViewById(R.id.widgetSourceTextView);
                FLUtils.scaleView(activity, widgetHolder.widgetSourceTextView, FLUtils.LayoutType.RelativeLayout, twoColumns);

                return v;
            }
            else if (widget.getType() == FLWidgetType.FLWidgetTypeWeather) {
                // weather
                v = mInflater.inflate(R.layout.widget_meteo, null);

                // weather
                FLWeather weather = FLWeatherDAO.weather(activity);

                FLWeatherViewHolder widgetHolder = new FLWeatherViewHolder();

                // widget top
                widgetHolder.widgetMeteoTopView = v.findViewById(R.id.widgetMeteoTopView);
                FLUtils.scaleView(activity, widgetHolder.widgetMeteoTopView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // shadow
                widgetHolder.widgetMeteoShadow = v.findViewById(R.id.widgetMeteoShadow);

                // content layout
                widgetHolder.widgetMeteoContentLayout = v.findViewById(R.id.widgetMeteoContentLayout);
                // The content background comes from the stored weather's red, green and blue
                // components.
                widgetHolder.widgetMeteoContentLayout.setBackgroundColor(Color.rgb(weather.getRed(), weather.getGreen(), weather.getBlue()));

                // video
                widgetHolder.widgetMeteoView = v.findViewById(R.id.widgetMeteoView);
                // The meteo view draws the weather itself and takes the column mode for its own
                // sizing.
                widgetHolder.widgetMeteoView.loadWeather(weather, twoColumns);

                return v;
            }
            else if ((widget.getType() == FLWidgetType.FLWidgetTypeLigatus1) || (widget.getType() == FLWidgetType.FLWidgetTypeLigatus2) || (widget.getType() == FLWidgetType.FLWidgetTypeLigatus3) || (widget.getType() == FLWidgetType.FLWidgetTypeLigatus4) || (widget.getType() == FLWidgetType.FLWidgetTypeLigatus5)) {
                // blank view
                return new View(activity);
            }
            else if ((widget.getType() == FLWidgetType.FLWidgetTypeSponsorisePriorite1) || (widget.getType() == FLWidgetType.FLWidgetTypeSponsorisePriorite2) || (widget.getType() == FLWidgetType.FLWidgetTypeSponsorisePriorite3)) {
                // sponsorise
                v = mInflater.inflate(R.layout.widget_sponsorise, null);

                // current category
                FLTimelineFragment frag = null;
                if (fragment instanceof FLTimelineFragment) {
                    frag = (FLTimelineFragment) fragment;
                }

                // Without a timeline fragment, or with no current category, the layout is returned
                // unbound and unscaled.
                if (frag == null) {
                    return v;
                }

                FLCategory currentCategory = frag.getCurrentCategory();
                if (currentCategory == null) {
                    return v;
                }

                // priority
                int priority = widget.getType().ordinal() + 1 - FLWidgetType.FLWidgetTypeSponsorisePriorite1.ordinal();

                // current category
                int currentCategoryId = currentCategory.getIdCategory();

                // random sponsorise
                final FLSponsorise sponsorise = FLArticleDAO.randomSponsoriseWithIdCategory(activity, currentCategoryId, priority);

                FLSponsoriseViewHolder widgetHolder = new FLSponsoriseViewHolder();

                // title
                widgetHolder.sponsoriseTitleTextView = v.findViewById(R.id.sponsoriseTitleTextView);

                // sponsorise image
                widgetHolder.sponsoriseImageView = v.findViewById(R.id.sponsoriseImageView);
                FLUtils.scaleView(activity, widgetHolder.sponsoriseImageView, FLUtils.LayoutType.LinearLayout, twoColumns);

                // background
                widgetHolder.sponsoriseBackgroundCellView = v.findViewById(R.id.sponsoriseBackgroundCellView);

                // resizable layout
                widgetHolder.sponsoriseResizableLayout = v.findViewById(R.id.sponsoriseResizableLayout);

                // With no entry, the title comes from the sponsorise_title string resource.
                widgetHolder.sponsoriseTitleTextView.setText(sponsorise != null ? sponsorise.getTitle() : activity.getResources().getString(R.string.sponsorise_title));

                // cell height
                int cellHeight = getValueInDP(activity, screenRatio(activity, 67, twoColumns));

                // A missing entry, or a null or empty image, shows the sponsored placeholder
                // image.
                if ((sponsorise != null) && (sponsorise.getImage() != null) && (sponsorise.getImage().length() > 0)) {
                    imageLoader.DisplayImage(sponsorise.getImage(), widgetHolder.sponsoriseImageView, R.color.light_gray);
                }
                else {
                    widgetHolder.sponsoriseImageView.setImageResource(R.drawable.sponsorise_placeholder);
                }

                widgetHolder.sponsoriseBackgroundCellView.setBackgroundResource(R.color.light_gray);

                // resizable layout
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) widgetHolder.sponsoriseResizableLayout.getLayoutParams();
                // Sponsored cells use 67 through screenRatio and getValueInDP, set on the
                // resizable layout like the news cell.
                params.height = cellHeight;
                // force layout
                widgetHolder.sponsoriseResizableLayout.requestLayout();

                // tap action
                widgetHolder.sponsoriseResizableLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry's link opens when it is non-empty; otherwise the generic
                        // sponsorise_link resource opens.
                        if ((sponsorise != null) && (sponsorise.getLink() != null) && (sponsorise.getLink().length() > 0)) {
                            // load url if exist
                            FLUtils.webAction(activity, sponsorise.getLink());
                        }
                        else {
                            // load generic url
                            FLUtils.webAction(activity, activity.getResources().getString(R.string.sponsorise_link));
                        }
                    }
                });

                return v;
            }
        }
        else {
            // other items
            ViewHolder holder = null;

            if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder == null) {
                v = mInflater.inflate(R.layout.adapter_trafic, null);

                holder = new ViewHolder();

                v.setTag(holder);
            }
        }

        // Reached by the ad, news and other-item branches; each matched widget type has already
        // returned from its own branch.
        return v;
    }

    // geoloc
    public void geoloc() {
        // This local variable hides the fragment field; inside geoloc, fragment means the map
        // fragment.
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.widgetTrafficMap);

        if (fragment != null) {
            // getMapAsync calls onMapReady on the main thread once the GoogleMap is ready.
            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // setMyLocationEnabled throws a SecurityException without the location
                    // permission, so the blue-dot layer is turned on only when
                    // ACCESS_FINE_LOCATION is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    // Normal map tiles with the traffic layer and compass on, and the zoom and
                    // my-location buttons hidden.
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.setTrafficEnabled(true);

                    // The zoom, latitude and longitude come from string resources parsed as
                    // floats; any resource that is not a number throws NumberFormatException
                    // inside this callback.
                    String scaleText = activity.getResources().getString(R.string.map_location_zoom);
                    String latText = activity.getResources().getString(R.string.map_location_lat);
                    String lonText = activity.getResources().getString(R.string.map_location_lon);

                    float scale = Float.parseFloat(scaleText);
                    float lat = Float.parseFloat(latText);
                    float lon = Float.parseFloat(lonText);

                    // move map
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), scale));
                }
            });
        }
    }

    /**
     * Has no fields; it only marks the tag of plain rows so the other-item branch can spot a
     * reusable convertView.
     */
    static class ViewHolder {
    }
}
