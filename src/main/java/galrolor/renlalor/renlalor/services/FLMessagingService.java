/*
 * Handles Firebase Cloud Messaging callbacks. A received message becomes an FLBusMessage of type
 * 1, posted on the default EventBus. Each new registration token is passed to
 * FLWebservices.registerToPushNotificationWithToken inside an FLAsyncTask.
 */
package galrolor.renlalor.renlalor.services;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLBusMessage;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * Receives the pushes that arrive while the app is in the foreground and the registration tokens.
 */
public class FLMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Same "id" key as the push intent extras read by FLMainActivity.
        String idArticle = remoteMessage.getData() != null ? remoteMessage.getData().get("id") : null;
        // getNotification returns null for a data-only message, so subscribers can get a null
        // object here.
        EventBus.getDefault().post(new FLBusMessage(1, remoteMessage.getNotification(), idArticle));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The application context goes to the task instead of the service itself, so the task
        // keeps no hold on this service.
        new RegisterTask(getApplicationContext(), token).startTask();
    }

    /**
     * Static, so it carries no implicit reference to the service instance.
     */
    private static class RegisterTask extends FLAsyncTask {
        private final Context context;
        private final String token;

        RegisterTask(Context context, String token) {
            this.context = context;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FLWebservices.registerToPushNotificationWithToken(context, token);
            return null;
        }
    }
}
