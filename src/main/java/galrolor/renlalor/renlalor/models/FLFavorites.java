package galrolor.renlalor.renlalor.models;

/**
 * Favorite editor of the user, by editor id.
 */
public class FLFavorites {
    /**
     * Fixed at construction. Nothing in this class changes it.
     */
    private int idEditor;

    public FLFavorites(int idEditor) {
        this.idEditor = idEditor;
    }

}
