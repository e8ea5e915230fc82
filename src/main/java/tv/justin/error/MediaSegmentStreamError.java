package tv.justin.error;

/**
 * Error that indicates something goes wrong during media segment download.
 */
public class MediaSegmentStreamError extends BaseError
{

    public MediaSegmentStreamError(Throwable cause)
    {
        super("Media segment download error.", cause);
    }

    @Override
    public String describe()
    {
        // Returns null. Details live in the wrapped cause, which the crash report also prints.
        return null;
    }

}
