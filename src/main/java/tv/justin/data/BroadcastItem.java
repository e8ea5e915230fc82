/*
 * Getters shared by Channel and Stream so either can be listed alike; extends Serializable.
 */
package tv.justin.data;

import java.io.Serializable;

public interface BroadcastItem extends Serializable {
    long getId();

    String getThumbnailUrl();

    String getTitle();

    String getUser();

    int getViewCount();

    boolean isFavourite();
}
