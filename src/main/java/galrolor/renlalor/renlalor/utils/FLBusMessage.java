package galrolor.renlalor.renlalor.utils;

/**
 * EventBus message for FLMainActivity. Type 1 is a push notification: the object is its
 * RemoteMessage.Notification and idArticle the article id sent with it ("" or null if none).
 */
public class FLBusMessage {
    /**
     * type tells subscribers how to cast object. All three fields are fixed at construction.
     */
    private int type;
    private Object object;
    private String idArticle;

    public FLBusMessage(int type, Object object, String idArticle) {
        this.type = type;
        this.object = object;
        this.idArticle = idArticle;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    public String getIdArticle() {
        return idArticle;
    }

}
