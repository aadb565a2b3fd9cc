/*
 * Mutable data holder for a sponsored item: an id plus title, content, image and link strings,
 * starting at 0 and empty strings, each stored as given by its setter.
 */
package galrolor.renlalor.renlalor.models;

/**
 * Sponsored item shown in the timeline widget or under an article.
 */
public class FLSponsorise {
    private int idSponsorise;
    private String title;
    private String content;
    private String image;
    private String link;

    // init with default values
    private void init() {
        this.idSponsorise = 0;
        this.title = "";
        this.content = "";
        // Image and link default to empty strings, so a value that was never set reads as empty
        // rather than null.
        this.image = "";
        this.link = "";
    }

    public FLSponsorise() {
        // init with default values
        this.init();
    }


    public void setIdSponsorise(int idSponsorise) {
        this.idSponsorise = idSponsorise;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
