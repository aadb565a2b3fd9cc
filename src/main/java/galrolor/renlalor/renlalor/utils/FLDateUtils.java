package galrolor.renlalor.renlalor.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Relative dates of the news cells.
 */
public class FLDateUtils {

    /**
     * Milliseconds, to compare with System.currentTimeMillis().
     */
    private static final long kMinute = 60 * 1000;
    private static final long kHour = 60 * kMinute;
    private static final long kDay = 24 * kHour;

    /**
     * "à l'instant" under a minute, then minutes, hours, "hier", days up to a week, and the date
     * itself for older news. A date in the future counts as now.
     */
    public static String getTimeAgoString(Context context, Date date) {
        // date must not be null. A future date gives a negative elapsed time, which falls in the
        // first branch.
        long elapsed = System.currentTimeMillis() - date.getTime();

        if (elapsed < kMinute) {
            return "à l'instant";
        }
        if (elapsed < kHour) {
            // Whole units rounded down. For example, 119 seconds gives "il y a 1 min" and 90
            // minutes gives "il y a 1 h".
            return "il y a " + (elapsed / kMinute) + " min";
        }
        if (elapsed < kDay) {
            return "il y a " + (elapsed / kHour) + " h";
        }
        if (elapsed < 2 * kDay) {
            return "hier";
        }
        if (elapsed < 7 * kDay) {
            // From two days up to seven. For example, 3.5 days gives "il y a 3 jours".
            return "il y a " + (elapsed / kDay) + " jours";
        }

        // e.g. "12 mars 2024"
        return new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE).format(date);
    }
}
