package galrolor.renlalor.renlalor.views;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * A weather page listing forecasts (label, picto, "21°") in a horizontal scroll; the subclass
 * gives the forecasts and their label. The list takes horizontal drags from the pager, so pushing
 * it past one of its ends moves the pager itself.
 */
public abstract class FLMeteoForecastView extends FLMeteoPageView {

    /**
     * This is the pager that the list moves past its ends, and whose auto scroll it pauses and
     * resumes.
     */
    private final FLMeteoVideoView meteoView;

    private ImageLoader imageLoader;
    private HorizontalScrollView scrollView;
    private LinearLayout contentLayout;

    /**
     * forecasts() and label() are called from here, before the subclass constructor body runs.
     * They may use only what this class has already set, such as weather.
     */
    protected FLMeteoForecastView(FLMainActivity activity, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        super(activity, weather, twoColumns);

        this.meteoView = meteoView;

        construct();
        loadDatas();
    }

    protected abstract List<FLForecast> forecasts();

    protected abstract String label(FLForecast forecast);

    private void construct() {
        imageLoader = new ImageLoader(activity);

        scrollView = new HorizontalScrollView(activity);
        scrollView.setHorizontalScrollBarEnabled(false);
        // A short list is stretched to the page width so its cells end up centred.
        scrollView.setFillViewport(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(scrollView, layoutParams);

        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER);
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        scrollView.setOnTouchListener(new OnTouchListener() {

            // This state belongs to this page's listener and lasts for one gesture, from DOWN to
            // UP.
            private boolean autoScroll = false;
            private float edgeX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The auto scroll is paused while the finger is on the list, and resumed
                        // on release only if it was running before.
                        autoScroll = !meteoView.isInteractionUser();
                        meteoView.setInteractionUser(true);
                        // Cleared here and set once the pager has been moved, so one gesture
                        // moves it at most one page.
                        meteoView.setFromHorizontalScroll(false);
                        // Screen coordinates, which stay the same when the page itself moves under
                        // the finger.
                        edgeX = event.getRawX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX();
                        // A list narrower than the page is at both ends at once, so a drag either
                        // way can move the pager.
                        boolean atStart = !v.canScrollHorizontally(-1);
                        boolean atEnd = !v.canScrollHorizontally(1);

                        // edgeX follows the finger until the list is blocked at an end; the drag
                        // beyond that point is what moves the pager.
                        if (!atStart && !atEnd) {
                            edgeX = x;
                        }
                        else if (!meteoView.isFromHorizontalScroll()) {
                            // The drag must pass 40 dp beyond the point where the list stopped.
                            int threshold = FLUtils.getValueInDP(activity, 40);
                            // At the start, a drag to the right opens the previous page. At the
                            // end, a drag to the left opens the next one. When the list is at both
                            // ends, the start check is tried first.
                            if (atStart && x - edgeX > threshold) {
                                meteoView.setFromHorizontalScroll(true);
                                meteoView.scrollBefore();
                            }
                            else if (atEnd && edgeX - x > threshold) {
                                meteoView.setFromHorizontalScroll(true);
                                meteoView.scrollAfter();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    // CANCEL is handled like UP, so the auto scroll is not left paused when a
                    // parent takes over the gesture.
                    case MotionEvent.ACTION_CANCEL:
                        // A page change counts as a user swipe, which keeps the auto scroll off.
                        if (autoScroll && !meteoView.isFromHorizontalScroll()) {
                            meteoView.resetAutoScroll();
                        }
                        break;
                }

                // The scroll view still handles the event itself.
                return false;
            }
        });
    }

    private void loadDatas() {
        for (FLForecast forecast : forecasts()) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Every cell has a fixed width of 60 dp, so the list is wider than the page only when
            // it has many forecasts.
            contentLayout.addView(cell, new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 60), LinearLayout.LayoutParams.WRAP_CONTENT));
            FLUtils.scaleView(activity, cell, FLUtils.LayoutType.LinearLayout, twoColumns);

            addTextView(cell, label(forecast), 13, true);

            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int imageSize = FLUtils.getValueInDP(activity, 32);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParams.topMargin = FLUtils.getValueInDP(activity, 4);
            imageParams.bottomMargin = FLUtils.getValueInDP(activity, 4);
            cell.addView(imageView, imageParams);
            FLUtils.scaleView(activity, imageView, FLUtils.LayoutType.LinearLayout, twoColumns);
            imageLoader.DisplayImage(forecast.getImage(), imageView, 0);

            addTextView(cell, forecast.getTemperature() + "°", 16, true);

            // The humidity line appears only on forecasts that ask for it, so cells can differ in
            // height.
            if (forecast.isShowHumidity()) {
                addTextView(cell, forecast.getHumidity() + "%", 12, true);
            }
        }
    }

    public void resetScroll() {
        // Jumps back to the first cell with no animation.
        scrollView.scrollTo(0, 0);
    }
}
