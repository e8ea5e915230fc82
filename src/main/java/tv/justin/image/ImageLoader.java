package tv.justin.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import tv.justin.backend.http.HttpConnection;
import tv.justin.backend.http.HttpConnectionHandler;
import tv.justin.thread.TaskHandler;
import tv.justin.thread.TaskHandler.BackgroundCallback;
import tv.justin.thread.TaskHandler.ForegroundCallback;
import tv.justin.util.JLog;
import tv.justin.util.Utils;

public class ImageLoader implements IImageLoader, TaskHandler.BackgroundCallback,
    TaskHandler.ForegroundCallback {

  /**
   * Singleton instance.
   */
  private static final ImageLoader instance = new ImageLoader();

  /**
   * Maximum number of images to download concurrently.
   */
  private static final int MAX_DOWNLOADS = 4;

  /**
   * Size limits handed to the image cache.
   */
  private static final int MAX_CACHE_SIZE = (2 * 1024 * 1024);

  private static final int MAX_DISK_SIZE = (MAX_CACHE_SIZE * 8);

  /**
   * Number of times to retry a download whose image could not be decoded.
   */
  private static final int MAX_RETRIES = 5;

  /**
   * Cache of downloaded and scaled image bitmaps.
   */
  private ImageCache cache = new ImageCache(MAX_CACHE_SIZE, MAX_DISK_SIZE);

  private int activeCount;

  private volatile boolean paused;

  private ArrayList pendingRequests = new ArrayList();

  private ArrayList pausedTags = new ArrayList();

  private ImageLoader() {
  }

  private static final Bitmap scaleAndCrop(Bitmap bmp, int maxWidth, int maxHeight) {
    JLog.logObject(ImageLoader.class, maxWidth, maxHeight);

    final int width = bmp.getWidth(), height = bmp.getHeight();
    int outWidth = maxWidth, outHeight = maxHeight;
    if ((outWidth < width || outHeight < height) && !(outWidth == 0 && outHeight == 0)) {
      if (outWidth == 0) {
        outWidth = ((outHeight * width) / height);
      } else if (outHeight == 0) {
        outHeight = ((outWidth * height) / width);
      }

      Bitmap cBmp;
      int cropWidth = (outWidth * height);
      int cropHeight = (outHeight * width);
      if (cropHeight > cropWidth) {
        cropWidth = (cropWidth * width) / cropHeight;
        int x = ((width - cropWidth) / 2);
        JLog.debug("ACME-Images", "Cropping image width (%d x %d => %d x %d)...", width,
            height, cropWidth, height);
        cBmp = Bitmap.createBitmap(bmp, x, 0, cropWidth, height);
        if (cBmp != bmp) {
          bmp.recycle();
          bmp = cBmp;
        }

        JLog.debug("ACME-Images", "Width cropped.");
      } else if (cropWidth > cropHeight) {
        cropHeight = (cropHeight * height) / cropWidth;
        int y = ((height - cropHeight) / 2);
        JLog.debug("ACME-Images", "Cropping image height (%d x %d => %d x %d)...", width,
            height, width, cropHeight);
        cBmp = Bitmap.createBitmap(bmp, 0, y, width, cropHeight);
        if (cBmp != bmp) {
          bmp.recycle();
          bmp = cBmp;
        }

        JLog.debug("ACME-Images", "Height cropped.");
      }

      return Bitmap.createScaledBitmap(bmp, outWidth, outHeight, true);
    }

    return bmp;
  }

  public static ImageLoader getInstance() {
    return instance;
  }

  private synchronized void processNextRequest() {
    JLog.logObject(this);

    DownloadRequest request;
    if (!paused && !pendingRequests.isEmpty() && activeCount < MAX_DOWNLOADS) {
      request = (DownloadRequest) pendingRequests.remove(0);
      TaskHandler.getInstance().runInBackground(this, request);
      ++activeCount;
    }
  }

  private synchronized void enqueueRequest(DownloadRequest request) {
    JLog.logObject(this, request.url);

    pendingRequests.add(request);
    processNextRequest();
  }

  private synchronized void onDownloadFinished(DownloadRequest request) {
    JLog.logObject(this, request);

    --activeCount;
    if (request != null) {
      TaskHandler.getInstance().runOnMain(this, request);
    }

    processNextRequest();
  }

  /**
   * Returns the cached image for the given URL and size, or queues a download
   * and returns <code>null</code>. Downloaded images larger than the given
   * size are cropped and scaled to it (a dimension of 0 keeps the image's
   * aspect ratio) and handed to the listener.
   * 
   * @param tag Passed back to the listener together with the image.
   * @param url The URL that points to the image's remote location.
   * @param maxWidth The width for downloaded images.
   * @param maxHeight The height for downloaded images.
   * @param listener Receives the result of the download.
   * @return The cached <code>Bitmap</code>, or <code>null</code> if there is
   *         none.
   */
  public Bitmap loadImage(Object tag, String url, int maxWidth, int maxHeight,
      ImageListener listener) {
    JLog.logObject(this, tag, url, maxWidth, maxHeight, listener);
    JLog.debug("ACME-Images", "Image request: %s, %d, %d, %s", url, maxWidth, maxHeight,
        listener.getClass().getSimpleName());
    if (!TextUtils.isEmpty(url)) {
      final String hash = Utils.md5(String.format("%s %d %d", url, maxWidth, maxHeight));
      Bitmap retval = null;
      synchronized (this) {
        retval = cache.get(hash);
      }

      if (retval != null) {
        JLog.debug("ACME-Images", "Returning image for url: %s", url);
        return retval;
      }

      final DownloadRequest request = new DownloadRequest(tag, url, maxWidth, maxHeight, hash,
          listener);
      enqueueRequest(request);
    }

    return null;
  }

  @Override
  public void onForeground(Object data) {
    notifyListener((DownloadRequest) data);
  }

  /**
   * Pauses or resumes starting queued downloads for the given origin.
   * Downloads stay paused as long as any origin has paused them.
   * 
   * @param tag Identifies the origin.
   * @param paused True to pause, false to resume.
   */
  public synchronized void setPaused(Object tag, boolean paused) {
    JLog.logObject(this, tag, paused);

    if (paused) {
      if (pausedTags.isEmpty()) {
        this.paused = true;
      }

      if (!pausedTags.contains(tag)) {
        pausedTags.add(tag);
      }
    } else {
      pausedTags.remove(tag);
      if (pausedTags.isEmpty()) {
        this.paused = false;
        processNextRequest();
      }
    }
  }

  /*
   * Removes the pending request with this url for the listener
   * 
   * @param url Pending request for this url will be removed
   * 
   * @param listener Pending request registered with this listener will be removed
   */
  public synchronized void removeRequest(String url, ImageListener listener) {
    JLog.logObject(this, url, listener);
    JLog.debug("ACME-Images", "Remove request: %s, %s", url, listener.getClass()
        .getSimpleName());
    final Iterator iterator = pendingRequests.iterator();
    while (iterator.hasNext()) {
      DownloadRequest request = (DownloadRequest) iterator.next();
      if (listener == request.listener && url.equals(request.url)) {
        iterator.remove();
      }
    }
  }

  public void download(DownloadRequest request) {
    JLog.logObject(this, request.url);

    JLog.debug("ACME-Images", "Downloading image: %s", request.url);
    Bitmap bmp = cache.load(request.key);
    boolean retrying = false;

    if (bmp == null) {
      InputStream is = null;
      HttpConnection conn = null;
      try {
        URL aURL = new URL(request.url);

        conn = HttpConnectionHandler.openConnection(aURL);
        conn.setReadTimeout(10000);

        is = conn.getInputStream();
        bmp = BitmapFactory.decodeStream(new BufferedInputStream(is));
        if (bmp != null) {
          // Resize the image if a request was made for a fixed size
          Bitmap image = scaleAndCrop(bmp, request.width, request.height);
          if (image != bmp) {
            bmp.recycle();
            bmp = image;
          }

          cache.put(request.key, bmp);
        } else if (request.retries < MAX_RETRIES) {
          ++request.retries; // Increase the retry count
          retrying = true;
          enqueueRequest(request);
        }
      } catch (IOException e) {
        JLog.logThrowable("ACME-Images", e);
      } catch (OutOfMemoryError e) {
        JLog.error("ACME-Images", "OutOfMemoryError: %s", e.getMessage());
      } finally {
        Closeables.closeQuietly(is);
        if (conn != null) {
          conn.disconnect();
        }
      }
    }

    request.bitmap = bmp;
    // A queued retry tells the listener when it finishes.
    onDownloadFinished(retrying ? null : request);
  }

  @Override
  public void onBackground(Object request) {
    download((DownloadRequest) request);
  }

  public void notifyListener(DownloadRequest request) {
    JLog.logObject(this, request.url);

    request.listener.onImageLoaded(request.tag, request.bitmap);
  }

    /**
     * Interface for receiving a response from loadImage().
     */
    public interface ImageListener {
        public void onImageLoaded(Object tag, Bitmap image);
    }
}
