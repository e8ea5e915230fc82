/*
 * Java side of a native player. It forwards play, pause and destroy to native code by handle, and
 * native code calls back into onCompleted and onVideoSizeChanged, which pass the events on to an
 * optional listener. After destroy the handle is 0, and every control call throws
 * IllegalStateException.
 */
package tv.justin.jni;

import android.os.Handler;

public class OmxPlayer {
  private static final String tag = OmxPlayer.class.getSimpleName();

  static final String destroyedMessage = tag + " is destroyed.";

  private int handle;
  private Handler handler;
  private OmxPlayerListener listener;

  static {
    System.loadLibrary("nativeplayer");
  }

  OmxPlayer(int handle) {
    this.handle = handle;

    // Passes this instance to native code for the given handle before any control call can be
    // made.
    jniSetJavaInstance(handle);
    // new Handler() binds to the calling thread's Looper, so the player must be constructed on a
    // thread that has one.
    handler = new Handler();
  }

  public void play() {
    checkState(handle == 0, destroyedMessage);

    jniPlay(handle);
  }

  public void setListener(OmxPlayerListener listener) {
    this.listener = listener;
  }

  public void pause() {
    checkState(handle == 0, destroyedMessage);

    jniPause(handle);
  }

  public void destroy() {
    checkState(handle == 0, destroyedMessage);

    jniDestroy(handle);

    handle = 0;
  }

  @JniCallback
  public void onCompleted() {
    // The listener runs on whatever thread native code calls in on, since nothing here switches
    // threads. A null listener drops the event.
    if (listener != null) {
      listener.onCompleted();
    }
  }

  @JniCallback
  public void onVideoSizeChanged(final int width, final int height) {
    if (listener != null) {
      listener.onVideoSizeChanged(width, height);
    }
  }

  private void checkState(boolean condition, String message) {
    if (condition) {
      throw new IllegalStateException(message);
    }
  }

  private native void jniSetJavaInstance(int handle);
  private native void jniPlay(int handle);
  private native void jniPause(int handle);
  private native void jniDestroy(int handle);

  public interface OmxPlayerListener {
    void onCompleted();
    void onVideoSizeChanged(int width, int height);
  }
}
