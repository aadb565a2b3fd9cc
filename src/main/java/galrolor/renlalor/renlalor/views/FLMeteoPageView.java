package galrolor.renlalor.renlalor.views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * A page of the weather pager: white centred texts built in code from the weather.
 */
public abstract class FLMeteoPageView extends RelativeLayout {

    protected final FLMainActivity activity;
    protected final FLWeather weather;
    protected final boolean twoColumns;

    /**
     * The fields are set before the subclass builds its views, because the scaled texts read
     * twoColumns.
     */
    protected FLMeteoPageView(FLMainActivity activity, FLWeather weather, boolean twoColumns) {
        // This constructor is for views built in code; no attributes are passed.
        super(activity);

        this.activity = activity;
        this.weather = weather;
        this.twoColumns = twoColumns;
    }

    protected TextView createTextView(float size) {
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        // Sizes are in sp, so they follow the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Adds a text at its own size to the parent, scaled to the screen when asked.
     */
    protected TextView addTextView(LinearLayout parent, String text, float size, boolean scaled) {
        TextView textView = createTextView(size);
        textView.setText(text);
        parent.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (scaled) {
            // Runs after addView, once the view has the LinearLayout params that match the
            // LayoutType passed.
            FLUtils.scaleView(activity, textView, FLUtils.LayoutType.LinearLayout, twoColumns);
        }
        return textView;
    }

    /**
     * Adds an equal-width cell with a small title over a larger value and returns the value view.
     */
    protected TextView addCell(LinearLayout row, String title, float titleSize, float valueSize, boolean scaled) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width 0 with weight 1 shares the row equally among its cells, whatever the length of
        // their texts.
        row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        addTextView(cell, title, titleSize, scaled);
        // The value starts empty; the caller fills it through the view returned.
        return addTextView(cell, "", valueSize, scaled);
    }
}
