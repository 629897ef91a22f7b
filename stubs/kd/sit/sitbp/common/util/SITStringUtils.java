// Stand-in for the host platform, written from its callers.
package kd.sit.sitbp.common.util;

import java.util.Objects;

public class SITStringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
