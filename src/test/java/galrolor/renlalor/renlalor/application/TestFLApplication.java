package galrolor.renlalor.renlalor.application;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric's application: it sets Firebase up as a device's FirebaseInitProvider would, since
 * Robolectric runs no content provider, then starts the app as usual.
 */
public class TestFLApplication extends FLApplication {

    @Override
    public void onCreate() {
        // Done before super.onCreate() so Firebase is set up before the app's own start-up runs.
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
