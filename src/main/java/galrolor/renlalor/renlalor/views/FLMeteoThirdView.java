/*
 * Builds the third weather page as two rows of two equal-width cells, each with a small title over
 * a value, and fills them once from the weather at construction. Unlike the first two pages, it
 * takes twoColumns from the caller and applies it to every row and cell, which are all scaled, so
 * the layout follows the caller's setting.
 */
package galrolor.renlalor.renlalor.views;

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
public class FLMeteoThirdView extends FLMeteoPageView {

    private TextView meteoThirdSunupTextView;
    private TextView meteoThirdSundownTextView;
    private TextView meteoThirdWindTextView;
    private TextView meteoThirdVisibilityTextView;

    public FLMeteoThirdView(FLMainActivity activity, FLWeather weather, boolean twoColumns) {
        super(activity, weather, twoColumns);

        construct();
        loadDatas();
    }

    private void construct() {
        LinearLayout meteoThirdLayout = new LinearLayout(activity);
        meteoThirdLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(meteoThirdLayout, layoutParams);

        // The first row has no top margin, and the second gets 10 so it stands apart from the
        // first.
        LinearLayout meteoThirdSunLayout = addRow(meteoThirdLayout, 0);
        meteoThirdSunupTextView = addCell(meteoThirdSunLayout, "Lever", 13, 20, true);
        meteoThirdSundownTextView = addCell(meteoThirdSunLayout, "Coucher", 13, 20, true);

        LinearLayout meteoThirdWindLayout = addRow(meteoThirdLayout, 10);
        meteoThirdWindTextView = addCell(meteoThirdWindLayout, "Vent", 13, 20, true);
        meteoThirdVisibilityTextView = addCell(meteoThirdWindLayout, "Visibilité", 13, 20, true);
    }

    /**
     * Rows fill the page width so their weight-1 cells split it in halves, and each row is scaled
     * like its texts.
     */
    private LinearLayout addRow(LinearLayout parent, int topMargin) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = FLUtils.getValueInDP(activity, topMargin);
        parent.addView(row, rowParams);
        FLUtils.scaleView(activity, row, FLUtils.LayoutType.LinearLayout, twoColumns);
        return row;
    }

    private void loadDatas() {
        meteoThirdSunupTextView.setText(weather.getSunup());
        meteoThirdSundownTextView.setText(weather.getSundown());
        // trim drops the trailing space when the direction is empty, so a wind of 12 gives "12
        // km/h".
        meteoThirdWindTextView.setText((weather.getWind() + " km/h " + weather.getDirection()).trim());

        // French decimal comma, no trailing ",0" for whole kilometres: 10 gives "10 km", 9.5 gives
        // "9,5 km".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.FRENCH));
        // Values are rounded to one decimal, so 9.96 gives "10 km", and the leading 0 in the
        // pattern keeps 0.5 as "0,5 km".
        meteoThirdVisibilityTextView.setText(format.format(weather.getVisibility()) + " km");
    }
}
