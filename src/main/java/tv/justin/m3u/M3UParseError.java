package tv.justin.m3u;

/**
 * Thrown when a text is not a well-formed M3U playlist.
 */
public class M3UParseError extends RuntimeException
{
    public M3UParseError(String message)
    {
        super(message);
    }
}
