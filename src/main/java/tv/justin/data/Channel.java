/*
 * Channel parsed from JSON and exposed as a BroadcastItem.
 */
package tv.justin.data;

import org.json.JSONException;

import tv.justin.json.JsonMessage;
import tv.justin.json.JsonMessage.Json;

public class Channel extends JsonMessage implements BroadcastItem {

    @Json private String screen_cap_url_large;
    @Json private String title;
    @Json private long id;
    @Json private String screen_cap_url_huge;
    @Json private String screen_cap_url_small;
    @Json private String screen_cap_url_medium;
    @Json(alwaysRead = false) private int viewer_count;

    /**
     * Package-private; Stream reads it directly for getUser.
     */
    @Json String login;

    public Channel(String data) throws JSONException {
        super(data);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getThumbnailUrl() {
        // Of the four screen-capture sizes, only the large one is used as the thumbnail.
        return screen_cap_url_large;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUser() {
        return login;
    }

    @Override
    public int getViewCount() {
        return viewer_count;
    }

    /**
     * Always reports live and never favourite, whatever the parsed data holds.
     */
    public  boolean isLive() {
        return true;
    }
    @Override
    public  boolean isFavourite() {
        return false;
    }
}
