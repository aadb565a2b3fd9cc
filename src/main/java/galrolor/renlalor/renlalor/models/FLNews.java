/*
 * Mutable data holder for one timeline news and its editor: identity, title, date, text, image,
 * coordinates, links, a type, a keyword, an RGB colour and three flags. init gives each field a
 * default, so getters return no null until a setter is passed one. The date defaults to the moment
 * of construction and the type to plain text. The nested holder classes only group references to
 * the views of the news, banner and source cells; they hold no news data themselves.
 */
package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * One news of the timeline, with its editor.
 */
public class FLNews {
    // Types News (same order as the type_video codes)
    public enum FLNewsType {
        /**
         * Keep this order in step with the type_video codes; a constant inserted anywhere but at
         * its code's place breaks that match for every constant after it.
         */
        FLNewsTypeText,
        FLNewsTypePodcast,
        FLNewsTypeYouTube,
        FLNewsTypeDailymotion,
        FLNewsTypeVimeo,
        FLNewsTypeRenlaLor,
    }

    private int idNews;
    private String title;
    /**
     * java.util.Date is mutable and getDate returns this same instance, so changing the returned
     * object changes the news too.
     */
    private Date date;
    private String content;
    private String image;
    /**
     * Both coordinates default to 0.0, so these fields alone cannot tell a news without a location
     * from one placed at 0,0.
     */
    private double longitude;
    private double latitude;
    private String link;
    private String movieLink;
    private FLNewsType type;
    private String source;
    private String keyword;
    /**
     * Colour channels, each 0 by default, so an unset colour is black; no range is checked, so
     * values outside 0 to 255 are stored as given.
     */
    private int red;
    private int green;
    private int blue;
    private boolean premium;
    private boolean aLaUne;
    private boolean read;
    private FLEditor editor;

    // init with default values
    private void init() {
        this.idNews = 0;
        this.title = "";
        // The construction time, so an unfilled news reads as "à l'instant" through
        // FLDateUtils.getTimeAgoString for its first minute.
        this.date = new Date();
        this.content = "";
        this.image = "";
        this.longitude = 0.0;
        this.latitude = 0.0;
        this.link = "";
        this.movieLink = "";
        this.type = FLNewsType.FLNewsTypeText;
        this.source = "";
        this.keyword = "";
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.premium = false;
        this.aLaUne = false;
        this.read = false;
        // The DAOs fill the editor through getEditor(), so it exists from the start.
        this.editor = new FLEditor();
    }

    public FLNews() {
        // init with default values
        this.init();
    }

    public int getIdNews() {
        return idNews;
    }

    public void setIdNews(int idNews) {
        this.idNews = idNews;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMovieLink() {
        return movieLink;
    }

    public void setMovieLink(String movieLink) {
        this.movieLink = movieLink;
    }

    public FLNewsType getType() {
        return type;
    }

    public void setType(FLNewsType type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isaLaUne() {
        return aLaUne;
    }

    public void setaLaUne(boolean aLaUne) {
        this.aLaUne = aLaUne;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns the live editor, which is never null: the field is private, init creates it in the
     * constructor and no setter replaces it.
     */
    public FLEditor getEditor() {
        return editor;
    }


    // Classes de convenience pour contenir les datas utilises par les differents cell views
    public static class FLNewsViewHolder {
        /**
         * Views above the datas marker frame the cell; those below it are the ones that take the
         * news content.
         */
        public View newsTopView;
        public ViewGroup newsResizableLayout;
        public View newsShadowView;
        public TextView newsKeywordsTextView;
        public View newsBackgroundCellView;
        // datas
        public ViewGroup newsTopVideoLayout;
        public ImageView newsTopImageView;
        public View newsTopClickableVideoView;
        public ImageView newsVideoImageView;
        public ViewGroup newsImageContentLayout;
        public ImageView newsImageView;
        public ImageView newsVideoCellImageView;
        public ViewGroup newsContentLayout;
        public ImageView newsEditorImageView;
        public TextView newsEditorTextView;
        public ViewGroup newsRightLayout;
        public TextView newsDateTextView;
        public TextView newsTitleTextView;
        public ImageView newsSignetImageView;
    }

    public static class FLBannerViewHolder {
        public View bannerTopView;
        public View bannerShadowView;
        // datas
        public ViewGroup bannerContentLayout;
    }

    public static class FLSourceViewHolder {
        public View sourceTopView;
        public ViewGroup widgetSourceParentLayout;
        public View widgetSourceShadow;
        // datas
        public ViewGroup widgetSourceContentLayout;
        public TextView widgetSourceTextView;
    }
}
