package tv.justin.jni;

/**
 * Receives playback events forwarded by OmxPlayer's native callbacks.
 */
public interface OmxPlayer$OmxPlayerListener {
  void onCompleted();
  void onVideoSizeChanged(int width, int height);
}
