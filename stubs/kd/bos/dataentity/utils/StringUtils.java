// Stand-in for the host platform, written from its callers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
