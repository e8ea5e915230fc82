package tv.justin.oldbackend;

/**
 * A user's followed channels. It needs a logged-in user, and since following changes the list,
 * it is never served from the cache.
 */
public class ChannelListCall extends BroadcastListCall {
    public ChannelListCall(String urlPattern) {
        super(urlPattern);
    }

    @Override
    protected long getTimeout() {
        return 0;
    }
}
