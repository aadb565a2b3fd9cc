package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * One row of the top 3 widget.
 */
public class FLTop3 {
    /**
     * 0, "" and not read until set. Every field is plain data filled by the caller.
     */
    private int idNews;
    private String title;
    private boolean read;

    // init with default values
    private void init() {
        this.idNews = 0;
        this.title = "";
        this.read = false;
    }

    public FLTop3() {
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

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }


    // Classe de convenience pour contenir les datas utilises par la cell view
    public static class FLTop3ViewHolder {
        public View widgetTopTop3View;
        public ViewGroup widgetTop3Layout;
        public View widgetTop3ShadowView;
        // datas
        public ViewGroup widgetTop3ParentLayout;
        public LinearLayout widgetTop3ContentLayout;
    }
}
