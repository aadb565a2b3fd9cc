/*
 * Builds one settings row from an inflated layout, with a title, an optional picto, and either an
 * accessory image for a plain tap or an on/off control. construct binds the child views and
 * listeners once, and init must then be called to choose the row type. After that, taps reach the
 * registered FLSettingsButtonListener through clickAction or switchAction. The on/off state lives
 * in isSelected and is shared by the platform Switch on API 21 and above and by an image toggle
 * drawn with switch_on or switch_off below that. updateStatus sets that state from outside.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLSettingsButton extends RelativeLayout {

    private RelativeLayout settingsButtonParent, settingsPictoParent;

    private ImageView settingsButtonImageview,
            settingsButtonAccessory, settingsButtonPicto;

    private FLMainActivity activity;

    private int picto;

    public FLSettingsButtonListener getSettingsListener() {
        return settingsListener;
    }

    public void setSettingsListener(FLSettingsButtonListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    private FLSettingsButtonListener settingsListener;

    private TextView settingsButtonTitleTextView;

    private String title;

    /**
     * Selection state of the on/off control. It is written by the Switch listener, the image
     * toggle and updateStatus, and is returned by the isSelected override.
     */
    private boolean isSelected = false;

    private FLSettingButtonType type;

    private Switch settingsButtonSwitch;

    private ImageLoader imageLoader;

    public enum FLSettingButtonType {
        TypeNormal,
        TypeSwitch
    }

    public interface FLSettingsButtonListener {
        void clickAction(FLSettingsButton settingButton);
        void switchAction(FLSettingsButton settingButton, boolean value);
    }

    public FLSettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast requires the hosting context to be an FLMainActivity; any other context throws
        // ClassCastException.
        this.activity = (FLMainActivity) context;

        construct();
    }

    /// Constructure d'une cellule des paramètres

    private void construct() {

        imageLoader = new ImageLoader(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.view_setttings_button , this, true);

        this.settingsButtonParent = (RelativeLayout)findViewById(R.id.settingsButtonParent);
        this.settingsPictoParent = (RelativeLayout)findViewById(R.id.settingsPictoParent);

        this.settingsButtonPicto = (ImageView)findViewById(R.id.settingsButtonPicto);
        this.settingsButtonTitleTextView = (TextView)findViewById(R.id.settingsButtonTitleTextView);

        this.settingsButtonImageview = (ImageView)findViewById(R.id.settingsButtonImageview);

        this.settingsButtonSwitch = (Switch)findViewById(R.id.settingsButtonSwitch);

        // The image toggle keeps no state of its own, so every tap flips isSelected in
        // switchAction.
        this.settingsButtonImageview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchAction();
            }
        });

        this.settingsButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isSelected is updated before the listener is notified, so a listener that calls
                // isSelected() already sees the new value.
                isSelected = isChecked;

                if(settingsListener != null) {
                    settingsListener.switchAction(FLSettingsButton.this, isSelected);
                }
            }
        });

        this.settingsButtonAccessory = (ImageView)findViewById(R.id.settingsButtonAccessory);
    }

    /// Initialisation des différentes cellules. Type normal (avec une image) et Type switch

    public void init(FLMainActivity activity, int picto, String title, FLSettingButtonType type) {

        settingsButtonTitleTextView.setText(title);

        // A picto of 0 means no icon: the icon container is removed and the title gets a 10dp left
        // margin in its place.
        if(picto != 0)
        {
            settingsButtonPicto.setImageResource(picto);
        }
        else
        {
            settingsPictoParent.setVisibility(View.GONE);
            ((LayoutParams) settingsButtonTitleTextView.getLayoutParams())
                .leftMargin = FLUtils.getValueInDP(activity, 10);
        }

        if(type == FLSettingButtonType.TypeSwitch) {

            settingsButtonAccessory.setVisibility(View.GONE);

            // On API 21 and above the platform Switch is shown. Below that, the image toggle
            // stands in for it on a white row background.
            if (Build.VERSION.SDK_INT >= 21) {

                this.settingsButtonImageview.setVisibility(View.GONE);
                this.settingsButtonSwitch.setVisibility(View.VISIBLE);
            }
            else {
                this.settingsButtonSwitch.setVisibility(View.GONE);
                this.settingsButtonImageview.setVisibility(View.VISIBLE);

                this.settingsButtonParent.setBackgroundResource(android.R.color.white);
            }
        }
        else {
            this.settingsButtonSwitch.setVisibility(View.GONE);
            this.settingsButtonImageview.setVisibility(View.GONE);

            this.settingsButtonAccessory.setVisibility(View.VISIBLE);
            this.settingsButtonParent.setBackgroundResource(R.drawable.selector_settings);

        }

        // Only normal rows react to a tap on the whole row; switch rows report only through
        // switchAction.
        if(type == FLSettingButtonType.TypeNormal) {
            this.settingsButtonParent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(settingsListener != null) {
                        settingsListener.clickAction(FLSettingsButton.this);
                    }
                }
            });
        }

    }

    // Mise à jour avec l'url d'une image
    public void updateWithUrl(String url) {
        // The current picto is cleared first so the old image is not left in place while
        // ImageLoader fetches url. R.color.gray is passed as the loader's third argument.
        this.settingsButtonPicto.setImageResource(0);

        imageLoader.DisplayImage(url, settingsButtonPicto, R.color.gray);
    }

    /// Bascule le switch en image (utilisé quand l'OS < 21)

    private void switchAction() {

        // Flips the state, redraws the toggle from it and reports the new value. For example,
        // false becomes true, switch_on is drawn, and switchAction(this, true) reaches the
        // listener.
        isSelected = !isSelected;

        this.settingsButtonImageview.setBackgroundResource(isSelected ?
            R.drawable.switch_on : R.drawable.switch_off);

        if(settingsListener != null) {
            settingsListener.switchAction(FLSettingsButton.this, isSelected);
        }
    }

    // Mise à jour du status du switch

    public void updateStatus(boolean isSelected) {
        this.isSelected = isSelected;
        // On the image path the value is inverted first because switchAction inverts it again.
        // updateStatus(true) stores true, then false, and switchAction restores true, draws
        // switch_on and notifies the listener.
        if(this.settingsButtonImageview.getVisibility() == View.VISIBLE) {
            this.isSelected = !this.isSelected;
            this.switchAction();
        }
        else {
            // setChecked fires the change listener only when the checked state actually changes,
            // so here the listener hears only real changes.
            this.settingsButtonSwitch.setChecked(this.isSelected);
        }
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Changes only the stored flag: neither the Switch nor the image toggle is redrawn, and
        // super.setSelected is not called.
        isSelected = selected;
    }
}
