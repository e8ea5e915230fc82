/*
 * Background task that requests a fresh token and then the master playlist for one channel, and
 * reports the outcome to a listener. doInBackground runs fetchPlaylist on a worker thread. A
 * BaseError is stored in error, and null is returned in its place. onPostExecute then calls
 * onError with the stored error when the result is null, or onPlaylist otherwise. Exceptions that
 * are not BaseError are not caught here.
 */
package tv.justin.hls;

import android.os.AsyncTask;

import tv.justin.backend.call.ChannelTokenCall;
import tv.justin.backend.call.HlsPlaylistCall;
import tv.justin.error.BaseError;
import tv.justin.error.Errors;
import tv.justin.util.Tested;

@Tested
public class HlsPlaylistGetterTask extends AsyncTask
{
    private final String channel;
    private final PlaylistListener listener;
    /**
     * Written on the worker thread and read in onPostExecute. It is non-null whenever the result
     * is null.
     */
    private Throwable error;

    public interface PlaylistListener
    {
        void onPlaylist(String channelName, HlsPlaylist p);
        void onError(String channelName, Throwable e);
    }

    public HlsPlaylistGetterTask(String channelName, PlaylistListener listener)
    {
        this.channel = channelName;
        this.listener = listener;
        validate();
    }

    private void validate()
    {
        if ((channel == null) || (channel.length() == 0))
        {
            Errors.throwInvalidArgument("channel", channel);
        }
        if (listener == null)
        {
            Errors.throwInvalidArgument("listener", null);
        }
    }

    /**
     * The params are ignored. Nothing is cached between runs; each call makes both requests.
     */
    protected HlsPlaylist fetchPlaylist(String... params)
    {
        try
        {
            ChannelTokenCall tokenCall = new ChannelTokenCall(channel);
            ChannelToken token = (ChannelToken) tokenCall.execute();
            HlsPlaylistCall call = new HlsPlaylistCall(channel, token);
            return (HlsPlaylist) call.execute();
        }
        catch (BaseError e)
        {
            error = e;
            return null;
        }
    }

    protected void deliverResult(HlsPlaylist result)
    {
        // A null result means fetchPlaylist failed, so error holds the cause.
        if (result != null)
        {
            listener.onPlaylist(channel, result);
        }
        else
        {
            listener.onError(channel, error);
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return fetchPlaylist();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverResult((HlsPlaylist) result);
    }

}
