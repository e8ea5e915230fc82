/*
 * Specializes the broadcast list call so each JSON item in the list is parsed into a Stream. The
 * URL pattern is passed on unchanged.
 */
package tv.justin.oldbackend;

import org.json.JSONException;

import tv.justin.data.BroadcastItem;
import tv.justin.data.Stream;

public class StreamListCall extends BroadcastListCall {
    public StreamListCall(String urlPattern) {
        super(urlPattern);
    }

    @Override
    protected BroadcastItem parseItem(String json) throws JSONException {
        return new Stream(json);
    }
}
