/*
 * Plain data holder for one category: a numeric id, a display name and a selection flag, each with
 * a getter and setter, starting at 0, an empty string and false.
 */
package galrolor.renlalor.renlalor.models;

/**
 * One category of the category bar.
 */
public class FLCategory {
    private int idCategory;
    private String name;
    /**
     * This is a per-object flag only; nothing here clears the flag on other categories when one is
     * set.
     */
    private boolean selected;

    // init with default values
    private void init() {
        this.idCategory = 0;
        this.name = "";
        this.selected = false;
    }

    public FLCategory() {
        // init with default values
        this.init();
    }

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
