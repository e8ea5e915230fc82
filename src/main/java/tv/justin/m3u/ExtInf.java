/*
 * Parses the duration before an EXTINF value's first comma; any title after it is dropped.
 */
package tv.justin.m3u;

/**
 * #EXTINF:duration,[title]
 */
public class ExtInf extends M3UEntry
{
    public final float duration;

    ExtInf(String value)
    {
        int comma = value.indexOf(',');
        duration = M3UFile.parseFloat("EXTINF", comma < 0 ? value : value.substring(0, comma));
    }
}
