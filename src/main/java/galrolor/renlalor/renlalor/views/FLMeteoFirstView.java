/*
 * Builds the first weather page from the weather given at construction: a picto and the rounded
 * temperature side by side, with the condition text centred below, in a column centred in the
 * page. The constructor creates the views in construct and then fills them in loadDatas, and that
 * order is required because loadDatas writes into the fields that construct sets. Nothing
 * refreshes the page later, so new weather needs a new instance.
 */
package galrolor.renlalor.renlalor.views;

import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * First weather page: current temperature next to the condition picto, condition text below.
 */
public class FLMeteoFirstView extends FLMeteoPageView {

    private ImageLoader imageLoader;
    private ImageView meteoFirstImageView;
    private TextView meteoFirstTemperatureTextView;
    private TextView meteoFirstConditionTextView;

    public FLMeteoFirstView(FLMainActivity activity, FLWeather weather) {
        // twoColumns is passed as false, and none of this page's texts go through the scaled
        // helpers, so the value has no effect on this layout.
        super(activity, weather, false);

        construct();
        loadDatas();
    }

    private void construct() {
        // Each page has its own ImageLoader, and it must exist before loadDatas hands it the picto
        // view.
        imageLoader = new ImageLoader(activity);

        LinearLayout meteoFirstLayout = new LinearLayout(activity);
        meteoFirstLayout.setOrientation(LinearLayout.VERTICAL);
        meteoFirstLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(meteoFirstLayout, layoutParams);

        LinearLayout meteoFirstTopLayout = new LinearLayout(activity);
        meteoFirstTopLayout.setOrientation(LinearLayout.HORIZONTAL);
        // CENTER_VERTICAL aligns the middle of the picto with the middle of the large temperature
        // text.
        meteoFirstTopLayout.setGravity(Gravity.CENTER_VERTICAL);
        meteoFirstLayout.addView(meteoFirstTopLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        meteoFirstImageView = new ImageView(activity);
        meteoFirstImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int imageSize = FLUtils.getValueInDP(activity, 64);
        meteoFirstTopLayout.addView(meteoFirstImageView, new LinearLayout.LayoutParams(imageSize, imageSize));

        meteoFirstTemperatureTextView = createTextView(48);
        LinearLayout.LayoutParams temperatureParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        temperatureParams.leftMargin = FLUtils.getValueInDP(activity, 10);
        meteoFirstTopLayout.addView(meteoFirstTemperatureTextView, temperatureParams);

        meteoFirstConditionTextView = createTextView(16);
        meteoFirstLayout.addView(meteoFirstConditionTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void loadDatas() {
        imageLoader.DisplayImage(weather.getImage(), meteoFirstImageView, 0);
        // Math.round rounds half up, so 21.5 shows "22°" and -2.5 shows "-2°".
        meteoFirstTemperatureTextView.setText(Math.round(weather.getTemperature()) + "°");
        meteoFirstConditionTextView.setText(weather.getCondition());
    }
}
