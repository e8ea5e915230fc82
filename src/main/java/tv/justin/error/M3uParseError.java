package tv.justin.error;

/**
 * Error that indicates an M3U file parsing error.
 */
public class M3uParseError extends BaseError
{
    private final String m3u;

    public M3uParseError(String data, Throwable cause)
    {
        super("M3U parse error.", cause);
        this.m3u = data;
    }

    @Override
    public String describe()
    {
        // Braces around the raw text keep empty or multi-line input visible.
        return String.format("M3U {\n%s\n}\n", m3u);
    }

}
