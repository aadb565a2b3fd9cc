package galrolor.renlalor.renlalor.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Third weather page: sunrise and sunset, then wind and visibility, as a two by two grid.
 */
public class FLMeteoThirdView extends RelativeLayout {

    private FLMainActivity activity;
    private FLWeather weather;
    private boolean twoColumns = false;

    private TextView meteoThirdSunupTextView;
    private TextView meteoThirdSundownTextView;
    private TextView meteoThirdWindTextView;
    private TextView meteoThirdVisibilityTextView;

    public FLMeteoThirdView(FLMainActivity activity, FLWeather weather, boolean twoColumns) {
        super(activity);

        this.activity = activity;
        this.weather = weather;
        // twoColumns must be set before construct(), because construct passes it to every
        // scaleView call.
        this.twoColumns = twoColumns;

        construct();
        loadDatas();
    }

    private void construct() {
        LinearLayout meteoThirdLayout = new LinearLayout(activity);
        meteoThirdLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(meteoThirdLayout, layoutParams);

        LinearLayout meteoThirdSunLayout = addRow(meteoThirdLayout, 0);
        meteoThirdSunupTextView = addCell(meteoThirdSunLayout, "Lever");
        meteoThirdSundownTextView = addCell(meteoThirdSunLayout, "Coucher");

        LinearLayout meteoThirdWindLayout = addRow(meteoThirdLayout, 10);
        meteoThirdWindTextView = addCell(meteoThirdWindLayout, "Vent");
        meteoThirdVisibilityTextView = addCell(meteoThirdWindLayout, "Visibilité");
    }

    private LinearLayout addRow(LinearLayout parent, int topMargin) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = FLUtils.getValueInDP(activity, topMargin);
        parent.addView(row, rowParams);
        FLUtils.scaleView(activity, row, FLUtils.LayoutType.LinearLayout, twoColumns);
        return row;
    }

    /**
     * Adds an equal-width cell with a small title over its value and returns the value view.
     */
    private TextView addCell(LinearLayout row, String title) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView titleTextView = createTextView(13);
        titleTextView.setText(title);
        cell.addView(titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FLUtils.scaleView(activity, titleTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

        TextView valueTextView = createTextView(20);
        cell.addView(valueTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FLUtils.scaleView(activity, valueTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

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
        meteoThirdSunupTextView.setText(weather.getSunup());
        meteoThirdSundownTextView.setText(weather.getSundown());
        meteoThirdWindTextView.setText((weather.getWind() + " km/h " + weather.getDirection()).trim());

        // French decimal comma, no trailing ",0" for whole kilometres: 10 gives "10 km", 9.5 gives
        // "9,5 km".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.FRENCH));
        meteoThirdVisibilityTextView.setText(format.format(weather.getVisibility()) + " km");
    }
}
