package galrolor.renlalor.renlalor.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Fifth weather page: the coming days ("lun.", picto, "19°") in a horizontal scroll. The list
 * takes horizontal drags from the pager, so pushing it past one of its ends moves the pager itself.
 */
public class FLMeteoFifthView extends RelativeLayout {

    private FLMainActivity activity;
    private FLWeather weather;
    private FLMeteoVideoView meteoView;
    private boolean twoColumns = false;

    private static final String[] DAYS = {"dim.", "lun.", "mar.", "mer.", "jeu.", "ven.", "sam."};

    private ImageLoader imageLoader;
    private HorizontalScrollView meteoFifthScrollView;
    private LinearLayout meteoFifthContentLayout;

    public FLMeteoFifthView(FLMainActivity activity, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        super(activity);

        this.activity = activity;
        this.weather = weather;
        this.meteoView = meteoView;
        // twoColumns must be set before construct(), because construct passes it to every
        // scaleView call.
        this.twoColumns = twoColumns;

        construct();
        loadDatas();
    }

    private void construct() {
        imageLoader = new ImageLoader(activity);

        meteoFifthScrollView = new HorizontalScrollView(activity);
        meteoFifthScrollView.setHorizontalScrollBarEnabled(false);
        // A short list is stretched to the page width so its cells end up centred.
        meteoFifthScrollView.setFillViewport(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(meteoFifthScrollView, layoutParams);

        meteoFifthContentLayout = new LinearLayout(activity);
        meteoFifthContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        meteoFifthContentLayout.setGravity(Gravity.CENTER);
        meteoFifthScrollView.addView(meteoFifthContentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        meteoFifthScrollView.setOnTouchListener(new OnTouchListener() {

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
                        edgeX = event.getRawX();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float x = event.getRawX();
                        boolean atStart = !v.canScrollHorizontally(-1);
                        boolean atEnd = !v.canScrollHorizontally(1);

                        // edgeX follows the finger until the list is blocked at an end; the drag
                        // beyond that point is what moves the pager.
                        if (!atStart && !atEnd) {
                            edgeX = x;
                        }
                        else if (!meteoView.isFromHorizontalScroll()) {
                            int threshold = FLUtils.getValueInDP(activity, 40);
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
        for (FLForecast forecast : weather.getDays()) {
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            meteoFifthContentLayout.addView(cell, new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 60), LinearLayout.LayoutParams.WRAP_CONTENT));
            FLUtils.scaleView(activity, cell, FLUtils.LayoutType.LinearLayout, twoColumns);

            // id_day is read as a day offset from today (0 today, 1 tomorrow...), the order the DAO
            // sorts them in.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, forecast.getIdForecast());
            addTextView(cell, DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY], 13);

            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int imageSize = FLUtils.getValueInDP(activity, 32);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageParams.topMargin = FLUtils.getValueInDP(activity, 4);
            imageParams.bottomMargin = FLUtils.getValueInDP(activity, 4);
            cell.addView(imageView, imageParams);
            FLUtils.scaleView(activity, imageView, FLUtils.LayoutType.LinearLayout, twoColumns);
            imageLoader.DisplayImage(forecast.getImage(), imageView, 0);

            addTextView(cell, forecast.getTemperature() + "°", 16);

            if (forecast.isShowHumidity()) {
                addTextView(cell, forecast.getHumidity() + "%", 12);
            }
        }
    }

    private void addTextView(LinearLayout cell, String text, float size) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        cell.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FLUtils.scaleView(activity, textView, FLUtils.LayoutType.LinearLayout, twoColumns);
    }

    public void resetScroll() {
        meteoFifthScrollView.scrollTo(0, 0);
    }
}
