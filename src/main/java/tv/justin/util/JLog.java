/*
 * Logs through android.util.Log, formatting printf-style arguments only when some are given and
 * prefixing messages with the LogTags.JTV tag. Only info, error and logThrowable reach printLog,
 * which formats and then prints.
 */
package tv.justin.util;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;

public class JLog {
    private static final HashSet excludedClasses = new HashSet();

    static {
        // no classes are excluded
        Collections.addAll(excludedClasses, new Class[0]);
    }

    /**
     * Returns message unchanged when the JTV tag is null or empty; otherwise "JTV" and message "x"
     * yield "JTV-x".
     */
    static public final String withTag (String message) {
        if (LogTags.JTV == null || LogTags.JTV.isEmpty()) {
            return message;
        } else {
            return String.format("%s-%s", LogTags.JTV, message);
        }
    }

    /**
     * With no arguments the format is returned as is, so a literal '%' in an argument-free message
     * is never parsed as a format specifier.
     */
    private static String formatMessage (String format, Object... args)
    {
        if (args != null && args.length > 0) {
            return String.format(format, args);
        } else {
            return format;
        }
    }

    private static void printLog (int priority, String tag, String format, Object... args)
    {
        // Asserts run only when assertions are enabled; they require a tag under 24 characters and
        // a non-empty format.
        assert tag != null && tag.length() < 24;
        assert format != null && format.length() != 0;
        String message = formatMessage(format, args);
        Log.println(priority, tag, message);
    }

    public static void debug (String tag, String format, Object... args) {
    }

    public static void info (String tag, String format, Object... args) {
        printLog(Log.INFO, tag, format, args);
    }

    public static void warn (String tag, String format, Object... args) {
    }

    public static void error (String tag, String format, Object... args) {
        printLog(Log.ERROR, tag, format, args);
    }

    public static void logObject (Object object, Object... args) {
    }

    public static void logThrowable (String tag, Throwable throwable) {
        // The message is already formatted and is passed on with no arguments, so any '%' in the
        // throwable's own message prints literally.
        String message = formatMessage("%s: %s", throwable.getClass().getSimpleName(), throwable.getMessage());
        printLog(Log.ERROR, tag, message);
    }
}
