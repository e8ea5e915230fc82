/*
 * Parses a media sequence value as an int; bad numbers raise M3UParseError.
 */
package tv.justin.m3u;

/**
 * #EXT-X-MEDIA-SEQUENCE:number
 */
public class ExtXMediaSequence extends M3UEntry
{
    public final int sequence;

    ExtXMediaSequence(String value)
    {
        sequence = M3UFile.parseInt("EXT-X-MEDIA-SEQUENCE", value);
    }
}
