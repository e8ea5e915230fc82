/*
 * Parses the playlist version number as an int, failing with M3UParseError.
 */
package tv.justin.m3u;

/**
 * #EXT-X-VERSION:number
 */
public class ExtXVersion extends M3UEntry
{
    public final int version;

    ExtXVersion(String value)
    {
        version = M3UFile.parseInt("EXT-X-VERSION", value);
    }
}
