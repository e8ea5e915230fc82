package tv.justin.image;

import android.graphics.Bitmap;

/**
 * Interface for receiving a response from loadImage().
 */
public interface ImageLoader$ImageListener {
  public void onImageLoaded(Object tag, Bitmap image);
}
