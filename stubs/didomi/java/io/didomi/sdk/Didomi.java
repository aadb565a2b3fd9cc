// Stand-in for the Didomi consent SDK, written for this project.
// It keeps a single yes/no consent choice on the device and asks for it with plain dialogs.
package io.didomi.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.HideNoticeEvent;
import io.didomi.sdk.events.NoticeClickAgreeEvent;
import io.didomi.sdk.events.PreferencesClickAgreeToAllEvent;
import io.didomi.sdk.events.PreferencesClickDisagreeToAllEvent;
import io.didomi.sdk.events.ReadyEvent;
import io.didomi.sdk.events.ShowNoticeEvent;
import io.didomi.sdk.functionalinterfaces.DidomiCallable;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

public class Didomi {

    private static final String TAG = "Didomi";
    private static final String PREFS_NAME = "didomi_consent";
    private static final String KEY_CONSENT = "consent";

    private static final String NOTICE_TITLE = "Vos données personnelles";
    private static final String NOTICE_TEXT = "Nous utilisons des cookies et des technologies similaires "
            + "pour mesurer l'audience de l'application et en améliorer le contenu. "
            + "Avec votre consentement, ces données sont partagées avec nos partenaires, dont Google. "
            + "Vous pouvez modifier votre choix à tout moment dans les paramètres de l'application.";
    private static final String PREFERENCES_TITLE = "Paramètres de confidentialité";

    private static Didomi instance;

    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DidomiCallable> readyCallbacks = new ArrayList<>();
    private Context context;
    private boolean ready;
    private AlertDialog noticeDialog;
    private Activity noticeOwner;

    private interface Dispatch {
        void to(DidomiEventListener listener);
    }

    public static synchronized Didomi getInstance() {
        if (instance == null) {
            instance = new Didomi();
        }
        return instance;
    }

    /**
     * Only the application is used: the choice is local, so keys, configuration and notice id are
     * accepted and ignored.
     */
    public void initialize(Application application, String apiKey, String localConfigurationPath,
                           String remoteConfigurationURL, String providerId,
                           boolean disableDidomiRemoteConfig, String languageCode, String noticeId) {
        if (application == null) {
            throw new IllegalArgumentException("application is null");
        }
        List<DidomiCallable> callbacks;
        synchronized (this) {
            // languageCode is ignored as well: every text here is fixed French, whereas the SDK
            // uses it to choose the language of its screens.
            context = application.getApplicationContext();
            if (ready) {
                return;
            }
            ready = true;
            callbacks = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        for (DidomiCallable callable : callbacks) {
            run(callable);
        }
        dispatch(l -> l.ready(new ReadyEvent()));
    }

    public boolean isReady() {
        synchronized (this) {
            return ready;
        }
    }

    /**
     * Runs the callable now if the SDK is ready, otherwise as soon as initialize is called.
     */
    public void onReady(DidomiCallable callable) {
        if (callable == null) {
            return;
        }
        synchronized (this) {
            if (!ready) {
                readyCallbacks.add(callable);
                return;
            }
        }
        run(callable);
    }

    public void addEventListener(DidomiEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Shows the consent notice while the user has made no choice yet.
     */
    public void setupUI(final FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || hasChoice(activity)) {
                return;
            }
            if (noticeDialog != null && noticeDialog.isShowing() && noticeOwner == activity) {
                return;
            }
            // The notice is a fixed French dialog with only Accepter and Refuser, where the SDK
            // builds its notice from its configuration; Refuser here sends no click event.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(NOTICE_TITLE)
                    .setMessage(NOTICE_TEXT)
                    .setCancelable(false)
                    .setPositiveButton("Accepter", (d, which) -> {
                        dispatch(l -> l.noticeClickAgree(new NoticeClickAgreeEvent()));
                        saveChoice(activity, true);
                    })
                    .setNegativeButton("Refuser", (d, which) -> saveChoice(activity, false))
                    .create();
            dialog.setOnDismissListener(d -> {
                if (noticeDialog == dialog) {
                    noticeDialog = null;
                    noticeOwner = null;
                }
                dispatch(l -> l.hideNotice(new HideNoticeEvent()));
            });
            noticeDialog = dialog;
            noticeOwner = activity;
            dialog.show();
            dispatch(l -> l.showNotice(new ShowNoticeEvent()));
        });
    }

    /**
     * Lets the user change the stored choice. The view ("purposes", "vendors") makes no difference
     * here since there is a single choice.
     */
    public void showPreferences(final Activity activity, String view) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            String current;
            if (!hasChoice(activity)) {
                current = "Vous n'avez pas encore fait de choix.";
            } else if (storedConsent(activity)) {
                current = "Vous avez accepté.";
            } else {
                current = "Vous avez refusé.";
            }
            new AlertDialog.Builder(activity)
                    .setTitle(PREFERENCES_TITLE)
                    .setMessage(NOTICE_TEXT + "\n\nChoix actuel : " + current)
                    .setPositiveButton("Accepter", (d, which) -> {
                        dispatch(l -> l.preferencesClickAgreeToAll(new PreferencesClickAgreeToAllEvent()));
                        saveChoice(activity, true);
                    })
                    .setNegativeButton("Refuser", (d, which) -> {
                        dispatch(l -> l.preferencesClickDisagreeToAll(new PreferencesClickDisagreeToAllEvent()));
                        saveChoice(activity, false);
                    })
                    .setNeutralButton("Annuler", null)
                    .show();
        });
    }

    /**
     * One choice covers every vendor and purpose: true only once the user has agreed, false before
     * initialize or any choice.
     */
    public boolean getUserConsentStatusForVendorAndRequiredPurposes(String vendorId) {
        Context c;
        synchronized (this) {
            c = context;
        }
        return c != null && storedConsent(c);
    }

    private void saveChoice(Context c, boolean consent) {
        boolean changed = !hasChoice(c) || storedConsent(c) != consent;
        // Only one boolean is stored under didomi_consent, so no IAB TCF consent string is written
        // to shared preferences, unlike the SDK.
        prefs(c).edit().putBoolean(KEY_CONSENT, consent).apply();
        if (changed) {
            dispatch(l -> l.consentChanged(new ConsentChangedEvent()));
        }
    }

    private static boolean hasChoice(Context c) {
        return prefs(c).contains(KEY_CONSENT);
    }

    private static boolean storedConsent(Context c) {
        return prefs(c).getBoolean(KEY_CONSENT, false);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void dispatch(Dispatch event) {
        for (DidomiEventListener listener : listeners) {
            event.to(listener);
        }
    }

    private static void run(DidomiCallable callable) {
        try {
            callable.call();
        } catch (Exception e) {
            Log.e(TAG, "onReady callback failed: " + e.getMessage());
        }
    }
}
