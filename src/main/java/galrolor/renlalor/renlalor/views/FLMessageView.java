/*
 * Builds in code a centred, rounded, semi-transparent black box that holds a picto above a bold
 * white text. The constructor runs construct once to create the three views, and
 * loadWithPictoAndText then only updates their content and visibility. Showing and hiding the
 * whole view is left to the caller.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Short message (pictogram above a text) in a rounded dark box, animated in and out by
 * FLMainActivity.showMessage.
 */
public class FLMessageView extends RelativeLayout {

    /**
     * Holds the picto and the text in a vertical column; hiding it also hides the dark background
     * when there is nothing to show.
     */
    private LinearLayout messageBoxLayout;
    private ImageView messagePictoImageView;
    private TextView messageTextView;

    /**
     * The two-argument constructor is the one the layout inflater calls, so the view can be
     * declared in XML.
     */
    public FLMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct();
    }

    private void construct() {
        Context context = getContext();

        GradientDrawable background = new GradientDrawable();
        // Black at alpha 180 of 255, about 71% opaque, so the content behind stays faintly
        // visible.
        background.setColor(Color.argb(180, 0, 0, 0));
        background.setCornerRadius(FLUtils.getValueInDP(context, 10));

        messageBoxLayout = new LinearLayout(context);
        messageBoxLayout.setOrientation(LinearLayout.VERTICAL);
        messageBoxLayout.setGravity(Gravity.CENTER);
        messageBoxLayout.setBackground(background);
        // The minimum width keeps a box holding a short text or a lone picto from shrinking below
        // this size.
        messageBoxLayout.setMinimumWidth(FLUtils.getValueInDP(context, 120));
        int padding = FLUtils.getValueInDP(context, 16);
        messageBoxLayout.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(messageBoxLayout, boxParams);

        messagePictoImageView = new ImageView(context);
        messagePictoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pictoSize = FLUtils.getValueInDP(context, 48);
        // The picto slot is a fixed square, and FIT_CENTER scales any image into it without
        // cropping or distortion.
        messageBoxLayout.addView(messagePictoImageView, new LinearLayout.LayoutParams(pictoSize, pictoSize));

        messageTextView = new TextView(context);
        messageTextView.setTextColor(Color.WHITE);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
        messageTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = FLUtils.getValueInDP(context, 8);
        messageBoxLayout.addView(messageTextView, textParams);
    }

    /**
     * picto is a drawable resource id, and text must not be null because its length is read.
     */
    public void loadWithPictoAndText(int picto, String text) {
        // A 0 picto or an empty text hides that part; with neither (the startup call) the box
        // itself is hidden, so the animation shows nothing.
        messagePictoImageView.setImageResource(picto);
        messagePictoImageView.setVisibility(picto != 0 ? VISIBLE : GONE);

        messageTextView.setText(text);
        messageTextView.setVisibility(text.length() > 0 ? VISIBLE : GONE);

        // INVISIBLE rather than GONE keeps the box measured and laid out, only not drawn.
        messageBoxLayout.setVisibility(picto != 0 || text.length() > 0 ? VISIBLE : INVISIBLE);
    }
}
