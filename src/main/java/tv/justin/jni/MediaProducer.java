/*
 * Wraps a native media producer fed from a direct ByteBuffer and identified by an int handle that
 * native code returns from create(). A handle of 0 means not created: create() requires 0, while
 * getHandle, signalEof, updateMarker and destroy require a nonzero handle and throw
 * IllegalStateException otherwise.
 */
package tv.justin.jni;

import java.nio.ByteBuffer;

public class MediaProducer {
  private static final String tag = MediaProducer.class.getSimpleName();

  static final String alreadyCreatedMessage = tag + " is already created.";
  static final String notCreatedMessage = tag + " is not created.";

  public final ByteBuffer buffer;
  private int handle;

  static {
    System.loadLibrary("nativeplayer");
  }

  public MediaProducer(ByteBuffer buffer) {
    // The null check must come first, because the direct-buffer check on the next line would
    // otherwise throw NullPointerException.
    checkArgument(buffer == null, "Buffer must not be null.");
    checkArgument(!buffer.isDirect(), "Buffer must be a direct buffer.");

    this.buffer = buffer;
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

  public int getHandle() {
    checkState(handle == 0, notCreatedMessage);

    return handle;
  }

  public void create() {
    checkState(handle != 0, alreadyCreatedMessage);

    handle = jniCreate(buffer);
  }

  public void signalEof() {
    checkState(handle == 0, notCreatedMessage);

    jniSignalEof(handle);
  }

  public void destroy() {
    checkState(handle == 0, notCreatedMessage);

    jniDestroy(handle);

    // Resetting to 0 makes later calls fail their state checks and lets create() be called again.
    handle = 0;
  }

  public int updateMarker(int marker) {
    checkState(handle == 0, notCreatedMessage);

    return jniUpdateMarker(handle, marker);
  }

  private native int jniCreate(ByteBuffer buffer);
  private native void jniSignalEof(int handle);
  private native void jniDestroy(int handle);
  private native int jniUpdateMarker(int handle, int marker);
}
