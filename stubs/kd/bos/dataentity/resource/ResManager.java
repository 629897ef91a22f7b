// Stand-in for the host platform, written from its callers: gives the text of a resource key.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The text itself, with the params filled in when any are given. */
    public static String loadKDString(String text, String key, String project, Object... params) {
        return params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
