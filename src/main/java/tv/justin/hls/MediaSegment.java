package tv.justin.hls;

import android.text.TextUtils;

import tv.justin.util.Tested;

/**
 * Encapsulates an HLS media segment of a given channel and variant.
 */
@Tested
public class MediaSegment
{
    /**
     * Sequence number of the segment.
     */
    public final int sequence;

    /**
     * File name (without any directory name) of the segment on the server.
     */
    public final String uri;

    /**
     * Media segment duration.
     */
    public final float duration;

    public MediaSegment(int sequenceNumber, String uri, float duration)
    {
        // No checks here; all values are stored as given.
        this.sequence = sequenceNumber;
        this.uri = uri;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result;

        if (object == this)
        {
            result = true;
        }
        else if (!(object instanceof MediaSegment))
        {
            result = false;
        }
        else
        {
            MediaSegment s = (MediaSegment) object;
            // TextUtils.equals treats two null URIs as equal. Duration is compared exactly with
            // ==.
            result =
                (sequence == s.sequence) &&
                TextUtils.equals(uri, s.uri) &&
                (duration == s.duration);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + sequence;
        result = 31 * result + uri.hashCode();
        result = 31 * result + Float.valueOf(duration).hashCode();
        return result;
    }

}
