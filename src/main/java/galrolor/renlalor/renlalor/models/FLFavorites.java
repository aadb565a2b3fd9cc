package galrolor.renlalor.renlalor.models;

/**
 * Favorite editor of the user, by editor id.
 */
public class FLFavorites {
    private int idEditor;

    public FLFavorites(int idEditor) {
        this.idEditor = idEditor;
    }

    public int getIdEditor() {
        return idEditor;
    }

    public void setIdEditor(int idEditor) {
        this.idEditor = idEditor;
    }

}
