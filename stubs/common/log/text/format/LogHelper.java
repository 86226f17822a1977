/*
 * Stand-in for outside code: common.log.text.format.LogHelper, a logging helper from a library that is not part of
 * this project. It replaces that library's LogHelper.log(parts..., tag) and hands the line on to android.util.Log.
 */
package common.log.text.format;

import android.util.Log;

public class LogHelper {
    /** Logs the leading parts joined by spaces at debug level; the last part is the tag. */
    public static void log(String... parts) {
        if (parts == null || parts.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            sb.append(i > 0 ? " " : "").append(parts[i]);
        }
        Log.d(parts[parts.length - 1], sb.toString());
    }
}
