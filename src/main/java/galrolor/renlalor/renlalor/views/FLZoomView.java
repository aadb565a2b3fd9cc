/*
 * Full-screen viewer for one FLNews picture, with a navigation bar reduced to the logo and a close
 * button. construct inflates the layout and immediately starts DownloadBitmap, so news must
 * already be set at that point. Only the FLNews constructor sets it first; the other two
 * constructors load no picture. DownloadBitmap fetches the bitmap through
 * ImageLoader.getBitmapForZoom in doInBackground and hands it to the FLTouchImageView in
 * onPostExecute. initNavbar runs after construct and sets up the bar.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLTouchImageView;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLZoomView extends RelativeLayout {

    private FLMainActivity activity;
    private FLTouchImageView zoomImageView;
    private FLNews news;
    private Bitmap zoomBitmap;

    public FLZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.activity = (FLMainActivity) context;

        construct();

        initNavbar();
    }

    public FLZoomView(Context context) {
        super(context);

        this.activity = (FLMainActivity) context;

        construct();

        initNavbar();
    }

    public FLZoomView(Context context, FLNews news) {
        super(context);

        this.activity = (FLMainActivity) context;
        // Assigned before construct because construct starts the download that reads news.
        this.news = news;

        construct();

        initNavbar();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.view_zoom, this, true);

        zoomImageView = (FLTouchImageView)findViewById(R.id.zoomImageView);

        new DownloadBitmap().startTask();
    }

    private void initNavbar() {

        RelativeLayout navBackButton = (RelativeLayout)findViewById(R.id.navBackButton);
        RelativeLayout navCloseButton = (RelativeLayout)findViewById(R.id.navCloseButton);

        ImageView navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView)findViewById(R.id.navBarReporter);

        LinearLayout navRightButtonsLayout = (LinearLayout)findViewById(R.id.navRightButtonsLayout);

        TextView navRightTitleTextView = (TextView)findViewById(R.id.navRightTitleTextView);

        RelativeLayout navShareButton = (RelativeLayout)findViewById(R.id.navShareButton);

        // Only the logo and the close button stay visible. Back, reporter, the right-side buttons,
        // the title and share are hidden.
        navBackButton.setVisibility(View.GONE);
        navBarLogo.setVisibility(View.VISIBLE);
        navBarReporter.setVisibility(View.GONE);

        navRightButtonsLayout.setVisibility(View.GONE);

        navRightTitleTextView.setVisibility(View.GONE);

        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navCloseButton.setVisibility(View.VISIBLE);

        navShareButton.setVisibility(View.GONE);

        navShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FLUtils.shareNews(activity, news);
            }
        });

        // Closing hands this view to the activity's showPopupVertically with false.
        navCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showPopupVertically(false, FLZoomView.this);
            }
        });

        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams)navBarLogo.getLayoutParams();
        // Centers the logo within the navigation bar.
        logoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    }

    class DownloadBitmap extends FLAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                final ImageLoader loader = new ImageLoader(activity);

                // The fetch is skipped when there is no news or its image URL is null or empty,
                // which leaves zoomBitmap null. Any exception from the loader is caught and
                // likewise leaves zoomBitmap as it was.
                if(news != null && news.getImage() != null && news.getImage().length() > 0) {
                    zoomBitmap = loader.getBitmapForZoom(news.getImage());
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after the fetch. The image view is stretched to match its parent and given the
            // bitmap, which may be null, and setMaxZoom receives 4.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            zoomImageView.setLayoutParams(params);
            zoomImageView.setImageBitmap(zoomBitmap);

            zoomImageView.setMaxZoom(4);
        }
    }
}
