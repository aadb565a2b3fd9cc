package galrolor.renlalor.renlalor.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;

/**
 * Second weather page: humidity and UV index side by side.
 */
public class FLMeteoSecondView extends RelativeLayout {

    private FLMainActivity activity;
    private FLWeather weather;

    private TextView meteoSecondHumidityTextView;
    private TextView meteoSecondUvTextView;

    public FLMeteoSecondView(FLMainActivity activity, FLWeather weather) {
        super(activity);

        this.activity = activity;
        this.weather = weather;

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

        meteoSecondHumidityTextView = addColumn(meteoSecondLayout, "Humidité");
        meteoSecondUvTextView = addColumn(meteoSecondLayout, "Indice UV");
    }

    /**
     * Adds an equal-width column with a small title over a large value and returns the value view.
     */
    private TextView addColumn(LinearLayout parent, String title) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView titleTextView = createTextView(14);
        titleTextView.setText(title);
        column.addView(titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView valueTextView = createTextView(36);
        column.addView(valueTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return valueTextView;
    }

    private TextView createTextView(float size) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private void loadDatas() {
        meteoSecondHumidityTextView.setText(Math.round(weather.getHumidity()) + "%");
        meteoSecondUvTextView.setText(String.valueOf(weather.getUv()));
    }
}
