/*
 * Reads and writes four on/off settings in the app's default shared preferences through static
 * getter and setter pairs, each passing its own key to the two private helpers. The class holds no
 * state, and every call fetches the preferences from the given context.
 */
package galrolor.renlalor.renlalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Switches of the settings screen, kept in the default shared preferences.
 */
public class FLSettingsManager {

    /**
     * These are the keys in the default preferences file, so renaming one loses the value users
     * already saved under the old key.
     */
    private static final String kPushNotification = "push_notification";
    private static final String kVideoAutoplay = "video_autoplay";
    private static final String kFullscreenReading = "fullscreen_reading";
    private static final String kImageAnimation = "image_animation";

    public static boolean pushNotification(Context context) {
        return getBoolean(context, kPushNotification, true);
    }

    public static void setPushNotification(Context context, boolean value) {
        setBoolean(context, kPushNotification, value);
    }

    public static boolean videoAutoplay(Context context) {
        return getBoolean(context, kVideoAutoplay, true);
    }

    public static void setVideoAutoplay(Context context, boolean value) {
        setBoolean(context, kVideoAutoplay, value);
    }

    public static boolean fullscreenReading(Context context) {
        return getBoolean(context, kFullscreenReading, false);
    }

    public static void setFullscreenReading(Context context, boolean value) {
        setBoolean(context, kFullscreenReading, value);
    }

    public static boolean imageAnimation(Context context) {
        return getBoolean(context, kImageAnimation, true);
    }

    public static void setImageAnimation(Context context, boolean value) {
        setBoolean(context, kImageAnimation, value);
    }

    /**
     * Returns defaultValue while the key has never been written, so a fresh install gets the
     * getters' defaults: true for every switch except fullscreen reading.
     */
    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after already sees the new value.
        editor.apply();
    }
}
