/*
 * Runs once at process start to set up app-wide services before any activity is created. It turns
 * Firebase Analytics collection off, subscribes the device to the "android" messaging topic and
 * starts the Didomi consent SDK. Once Didomi reports ready, FLTracking.updateConsents is called
 * and a listener is added that calls it again on each consent change. The topic result is only
 * logged, and exceptions thrown while setting up Didomi are caught and logged so that startup
 * continues.
 */
package galrolor.renlalor.renlalor.application;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.ErrorEvent;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.NoticeClickMoreInfoEvent;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickPurposeAgreeEvent;
import io.didomi.sdk.events.PreferencesClickPurposeDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickVendorAgreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorDisagreeEvent;
import io.didomi.sdk.events.PreferencesClickVendorSaveChoicesEvent;
import io.didomi.sdk.events.PreferencesClickViewVendorsEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.tracker.FLTracking;

/**
 * Main application instance, used to load external modules on app starts.
 */
public class FLApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection starts disabled, and nothing in this method re-enables it.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        // The subscription runs asynchronously and onCreate does not wait for it. The outcome is
        // only written to the debug log, and a failure is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic("android")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("FLApplication", "Subscribed to topic android ok");

                        } else {
                            Log.d("FLApplication", "Subscribed to topic android ko");
                        }
                    }
                });
        try {
            // The API key and notice ID come from string resources; the other arguments are passed
            // as null or false.
            Didomi.getInstance().initialize(this, this.getString(R.string.didomi_api_key), null, null, null, false, null, this.getString(R.string.didomi_notice_id));
            // This callback runs once the SDK is ready, which may be after onCreate has returned.
            // It calls updateConsents once at that point, before any change event arrives.
            Didomi.getInstance().onReady(new DidomiCallable() {
                @Override
                public void call() throws Exception {
                    FLTracking.updateConsents(FLApplication.this);
                    // The listener is registered only when isReady() confirms readiness; if it
                    // returns false, consent changes go unobserved for the rest of the process.
                    if (Didomi.getInstance().isReady()) {
                        Didomi.getInstance().addEventListener(new DidomiEventListener() {
                            @Override
                            public void consentChanged(ConsentChangedEvent event) {
                                FLTracking.updateConsents(FLApplication.this);
                            }

                            @Override
                            public void error(ErrorEvent event) {

                            }

                            @Override
                            public void hideNotice(HideNoticeEvent event) {

                            }

                            @Override
                            public void noticeClickAgree(NoticeClickAgreeEvent event) {

                            }

                            @Override
                            public void noticeClickMoreInfo(NoticeClickMoreInfoEvent event) {

                            }

                            @Override
                            public void preferencesClickAgreeToAll(PreferencesClickAgreeToAllEvent event) {

                            }

                            @Override
                            public void preferencesClickDisagreeToAll(PreferencesClickDisagreeToAllEvent event) {

                            }

                            @Override
                            public void preferencesClickPurposeAgree(PreferencesClickPurposeAgreeEvent event) {

                            }

                            @Override
                            public void preferencesClickPurposeDisagree(PreferencesClickPurposeDisagreeEvent event) {

                            }

                            @Override
                            public void preferencesClickSaveChoices(PreferencesClickSaveChoicesEvent event) {

                            }

                            @Override
                            public void preferencesClickVendorAgree(PreferencesClickVendorAgreeEvent event) {

                            }

                            @Override
                            public void preferencesClickVendorDisagree(PreferencesClickVendorDisagreeEvent event) {

                            }

                            @Override
                            public void preferencesClickVendorSaveChoices(PreferencesClickVendorSaveChoicesEvent event) {

                            }

                            @Override
                            public void preferencesClickViewVendors(PreferencesClickViewVendorsEvent event) {

                            }

                            @Override
                            public void ready(ReadyEvent event) {

                            }

                            @Override
                            public void showNotice(ShowNoticeEvent event) {

                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by initialize or onReady land here. Startup
            // continues, the ready callback may be left unregistered, and the message goes only to
            // the debug log.
            Log.d("TODO:", "TODO: Didomi KO : " + e.getMessage());
        }
    }


}
