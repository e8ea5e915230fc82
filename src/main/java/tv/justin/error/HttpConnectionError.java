package tv.justin.error;

/**
 * Error that indicates any HTTP connection issue.
 */
public class HttpConnectionError extends BaseError
{

    public HttpConnectionError(Throwable cause)
    {
        super("HTTP connection error.", cause);
    }

    /**
     * No extra details, so the crash report section shows "null" here.
     */
    @Override
    public String describe()
    {
        return null;
    }

}
