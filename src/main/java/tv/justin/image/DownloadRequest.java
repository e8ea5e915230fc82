package tv.justin.image;

import android.graphics.Bitmap;

/**
 * An image download queued by ImageLoader, and its result.
 */
public class DownloadRequest {
  public final Object tag;
  public final String url;
  public final int width;
  public final int height;

  /** Cache key of the scaled image. */
  public final String key;
  public final ImageLoader.ImageListener listener;

  /** Downloads retried so far because the image could not be decoded. */
  public int retries;

  /** The image, or null when none could be had. */
  public Bitmap bitmap;

  public DownloadRequest(Object tag, String url, int width, int height, String key,
      ImageLoader.ImageListener listener) {
    this.tag = tag;
    this.url = url;
    this.width = width;
    this.height = height;
    this.key = key;
    this.listener = listener;
  }
}
