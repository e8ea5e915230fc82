/*
 * Lazily loads and caches a chain of channel token, master playlist, chosen variant and segment
 * list. Each fetch method first calls the one before it, so calling fetchSegmentList alone fills
 * in whatever is missing. The reset methods clear the chain from one level downward, and the next
 * fetch reloads those levels. The public methods wrap the fetches in retry loops; a 403 clears
 * everything, including the token, and tries again. setVariant must be called before segments are
 * requested, or fetchVariant throws VariantNotAvailableError for a null id.
 */
package tv.justin.hls;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.justin.backend.call.ChannelTokenCall;
import tv.justin.backend.call.HlsPlaylistCall;
import tv.justin.backend.call.MediaSegmentListCall;
import tv.justin.backend.http.HttpConnection;
import tv.justin.backend.http.HttpConnectionHandler;
import tv.justin.backend.http.HttpResponse;
import tv.justin.error.Errors;
import tv.justin.error.HttpConnectionError;
import tv.justin.error.InvalidHttpResponseError;
import tv.justin.error.InvalidMediaSegmentUriError;
import tv.justin.error.SequenceExpiredError;
import tv.justin.error.SequenceNotYetAvailableError;
import tv.justin.error.VariantNotAvailableError;
import tv.justin.util.Tested;
import tv.justin.util.Untested;

/**
 * Represents a live channel as tracked in HLS.
 * Provides methods for managing channel token,
 * M3U playlist and media segment download.
 */
@Tested
public class HlsChannel
{
    /** Channel name. */
    private final String channel;

    /** Access token for the live channel. */
    ChannelToken token;

    /** HLS playlist with all video variants. */
    HlsPlaylist playlist;

    /** Current live variant. */
    HlsVariant variant;

    /** Current list of media segments. */
    MediaSegmentList segmentList;

    /**
     * ID of the variant to use, selected through the quality choice.
     */
    private String variantId;

    public HlsChannel(String channelName)
    {
        channel = channelName;
        // Rejects a null or empty name at construction, so later calls can pass channel to the
        // backend calls without checking it.
        validateChannel();
    }

    @Untested
    private HttpConnection openConnection(URL url) throws IOException
    {
        HttpConnection connection;
        connection = HttpConnectionHandler.openConnection(url);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            // Any unexpected status is treated as 403, which makes callers reload the token.
            HttpResponse data = new HttpResponse(HttpURLConnection.HTTP_FORBIDDEN, null, null);
            // On failure the connection is closed before throwing. On success the caller owns the
            // open connection and reads from it through getInputStream.
            connection.disconnect();
            throw new InvalidHttpResponseError(url.toString(), data);
        }
        return connection;
    }

    private void validateChannel()
    {
        if ((channel == null) || (channel.length() == 0))
        {
            Errors.throwInvalidArgument("channel", channel);
        }
    }

    /** Reset channel as loaded so far. */
    private void resetAll()
    {
        token = null;
        playlist = null;
        variant = null;
        segmentList = null;
    }

    private void resetVariant()
    {
        variant = null;
        segmentList = null;
    }

    private void resetSegments()
    {
        segmentList = null;
    }

    @Untested
    public InputStream getSegmentStream(int sequenceNumber) throws IOException
    {
        // No retry count is kept; the loop ends only by returning a stream or through an exception
        // not caught here. Each pass re-reads the segment and URL through the cache, so a reset in
        // a catch block makes the next pass refetch.
        while (true)
        {
            try
            {
                MediaSegment upcoming;
                URL segmentUrl;
                HttpConnection connection;

                upcoming = getSegment(sequenceNumber);
                segmentUrl = getSegmentUrl(upcoming);
                connection = openConnection(segmentUrl);
                return connection.getInputStream();
            }
            catch (InvalidHttpResponseError e)
            {
                // openConnection reports every non-200 segment status as 403, so any failed
                // segment download clears the token and playlist too.
                if (e.getResponse().responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    resetAll();
                }
                else
                {
                    throw e;
                }
            }
            catch (SequenceNotYetAvailableError e)
            {
                // Token, playlist and variant stay cached, and only the list is reloaded.
                // SystemClock.sleep ignores interrupts.
                resetSegments();
                SystemClock.sleep(1000);
            }
            catch (HttpConnectionError e)
            {
                // Connection failures clear all cached state, so the token is also requested
                // again.
                resetAll();
            }
        }
    }

    /**
     * Returns the complete URL to the given segment.
     * This is populated from the current variant's URL and the segment's filename.
     */
    URL getSegmentUrl(MediaSegment segment)
    {
        try
        {
            URL url = new URL(variant.uri);
            String path = url.getPath();
            int pos = path.lastIndexOf('/');
            String prefix = pos != -1 ? path.substring(0, pos) : "";
            String newPath = prefix + "/" + segment.uri;
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), newPath);
        }
        catch (MalformedURLException e)
        {
            // Uses this.variant, which getSegment has already loaded before this method is reached
            // from getSegmentStream.
            throw new InvalidMediaSegmentUriError(this.channel, this.variant.uri, segment.uri, e);
        }
    }

    @Untested
    public HlsPlaylist getPlaylist()
    {
        // Only a 403 clears cached state and tries again. Any other invalid response propagates to
        // the caller.
        while (true)
        {
            try
            {
                fetchPlaylist();
                return playlist;
            }
            catch (InvalidHttpResponseError e)
            {
                if (e.getResponse().responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    resetAll();
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    public void setVariant(String id)
    {
        variantId = id;
        // Keeps the token and playlist, so the next fetch picks the new id from the cached
        // playlist without a network request for it.
        resetVariant();
    }

    @Untested
    public int getLastSequence()
    {
        // Drops any cached list first, so the newest list is fetched rather than one loaded
        // earlier.
        resetSegments();

        while (true)
        {
            try
            {
                fetchSegmentList();
                return segmentList.getLastSegment().sequence;
            }
            catch (InvalidHttpResponseError e)
            {
                if (e.getResponse().responseCode == HttpURLConnection.HTTP_FORBIDDEN)
                {
                    resetAll();
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    MediaSegment getSegment(int sequenceNumber)
    {
        fetchSegmentList();
        // Example: with a list holding 100 to 105, 106 is not yet available, 99 has expired and
        // 102 is returned.
        if (sequenceNumber > segmentList.getLastSegment().sequence)
        {
            throw new SequenceNotYetAvailableError(channel, sequenceNumber);
        }
        if (sequenceNumber < segmentList.getFirstSegment().sequence)
        {
            throw new SequenceExpiredError(channel, sequenceNumber);
        }
        return segmentList.getSegment(sequenceNumber);
    }

    void fetchToken()
    {
        if (token == null)
        {
            ChannelTokenCall call = new ChannelTokenCall(channel);
            // execute returns Object, so the result is cast to the type this call is expected to
            // produce.
            token = (ChannelToken) call.execute();
        }
    }

    void fetchPlaylist()
    {
        fetchToken();
        if (playlist == null)
        {
            // The playlist request needs the token, which is why fetchToken runs first.
            HlsPlaylistCall call = new HlsPlaylistCall(channel, this.token);
            playlist = (HlsPlaylist) call.execute();
        }
    }

    void fetchVariant()
    {
        fetchPlaylist();
        if (variant == null)
        {
            if (variantId != null)
            {
                // The loop does not break, so if two variants share an id the last match wins.
                for (Object o : playlist.variants)
                {
                    HlsVariant v = (HlsVariant) o;
                    if (variantId.equals(v.id))
                    {
                        variant = v;
                    }
                }
            }
            // Covers both a null variantId and an id missing from the playlist; the error message
            // shows "null" or the id.
            if (variant == null)
            {
                throw new VariantNotAvailableError(variantId);
            }
        }
    }

    void fetchSegmentList()
    {
        fetchVariant();
        if (segmentList == null)
        {
            // The segment list is requested with the variant alone; the token is not passed.
            MediaSegmentListCall call = new MediaSegmentListCall(this.variant);
            segmentList = (MediaSegmentList) call.execute();
        }
    }

}
