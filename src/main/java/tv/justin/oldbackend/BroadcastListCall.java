/*
 * Fetches one page, a JSON array of broadcasts, per call, keeping offset between calls as the
 * paging state. Each array element becomes an item through the overridable parseItem, and
 * malformed JSON raises JsonParseError.
 */
package tv.justin.oldbackend;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import tv.justin.data.BroadcastItem;
import tv.justin.data.Channel;
import tv.justin.error.JsonParseError;

/**
 * Pages through a list. The URL pattern ends in limit=%d&offset=%d (filters may follow): load()
 * starts at the first page, getItems() fetches the current one, loadMore() moves to the next.
 */
public class BroadcastListCall extends BackendCall {
    static final int LIMIT = 20;

    private final String urlPattern;
    private int offset;

    public BroadcastListCall(String urlPattern) {
        super(false);
        this.urlPattern = urlPattern;
    }

    public void load() {
        offset = 0;
    }

    public void loadMore() {
        offset += LIMIT;
    }

    public List<BroadcastItem> getItems() {
        return (List<BroadcastItem>) execute();
    }

    @Override
    public Object execute() {
        // With LIMIT 20, after load() and two loadMore() calls, the pattern's two %d become
        // limit=20&offset=40.
        String body = request(String.format(urlPattern, LIMIT, offset), null);
        List<BroadcastItem> items = new ArrayList<BroadcastItem>();
        // A null body means the server answered with an error, and the page is returned empty.
        if (body != null) {
            try {
                JSONArray array = new JSONArray(body);
                for (int i = 0; i < array.length(); i++) {
                    items.add(parseItem(array.getJSONObject(i).toString()));
                }
            } catch (JSONException e) {
                throw new JsonParseError(body, e);
            }
        }
        return items;
    }

    protected BroadcastItem parseItem(String json) throws JSONException {
        return new Channel(json);
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the offset and requires the same class, so a ChannelListCall never
        // equals a BroadcastListCall with the same pattern.
        return o != null && o.getClass() == getClass()
                && urlPattern.equals(((BroadcastListCall) o).urlPattern);
    }

    @Override
    public int hashCode() {
        return urlPattern.hashCode();
    }
}
