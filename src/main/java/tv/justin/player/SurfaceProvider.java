package tv.justin.player;

/**
 * Supplies the output surface and scales the view for the video size and visibility mode.
 */
public interface SurfaceProvider {
    void setVideoSize(int width, int height);

    void setSurfaceSetListener(SurfaceProvider$SurfaceSetListener listener);

    void setVisible(boolean visible);

    boolean isVisible();
}
