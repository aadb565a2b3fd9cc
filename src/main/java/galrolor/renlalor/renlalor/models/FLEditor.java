/*
 * Mutable data holder for an editor: name, logo, a message with its link, a banner with its link
 * and pixel size, and two flags. init gives every string an empty value and both flags false, so
 * getters return no null until a setter is passed one. Each setter stores its value as given, with
 * no check.
 */
package galrolor.renlalor.renlalor.models;

/**
 * Editor (source) of a news, read from the editors table together with its favorite state.
 */
public class FLEditor {
    private int idEditor;
    private String name;
    private String logo;
    private String message;
    private String messageUrl;
    private String banner;
    private String bannerUrl;
    /**
     * Doubles, so dividing height by width keeps the fraction: a 728 by 90 banner gives 90 / 728,
     * about 0.124, where int division would give 0.
     */
    private double bannerWidth;
    private double bannerHeight;
    private boolean pubActive;
    private boolean favorite;

    // init with default values
    private void init() {
        this.idEditor = 0;
        this.name = "";
        this.logo = "";
        this.message = "";
        this.messageUrl = "";
        this.banner = "";
        this.bannerUrl = "";
        // 1 rather than 0, because the banner height is divided by the width
        this.bannerWidth = 1;
        this.bannerHeight = 1;
        this.pubActive = false;
        this.favorite = false;
    }

    public FLEditor() {
        // init with default values
        this.init();
    }

    public int getIdEditor() {
        return idEditor;
    }

    public void setIdEditor(int idEditor) {
        this.idEditor = idEditor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }


    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public double getBannerWidth() {
        return bannerWidth;
    }

    /**
     * A width of 0 set here replaces the default of 1, and a later height-by-width division then
     * yields Infinity, or NaN if the height is also 0.
     */
    public void setBannerWidth(double bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public double getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(double bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public boolean isPubActive() {
        return pubActive;
    }

    public void setPubActive(boolean pubActive) {
        this.pubActive = pubActive;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

}
