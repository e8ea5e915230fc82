package tv.justin.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import tv.justin.JTVApplication;
import tv.justin.util.JLog;

/**
 * Two-level bitmap cache: an LRU in memory and compressed files in the app's cache folder, each
 * kept within its size in bytes. Keys must be usable as file names (ImageLoader passes MD5 hashes).
 */
public class ImageCache {
  private final LruCache<String, Bitmap> memory;
  private final int maxDiskBytes;
  private File dir;

  public ImageCache(int maxMemoryBytes, int maxDiskBytes) {
    this.maxDiskBytes = maxDiskBytes;
    memory = new LruCache<String, Bitmap>(maxMemoryBytes) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
      }
    };
  }

  private File getFile(String key) {
    if (dir == null) {
      dir = new File(JTVApplication.getInstance().getCacheDir(), "images");
      dir.mkdirs();
    }
    return new File(dir, key);
  }

  /** Returns the image from memory, or null. */
  public Bitmap get(String key) {
    return memory.get(key);
  }

  /** Returns the image from disk (and keeps it in memory), or null. */
  public synchronized Bitmap load(String key) {
    final File file = getFile(key);
    final Bitmap bmp = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    if (bmp != null) {
      file.setLastModified(System.currentTimeMillis());
      memory.put(key, bmp);
    }
    return bmp;
  }

  /** Keeps the image in memory and on disk, dropping the least recently used files beyond the size. */
  public synchronized void put(String key, Bitmap bitmap) {
    memory.put(key, bitmap);
    final File file = getFile(key);
    OutputStream out = null;
    boolean written = false;
    try {
      out = new FileOutputStream(file);
      written = bitmap.hasAlpha() ? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
          : bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    } catch (IOException e) {
      JLog.logThrowable("ACME-Images", e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          written = false;
        }
      }
    }
    if (!written) {
      file.delete();
    }
    trimDisk();
  }

  private void trimDisk() {
    final File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    long total = 0;
    for (File f : files) {
      total += f.length();
      if (total > maxDiskBytes) {
        f.delete();
      }
    }
  }
}
