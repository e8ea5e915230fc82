package tv.justin.m3u;

/**
 * A URI line of an M3U file.
 */
public class M3UUri extends M3UEntry
{
    public final String uri;

    M3UUri(String uri)
    {
        this.uri = uri;
    }
}
