package tv.justin.error;

/**
 * Base class for errors raised by the application.
 */
public abstract class BaseError extends RuntimeException
{

    public BaseError(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Returns a description that contains additional information about this error.
     */
    public abstract String describe();

    /**
     * Appends the cause as "<message> <CauseSimpleName>: <cause message>", e.g. "HTTP connection
     * error. IOException: timeout". Without a cause the message is unchanged.
     */
    @Override
    public String getMessage()
    {
        String message = super.getMessage();
        Throwable cause = this.getCause();

        if (cause != null)
        {
            message = String.format("%s %s: %s", message, cause.getClass().getSimpleName(), cause.getMessage());
        }

        return message;
    }

}
