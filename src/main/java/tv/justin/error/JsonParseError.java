package tv.justin.error;

/**
 * Indicates a problem when parsing a message in JSON format.
 */
public class JsonParseError extends BaseError
{
    private final String json;

    public JsonParseError(String data, Throwable cause)
    {
        super("JSON message parse error.", cause);
        json = data;
    }

    @Override
    public String describe()
    {
        // Braces around the raw text keep empty or multi-line input visible in the report.
        return String.format("JSON {\n%s\n}\n", json);
    }

}
