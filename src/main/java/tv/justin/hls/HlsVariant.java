package tv.justin.hls;

import tv.justin.error.Errors;
import tv.justin.util.Tested;

/**
 * Represents a quality variant HLS stream of a given channel.
 */
@Tested
@SuppressWarnings("unchecked")
public class HlsVariant implements Comparable
{
    /**
     * Declared from highest to lowest, so ordinal order is the reverse of bandwidth order.
     */
    public enum Quality
    {
        Highest,
        High,
        Medium,
        Low,
        Lowest,
    }

    /**
     * Bandwidth of the variant stream.
     * The value is always a non-negative number.
     */
    public final long bandwidth;

    /**
     * Horizontal width of the video in pixels.
     * The value is 0 if no resolution is given.
     * Must be a non-negative integer.
     */
    public final int width;

    /**
     * Vertical height of the video in pixels.
     * The value is 0 if no resolution is given.
     * Must be a non-negative integer.
     */
    public final int height;

    /**
     * Variant ID.
     * Guaranteed not to be null or empty.
     */
    public final String id;

    /**
     * URI of the variant playlist.
     * Guaranteed not to be null or empty.
     */
    public final String uri;

    /**
     * The quality of this variant.
     * If this is not set, it is null.
     */
    private Quality quality;

    public HlsVariant(String id, long bandwidth, int width, int height, String uri)
    {
        this.id = id;
        this.bandwidth = bandwidth;
        this.width = width;
        this.height = height;
        this.uri = uri;
        validate();
    }

    private void validate()
    {
        if ((id == null) || (id.length() == 0))
        {
            Errors.throwInvalidArgument("variant id", id);
        }
        if (bandwidth < 0)
        {
            Errors.throwInvalidArgument("bandwidth", bandwidth);
        }
        // Width and height are either both zero (no resolution) or both positive. For example,
        // 1280x0 and 0x720 are rejected, while 0x0 is accepted.
        if ((width < 0) || (height < 0) || ((width != 0) && (height == 0)) || ((width == 0) && (height != 0)))
        {
            Errors.throwInvalidArgument("resolution", String.format("%dx%d", width, height));
        }
        if ((uri == null) || (uri.length() == 0))
        {
            Errors.throwInvalidArgument("URI", uri);
        }
    }

    /**
     * Compares two variants by bandwidth.
     * Returns -1 / 0 / 1 for lower / same / higher bandwidth of this object compared to the given one.
     */
    public int compareBandwidth(HlsVariant info)
    {
        // Compares explicitly instead of subtracting, since a long difference cannot be returned
        // as an int without overflow.
        return bandwidth > info.bandwidth ? 1 : bandwidth < info.bandwidth ? -1 : 0;
    }

    public Quality getQuality()
    {
        return quality;
    }

    void setQuality(Quality quality)
    {
        this.quality = quality;
    }

    /**
     * Ordering uses bandwidth only, while equals compares all fields. Two different variants with
     * the same bandwidth therefore compare as 0.
     */
    @Override
    public int compareTo(Object object)
    {
        return compareBandwidth((HlsVariant) object);
    }

    /**
     * quality is left out of equals and hashCode, so labelling a variant does not change its
     * equality or hash.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result;

        if (object == this)
        {
            result = true;
        }
        else if (!(object instanceof HlsVariant))
        {
            result = false;
        }
        else
        {
            HlsVariant i = (HlsVariant) object;
            result =
                (id.equals(i.id)) &&
                (bandwidth == i.bandwidth) &&
                (width == i.width) &&
                (height == i.height) &&
                (uri.equals(i.uri));
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + id.hashCode();
        // Long.hashCode folds the upper and lower 32 bits together.
        result = 31 * result + Long.hashCode(bandwidth);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + uri.hashCode();
        return result;
    }

}
