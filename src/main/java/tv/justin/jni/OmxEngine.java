/*
 * Wraps a native engine handle that creates players bound to a MediaProducer and an Android
 * Surface. create() must come before createPlayer and destroy. A handle of 0 means not created,
 * and destroy returns the object to that state so it can be created again.
 */
package tv.justin.jni;

import android.view.Surface;

public class OmxEngine {
  private static final String tag = OmxEngine.class.getSimpleName();

  static final String alreadyCreatedMessage = tag + " is already created.";
  static final String notCreatedMessage = tag + " is not created.";

  private int handle;
  private boolean started;
  private boolean ready;

  static {
    System.loadLibrary("nativeplayer");
  }

  public void create() {
    checkState(handle != 0, alreadyCreatedMessage);

    handle = jniCreate();
  }

  public void destroy() {
    checkState(handle == 0, notCreatedMessage);

    jniDestroy(handle);

    handle = 0;
    // Both flags are cleared along with the handle, so a recreated engine starts with them false.
    started = false;
    ready = false;
  }

  public OmxPlayer createPlayer(MediaProducer producer,
                                Surface surface) {
    checkState(handle == 0, notCreatedMessage);
    checkArgument(producer == null, "Source must not be null.");
    checkArgument(surface == null, "Surface must not be null.");
    // This runs after the null check, so a missing surface is reported as IllegalArgumentException
    // rather than NullPointerException.
    checkArgument(!surface.isValid(), "Surface is invalid.");

    // producer.getHandle() throws IllegalStateException if the producer has not been created yet.
    int playerHandle = jniCreatePlayer(handle, producer.getHandle(),
                                       surface);
    return new OmxPlayer(playerHandle);
  }

  private void checkArgument(boolean condition, String message) {
    if (condition) {
      throw new IllegalArgumentException(message);
    }
  }

  private void checkState(boolean condition, String message) {
    if (condition) {
      throw new IllegalStateException(message);
    }
  }

  private native int jniCreate();
  private native void jniDestroy(int handle);
  private native int jniCreatePlayer(int handle, int sourceHandle,
                                     Surface surface);
}
