/*
 * Static helpers that build a message with String.format and throw it as an
 * IllegalArgumentException. Every public method ends by throwing, even though each is declared
 * void. Callers such as the validate methods therefore stop at the first failing check.
 */
package tv.justin.error;

import java.net.URL;

public class Errors
{
    private static void throwUnchecked(RuntimeException error)
    {
        throw error;
    }

    public static void throwInvalidUserName(String value)
    {
        throwInvalidFormat("Invalid user name: %s", value);
    }

    public static void throwInvalidArgument(String name, Object value)
    {
        throwInvalidFormat("Invalid %s: %s", name, value);
    }

    private static void throwInvalidFormat(String format, Object... args)
    {
        // String.format renders null as "null", so throwInvalidArgument("listener", null) yields
        // "Invalid listener: null".
        String message = String.format(format, args);
        throwUnchecked(new IllegalArgumentException(message));
    }

    public static void throwInvalidUrl(URL value)
    {
        throwInvalidFormat("Invalid url: %s", value);
    }

    public static void throwInvalidPassword(String value)
    {
        throwInvalidFormat("Invalid password: %s", value);
    }

    public static void throwInvalidToken(String value)
    {
        throwInvalidFormat("Invalid token: %s", value);
    }

    public static void throwInvalidChannelName(String value)
    {
        throwInvalidFormat("Invalid channel name: %s", value);
    }

}
