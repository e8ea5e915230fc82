/*
 * Raised by HlsChannel.getSegment when the requested sequence is above the newest listed segment.
 * getSegmentStream catches it, drops only the cached segment list, waits one second and tries
 * again.
 */
package tv.justin.error;

/**
 * Error that indicates a media sequence that is not available yet.
 */
public class SequenceNotYetAvailableError extends BaseError
{
    private final String channel;
    private final int sequence;

    public SequenceNotYetAvailableError(String channelName, int sequenceNumber)
    {
        super(String.format("Media sequence %d on channel %s is not available yet.", sequenceNumber, channelName), null);
        this.channel = channelName;
        this.sequence = sequenceNumber;
    }

    @Override
    public String describe()
    {
        return String.format("Channel: %s sequence: %d\n", channel, sequence);
    }

}
