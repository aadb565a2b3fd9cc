/*
 * Describes one widget slot by its kind and its position, and groups the Android views that each
 * widget kind's cell uses. The nested static holders have no logic and no constructors; they are
 * plain containers of public view fields. Each holder repeats a frame of top view, container
 * layout and shadow view, then lists its own data views after the "datas" comment.
 */
package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

public class FLWidget {
    // Types Widget
    public enum FLWidgetType {
        FLWidgetTypeNews,
        FLWidgetTypeWeather,
        FLWidgetTypeTrafic,
        FLWidgetTypeTop3,
        FLWidgetTypeRadio,
        FLWidgetTypeSource,
        FLWidgetTypeLigatus1,
        FLWidgetTypeSponsorisePriorite1,
        FLWidgetTypeSponsorisePriorite2,
        FLWidgetTypeSponsorisePriorite3,
        FLWidgetTypeLigatus2,
        FLWidgetTypeLigatus3,
        FLWidgetTypeLigatus4,
        FLWidgetTypeLigatus5,
    }

    /**
     * Has no default, so getType returns null until setType is called.
     */
    private FLWidgetType type;
    /**
     * Starts at zero; setPosition stores any int, including negatives, without checking.
     */
    private int position = 0;

    public FLWidgetType getType() {
        return type;
    }

    public void setType(FLWidgetType type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    // Classes de convenience pour contenir les datas utilises par les differents cell views
    public static class FLTrafficViewHolder {
            /**
             * For traffic, the data views are a parent layout for the map and a separate clickable
             * view.
             */
            public View widgetTrafficTopView;
            public RelativeLayout widgetTrafficContentLayout;
            public View widgetTrafficShadowView;
            // datas
            public RelativeLayout widgetTrafficMapParent;
            public View widgetTrafficClickableView;
    }

    /**
     * The weather cell's only data view is the meteo video view.
     */
    public static class FLWeatherViewHolder {
        public View widgetMeteoTopView;
        public RelativeLayout widgetMeteoContentLayout;
        public View widgetMeteoShadow;
        // datas
        public FLMeteoVideoView widgetMeteoView;
    }

    /**
     * The Ligatus cell adds an inner content layout and a WebView.
     */
    public static class FLLigatusViewHolder {
        public View widgetLigatusTopView;
        public RelativeLayout widgetLigatusLayout;
        public View widgetLigatusShadow;
        // datas
        public RelativeLayout widgetLigatusContentLayout;
        public WebView widgetLigatusWebView;
    }

    /**
     * Unlike the other holders, this one uses a LinearLayout as its background cell. It adds a
     * resizable layout, title and editor text views, and an image view.
     */
    public static class FLSponsoriseViewHolder {
        public View sponsoriseTopView;
        public LinearLayout sponsoriseBackgroundCellView;
        public View sponsoriseShadowView;
        // datas
        public RelativeLayout sponsoriseResizableLayout;
        public LinearLayout sponsoriseContentLayout;
        public TextView sponsoriseTitleTextView;
        public TextView sponsoriseEditorTextView;
        public ImageView sponsoriseImageView;
    }
}
