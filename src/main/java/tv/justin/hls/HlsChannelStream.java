/*
 * Presents a live channel as successive reads into ByteBuffers, fetching one media segment at a
 * time through HlsChannel. Each read does its setup steps in order: it selects the variant for the
 * requested quality once, picks the starting sequence once, and loads the current segment when
 * none is buffered. It then copies bytes and moves to the next sequence once the segment is used
 * up. Failures while loading reach the caller as MediaSegmentStreamError.
 */
package tv.justin.hls;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import tv.justin.error.BaseError;
import tv.justin.error.Errors;
import tv.justin.error.MediaSegmentStreamError;
import tv.justin.util.Untested;

public class HlsChannelStream
{
    private final HlsChannel channel;
    private final HlsVariant.Quality quality;
    /**
     * Makes selectVariant fetch the playlist and set the variant only on the first read.
     */
    private boolean qualityApplied;
    // The sequence number of the next
    // media segment to download.
    private int sequence;
    /**
     * Bytes of the current segment; null means the next read must load one.
     */
    private byte[] data;

    // The position within the current media segment to read from next.
    private int position;
    /**
     * False until the first segment loads; it decides whether the leading bytes of a segment are
     * skipped.
     */
    private boolean headerSeen;

    public HlsChannelStream(HlsChannel channel, HlsVariant.Quality quality)
    {
        this.channel = channel;
        this.quality = quality;
        checkArguments();
    }

    private void checkArguments()
    {
        if (channel == null)
        {
            Errors.throwInvalidArgument("HLS channel", null);
        }
        if (quality == null)
        {
            Errors.throwInvalidArgument("quality", null);
        }
    }

    private int copyToBuffer(ByteBuffer out, int count)
    {
        int available = data.length - position;
        // Copies the smaller of count and the remaining bytes. Example: a 1000-byte segment at
        // position 900 with count 500 copies 100 bytes and leaves position at 1000. ByteBuffer.put
        // throws BufferOverflowException if out has less room than that.
        int bytes = count < available ? count : available;
        out.put(data, position, bytes);
        position += bytes;
        return bytes;
    }

    private void selectVariant()
    {
        if (!qualityApplied)
        {
            HlsPlaylist playlist = channel.getPlaylist();
            String variantId = playlist.getVariantId(quality);
            channel.setVariant(variantId);
            qualityApplied = true;
        }
    }

    private void initSequence()
    {
        // Zero serves as "not yet set". Example: if the newest sequence is 57, reading starts at
        // 55.
        if (sequence == 0)
        {
            int last = channel.getLastSequence();
            // Start two segments behind the newest one.
            sequence = last - 2;
        }
    }

    private void ensureLoaded()
    {
        if (data == null)
        {
            try
            {
                loadSegment();
            }
            catch (IOException e)
            {
                // IOException and BaseError (including SequenceExpiredError) are both wrapped, so
                // read reports load failures as a single error type.
                throw new MediaSegmentStreamError(e);
            }
            catch (BaseError e)
            {
                throw new MediaSegmentStreamError(e);
            }
        }
    }

    private void loadSegment() throws IOException
    {
        InputStream input = channel.getSegmentStream(sequence);
        try
        {
            // Only the first segment is kept whole. skipFully throws EOFException when a segment
            // is shorter than 752 bytes, and ensureLoaded wraps that exception.
            if (headerSeen)
            {
                // Skip the first 752 bytes of every segment except the first one.
                ByteStreams.skipFully(input, 752);
            }
            else
            {
                headerSeen = true;
            }
            data = ByteStreams.toByteArray(input);
        }
        finally
        {
            // Closes the stream even when the skip or the read fails.
            input.close();
        }
    }

    private void advanceIfDone()
    {
        // Once the last byte has been copied, the next sequence is selected and the buffer is
        // cleared, so the next read loads that segment.
        if (position == data.length)
        {
            sequence++;
            data = null;
            position = 0;
        }
    }

    @Untested
    public int read(ByteBuffer to, int count)
    {
        selectVariant();
        initSequence();
        ensureLoaded();
        if (data != null)
        {
            // Returns the number of bytes copied, which is fewer than count when the segment ends.
            // An empty segment returns 0 and advances.
            int ret = copyToBuffer(to, count);
            advanceIfDone();
            return ret;
        }
        else
        {
            return 0;
        }
    }

}
