/*
 * Reports a segment URL that could not be built from a variant URI and a segment file name.
 * HlsChannel.getSegmentUrl raises it with the MalformedURLException as cause. The three names are
 * kept in the message and also as fields for describe().
 */
package tv.justin.error;

public class InvalidMediaSegmentUriError extends BaseError
{
    private final String channel;
    private final String variantUri;
    private final String segmentUri;

    public InvalidMediaSegmentUriError(String channelName, String variantUri, String segmentUri, Throwable cause)
    {
        super(String.format("Invalid media segment uri (channel: %s, variant: %s, segment: %s).",
                            channelName, variantUri, segmentUri), cause);
        this.channel = channelName;
        this.variantUri = variantUri;
        this.segmentUri = segmentUri;
    }

    @Override
    public String describe()
    {
        return String.format("Channel: %s variant URI: %s segment URI: %s\n", channel, variantUri, segmentUri);
    }

}
