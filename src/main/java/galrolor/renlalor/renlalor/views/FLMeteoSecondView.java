/*
 * Shows the weather's humidity and UV index in two equal-width cells, titles above values, in one
 * row centred vertically in the page. The views are built first and then filled once, at
 * construction.
 */
package galrolor.renlalor.renlalor.views;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;

/**
 * Second weather page: humidity and UV index side by side.
 */
public class FLMeteoSecondView extends FLMeteoPageView {

    private TextView meteoSecondHumidityTextView;
    private TextView meteoSecondUvTextView;

    public FLMeteoSecondView(FLMainActivity activity, FLWeather weather) {
        super(activity, weather, false);

        construct();
        loadDatas();
    }

    private void construct() {
        LinearLayout meteoSecondLayout = new LinearLayout(activity);
        meteoSecondLayout.setOrientation(LinearLayout.HORIZONTAL);
        meteoSecondLayout.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(meteoSecondLayout, layoutParams);

        // addCell returns the empty value view under each title; these cells are not scaled, which
        // matches the false twoColumns.
        meteoSecondHumidityTextView = addCell(meteoSecondLayout, "Humidité", 14, 36, false);
        meteoSecondUvTextView = addCell(meteoSecondLayout, "Indice UV", 14, 36, false);
    }

    private void loadDatas() {
        // Humidity is rounded to a whole percent, so 64.5 gives "65%", while the UV index is shown
        // as it is.
        meteoSecondHumidityTextView.setText(Math.round(weather.getHumidity()) + "%");
        meteoSecondUvTextView.setText(String.valueOf(weather.getUv()));
    }
}
