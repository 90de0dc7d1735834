package cz.dorvezo.util;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Date comparisons in the device's time zone.
 */
public class DateTimeUtils {

    @NonNull
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * Whether both dates fall on the same calendar day in the local time zone.
     */
    public static boolean isSameDay(@NonNull Date a, @NonNull Date b) {
        // Both calendars use the default time zone, so the answer can change with the device's
        // zone.
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        // The year is compared too, because the day of year alone repeats, e.g. 1 March of two
        // different years.
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
