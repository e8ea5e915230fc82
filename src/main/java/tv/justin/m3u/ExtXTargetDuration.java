/*
 * Parses the target duration as whole seconds; a fraction like 9.5 raises M3UParseError.
 */
package tv.justin.m3u;

/**
 * #EXT-X-TARGETDURATION:seconds
 */
public class ExtXTargetDuration extends M3UEntry
{
    public final int duration;

    ExtXTargetDuration(String value)
    {
        duration = M3UFile.parseInt("EXT-X-TARGETDURATION", value);
    }
}
