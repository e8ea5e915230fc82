/*
 * Stream parsed from JSON with a nested Channel, whose thumbnail and login it reuses for the
 * BroadcastItem getters.
 */
package tv.justin.data;

import org.json.JSONException;

import tv.justin.json.JsonMessage;
import tv.justin.json.JsonMessage.Json;

public class Stream extends JsonMessage implements BroadcastItem {
    @Json private long id;
    @Json private int channel_count;
    @Json(alwaysRead = false) private String title;
    /** Tells a live stream ("live") from an archived one; see isLive(). */
    @Json private String stream_type;
    @Json private boolean channel_subscription;
    @Json private Channel channel;

    /**
     * Computed once per object. Java runs this initializer after the superclass constructor
     * returns, so it sees whatever stream_type holds at that point.
     */
    private boolean isLive = "live".equals(this.stream_type);

    public Stream(String data) throws JSONException {
        super(data);
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getThumbnailUrl() {
        // Throws NullPointerException when channel is null; getUser does the same.
        return this.channel.getThumbnailUrl();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getUser() {
        return this.channel.login;
    }

    @Override
    public int getViewCount() {
        // The view count reported is channel_count.
        return this.channel_count;
    }

    public boolean isLive() {
        return this.isLive;
    }

    @Override
    public boolean isFavourite() {
        return this.channel_subscription;
    }
}
