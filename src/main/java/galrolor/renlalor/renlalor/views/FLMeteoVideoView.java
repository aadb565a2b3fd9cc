/*
 * Shows a weather card: a looping background video chosen from the weather's animation name, a
 * five-page pager on top and a row of dots marking the current page. loadWeather wires everything
 * together. It starts the video now or after the activity reports that its own video ended, fills
 * the pager adapter, builds the dots and starts a chain of MeteoTask runs that advance the pager
 * one page every 2.5 seconds. The page listener, the tasks and the scroll methods share the flags
 * fromAutoScroll and interactionUser, which decide whether a page change came from the chain or
 * from the user. A user change stops the chain until resetAutoScroll restarts it, and detaching
 * and reattaching stop and restart it too.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLMeteoViewPagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.custom.FLTextureVideoView;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoVideoView extends FrameLayout {

    private FLMainActivity activity;

    private FLCustomViewPager meteoViewPager;
    private LinearLayout meteoViewPagerPageControl;
    private FLTextureVideoView meteoTextureVideo;

    /**
     * Page ids 0 to 4 are given to the adapter; the list size also sets how many dots
     * constructPageControl builds.
     */
    private ArrayList<Integer> views;

    private FLWeather weather;
    private static final String TAG = "galrolor.renlalor.renlalor.views.FLMeteoVideoView";
    private boolean twoColumns = false;
    /**
     * Set just before each automatic page change, so that onPageSelected can tell it apart from a
     * user swipe and clear it again.
     */
    private boolean fromAutoScroll = false;
    /**
     * Once true, a finishing MeteoTask neither advances nor chains, and onAttachedToWindow does
     * not restart the chain; resetAutoScroll clears it.
     */
    private boolean interactionUser = false;
    /**
     * Set on every page selection and cleared only through setFromHorizontalScroll.
     */
    private boolean fromHorizontalScroll = false;
    /**
     * Last selected pager position, not reduced modulo 5; scrollBefore, scrollAfter and MeteoTask
     * all step from it.
     */
    private int currentIndex = 0;

    public FLMeteoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (FLMainActivity) context;

        construct();
    }

    private void construct() {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_meteo_video, this, true);

        meteoViewPager = (FLCustomViewPager) findViewById(R.id.meteoViewPager);
        meteoViewPagerPageControl = (LinearLayout) findViewById(R.id.meteoViewPagerPageControl);
        meteoTextureVideo = (FLTextureVideoView) findViewById(R.id.meteoTextureVideo);
    }

    public void loadWeather(FLWeather weather, boolean twoColumns) {
        this.twoColumns = twoColumns;
        this.weather = weather;

        // A null weather only clears the stored one; the pager, the dots and any task from an
        // earlier call stay as they were.
        if(weather!=null) {

            // When the activity does not allow the meteo view to start yet, the video start is
            // deferred. The registered listener's videoEnd runs a VideoTask, which waits 300 ms
            // before calling startVideo.
            if(activity.isCanStartMeteo()) {
                startVideo();
            }
            else {
                activity.setMainListener(new FLMainActivity.FLMainListener() {
                    @Override
                    public void videoEnd() {
                        new VideoTask().startTask();
                    }
                });
            }

            views =  new ArrayList<Integer>();
            views.add(0);
            views.add(1);
            views.add(2);
            views.add(3);
            views.add(4);

            // The adapter gets this view and the pager itself, and the pager is assigned to it
            // before setAdapter.
            FLMeteoViewPagerAdapter adapter = new FLMeteoViewPagerAdapter(activity, views, weather, this, twoColumns);
            adapter.viewPager = meteoViewPager;
            meteoViewPager.setAdapter(adapter);

            meteoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageScrollStateChanged(int state) {

                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                public void onPageSelected(int position) {
                    fromHorizontalScroll = true;
                    // Automatic changes consume the flag here. Any other selection, including
                    // those from scrollBefore and scrollAfter, which clear the flag first, counts
                    // as the user's: it cancels the pending task and sets interactionUser.
                    if(fromAutoScroll) {
                        fromAutoScroll = false;
                    }
                    else {
                        if (meteoTask != null) {
                            meteoTask.cancel(true);
                            meteoTask = null;
                        }
                        interactionUser = true;
                    }

                    loadAtState(position);
                }
            });

            FLTracking.trackView(activity, "meteo");

            constructPageControl();

            // constructPageControl must run first, since loadAtState only recolours dots that
            // already exist; position 0 lights the first dot.
            loadAtState(0);

            // Any chain left from an earlier loadWeather call is cancelled, so the new task
            // becomes the only one referenced by meteoTask.
            if(meteoTask != null) {
                meteoTask.cancel(true);
            }
            meteoTask = new MeteoTask();
            meteoTask.startTask();
        }
    }

    private void startVideo() {
        activity.setCurrentMeteoView(this);

        int animationId = 0;
        // contentEquals compares the whole text, so matching is exact and case-sensitive; a name
        // outside these eight leaves animationId at 0.
        if(weather.getAnimation().contentEquals("cloudy")) {
            animationId = R.raw.cloudy;
        }
        else if(weather.getAnimation().contentEquals("night")) {
            animationId = R.raw.night;
        }
        else if(weather.getAnimation().contentEquals("nt_cloudy")) {
            animationId = R.raw.nt_cloudy;
        }
        else if(weather.getAnimation().contentEquals("partlysunny")) {
            animationId = R.raw.partlysunny;
        }
        else if(weather.getAnimation().contentEquals("rain")) {
            animationId = R.raw.rain;
        }
        else if(weather.getAnimation().contentEquals("snow")) {
            animationId = R.raw.snow;
        }
        else if(weather.getAnimation().contentEquals("sunny")) {
            animationId = R.raw.sunny;
        }
        else if(weather.getAnimation().contentEquals("tstorms")) {
            animationId = R.raw.tstorms;
        }
        Uri uri =  Uri.parse("android.resource://"
                + activity.getPackageName() + "/" + animationId);

        // Any clip playing from an earlier call is stopped before the new source is set; the new
        // clip then loops with centre-crop scaling.
        meteoTextureVideo.stop();
        meteoTextureVideo.setScaleType(FLTextureVideoView.ScaleType.CENTER_CROP);
        meteoTextureVideo.setDataSource(activity, uri);
        meteoTextureVideo.setLooping(true);
        meteoTextureVideo.play();
    }

    private void constructPageControl() {
        // Old dots are removed first, so repeated loadWeather calls rebuild the row instead of
        // adding to it.
        meteoViewPagerPageControl.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each dot gets its own copy of the params, so each keeps the margin set for it.
        for(int i =0; i<views.size();i++) {
            ImageView pageControl = new ImageView(activity);
            int id_image = R.drawable.page_control_off;

            // The first dot gets no left margin and each later one gets 10 dp, converted to pixels
            // by FLUtils.getValueInDP; every dot starts in the off state.
            layoutParams.setMargins(i==0?0:FLUtils.getValueInDP(activity, 10), 0, 0, 0);
            pageControl.setBackgroundResource(id_image);
            pageControl.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));

            meteoViewPagerPageControl.addView(pageControl);
        }
    }

    /**
     * Both manual steps clear fromAutoScroll, so the resulting selection counts as user
     * interaction and stops auto-scroll. Only the lower bound is checked here; for scrollAfter,
     * ViewPager itself limits the index to the adapter's count.
     */
    public void scrollBefore() {
        fromAutoScroll = false;
        if(currentIndex > 0) {
            meteoViewPager.setCurrentItem(currentIndex-1,true);
        }
    }

    public void scrollAfter() {
        fromAutoScroll = false;
        meteoViewPager.setCurrentItem(currentIndex+1,true);
    }

    /**
     * AUTO SCROLL
     */
    private MeteoTask meteoTask;

    private class MeteoTask extends FLAsyncTask {

        /**
         * The 2500 ms wait in doInBackground sets the auto-scroll period.
         */
        protected Void doInBackground(Void... params) {
            try {
                SystemClock.sleep(2500);
            } catch (Exception e) { }

            return null;
        }


        protected void onPostExecute(final Void param) {
            // The flag is set before setCurrentItem because the pager reports the selection to
            // onPageSelected during that call. Each run then schedules the next task, which forms
            // the chain.
            if(!interactionUser) {
                fromAutoScroll = true;
                meteoViewPager.setCurrentItem(currentIndex+1,true);
                if(meteoTask != null) {
                    meteoTask.cancel(true);
                }
                meteoTask = new MeteoTask();
                meteoTask.startTask();
            }

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The auto-scroll stopped at detach starts again, unless the user has taken over.
        if(weather != null && !interactionUser && meteoTask == null) {
            meteoTask = new MeteoTask();
            meteoTask.startTask();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Nulling the field is what lets the null check in onAttachedToWindow start a new chain
        // when the view is attached again.
        if(meteoTask != null) {
            meteoTask.cancel(true);
            meteoTask = null;
        }
    }

    /**
     * Clears both flags, cancels any pending task and starts a fresh chain; this is the way back
     * to automatic paging after a user swipe.
     */
    public void resetAutoScroll() {
        fromAutoScroll = false;
        interactionUser = false;
        if(meteoTask!=null) {
            meteoTask.cancel(true);
        }
        meteoTask = new MeteoTask();
        meteoTask.startTask();
    }

    public void loadAtState(int position) {
        currentIndex = position;

        // Example: position 7 gives index 2, so the third dot is lit; positions 0 to 4 map to
        // themselves.
        int index = position%5;

        // The hours (slot 1) and days (slot 4) lists scroll back to their start whenever they are shown again.
        if(index==1 && fourthView!=null) {
            fourthView.resetScroll();
        }

        if(index==4 && fifthView!=null) {
            fifthView.resetScroll();
        }

        // Every dot is first switched off and only the one at index is switched on, so exactly one
        // dot is lit while index is below the dot count.
        if(meteoViewPagerPageControl.getChildCount()>0) {
            for(int i=0;i<=meteoViewPagerPageControl.getChildCount()-1;i++) {
                if (meteoViewPagerPageControl.getChildAt(i) instanceof ImageView) {

                    ImageView child = (ImageView) meteoViewPagerPageControl.getChildAt(i);
                    child.setBackgroundResource(R.drawable.page_control_off);
                    if (i == index) {
                        child.setBackgroundResource(R.drawable.page_control_on);
                    }
                }
            }
        }
    }

    public boolean isInteractionUser() {
        return interactionUser;
    }

    public void setInteractionUser(boolean interactionUser) {
        this.interactionUser = interactionUser;
    }

    public void stopMediaPlayer() {
        meteoTextureVideo.stopPlayer();
    }

    /**
     * VIDEO INITIALIZATION
     */
    private class VideoTask extends FLAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SystemClock.sleep(300);
            } catch (Exception e) { }

            return null;
        }


        /**
         * After the 300 ms delay the video starts; this task is only created by the listener
         * registered in loadWeather.
         */
        protected void onPostExecute(final Void param) {
            startVideo();
        }
    }

    /**
     * FOURTH METEO VIEW
     */
    private FLMeteoFourthView fourthView;
    /**
     * Stays null until setFourthView is called, and while it is null loadAtState skips the reset
     * for slot 1.
     */
    public FLMeteoFourthView getFourthView() {
        return fourthView;
    }

    public void setFourthView(FLMeteoFourthView fourthView) {
        this.fourthView = fourthView;
    }

    /**
     * FIFTH METEO VIEW
     */
    private FLMeteoFifthView fifthView;
    /**
     * Stays null until setFifthView is called, and while it is null loadAtState skips the reset
     * for slot 4.
     */
    public FLMeteoFifthView getFifthView() { return fifthView; }

    public void setFifthView(FLMeteoFifthView fifthView) {
        this.fifthView = fifthView;
    }

    public boolean isFromHorizontalScroll() {
        return fromHorizontalScroll;
    }

    public void setFromHorizontalScroll(boolean fromHorizontalScroll) {
        this.fromHorizontalScroll = fromHorizontalScroll;
    }
}
