/*
 * Raised by HlsChannel.getSegment when the requested sequence is below the first segment of the
 * current list. getSegmentStream does not catch it, so it reaches HlsChannelStream, which wraps it
 * in MediaSegmentStreamError.
 */
package tv.justin.error;

/**
 * Error that indicates an expired media sequence.
 */
public class SequenceExpiredError extends BaseError
{
    private final String channel;
    private final int sequence;

    public SequenceExpiredError(String channelName, int sequenceNumber)
    {
        super(String.format("Media sequence %d on channel %s has been expired.", sequenceNumber, channelName), null);
        this.channel = channelName;
        this.sequence = sequenceNumber;
    }

    @Override
    public String describe()
    {
        return String.format("Channel: %s sequence: %d\n", channel, sequence);
    }

}
