/*
 * Gates Firebase Analytics on the Didomi consent status for the "google" vendor and its required
 * purposes. updateConsents switches collection on or off to match, while trackView and trackEvent
 * check the same status on every call and send nothing without it. All three swallow any exception
 * into a debug log, so a failing consent or analytics call never reaches the caller.
 */
package galrolor.renlalor.renlalor.tracker;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.didomi.sdk.Didomi;

public class FLTracking {

    /**
     * Calling this again after consent may have changed keeps the collection flag in step with the
     * consent boolean, since the two branches simply mirror it.
     */
    public static void updateConsents(Context applicationContext)
    {
        try {
            if (Didomi.getInstance().getUserConsentStatusForVendorAndRequiredPurposes(
                    "google"
            )) {

                FirebaseAnalytics.getInstance(applicationContext).setAnalyticsCollectionEnabled(true);

            } else {

                FirebaseAnalytics.getInstance(applicationContext).setAnalyticsCollectionEnabled(false);
            }
        }catch (Exception e)
        {
            Log.d("FLTracking","Error updateConsents : "+e.getMessage());
        }
    }

    public static void trackView(Context context, String path)
    {
            try {
                if (Didomi.getInstance().getUserConsentStatusForVendorAndRequiredPurposes("google")) {
                    // Concatenation turns a null path into the text "null" instead of throwing;
                    // for path "home" the screen name sent is "Android_home".
                    path = "" + path;
                    Log.d("FLTracking","GA TRACKING : "+path);
                    Bundle bundle = new Bundle();
                    bundle.putString("screenName", "Android_"+path);
                    FirebaseAnalytics.getInstance(context).logEvent("screenview", bundle);
                }
            }catch (Exception e)
            {
                Log.d("FLTracking","Error trackView : "+e.getMessage());
            }
    }


    public static void trackEvent(Context context, String category, String action, String label, long value)
    {
        try {
            if (Didomi.getInstance().getUserConsentStatusForVendorAndRequiredPurposes("google")) {

                Log.d("FLTracking","GA TRACKING EVENT category : "+category +"  action : "+action+ "  label : "+label+"  value : "+value);
                Bundle bundle = new Bundle();
                bundle.putString("eventAction", action);
                bundle.putString("eventLabel", label);
                // The category becomes the event name, e.g. "Android_login" for category "login";
                // value appears only in the log and is never put in the bundle.
                FirebaseAnalytics.getInstance(context).logEvent("Android_" + category, bundle);

            }
        }catch (Exception e)
        {
            Log.d("FLTracking","Error trackEvent : "+e.getMessage());
        }
    }
}
