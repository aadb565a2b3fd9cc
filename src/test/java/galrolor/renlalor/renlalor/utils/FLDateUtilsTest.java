/*
 * Checks the French relative age strings for news dates by subtracting offsets from the current
 * time, including a future date and a date more than a week old, which is shown in full.
 */
package galrolor.renlalor.renlalor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class FLDateUtilsTest {

    private static final long MINUTE = 60 * 1000L;

    @Test
    public void timeAgoStringFollowsTheAgeOfTheNews() {
        assertEquals("à l'instant", ago(30 * 1000L));
        // A date ten minutes in the future still reads as just now.
        assertEquals("à l'instant", ago(-10 * MINUTE));
        // The extra or missing 1000 ms keeps each case clear of a unit boundary while the clock
        // moves during the test.
        assertEquals("il y a 1 min", ago(MINUTE + 1000));
        assertEquals("il y a 59 min", ago(60 * MINUTE - 1000));
        assertEquals("il y a 1 h", ago(60 * MINUTE + 1000));
        assertEquals("il y a 23 h", ago(24 * 60 * MINUTE - 1000));
        // Thirty hours lies between one and two days, which is shown as yesterday.
        assertEquals("hier", ago(30 * 60 * MINUTE));
        assertEquals("il y a 2 jours", ago(2 * 24 * 60 * MINUTE + 1000));
        assertEquals("il y a 6 jours", ago(7 * 24 * 60 * MINUTE - 1000));

        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, 12, 10, 0);
        // A date this far back is written as day, month name and year.
        assertEquals("12 mars 2024", FLDateUtils.getTimeAgoString(null, calendar.getTime()));
    }

    private static String ago(long millis) {
        return FLDateUtils.getTimeAgoString(null, new Date(System.currentTimeMillis() - millis));
    }
}
