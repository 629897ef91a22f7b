// Stand-in for the host platform, written from its callers.
package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SITDateTimeUtils {

    /** Whether a's day is before b's; false when either is null. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && format(a, "yyyyMMdd").compareTo(format(b, "yyyyMMdd")) < 0;
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
