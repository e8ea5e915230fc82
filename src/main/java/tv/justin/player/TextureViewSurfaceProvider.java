/*
 * Passes a TextureView's surface to a SurfaceSetListener and scales the view so video of a given
 * size either fits (letterboxed) or fills (cropped) it. The surface is created when the texture
 * becomes available and released when it is destroyed. The listener hears each new surface, and
 * null on destruction. A listener set later gets the current surface at once. Video size and zoom
 * changes reapply the scale, using the surface size recorded when the texture became available.
 */
package tv.justin.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public class TextureViewSurfaceProvider implements TextureView.SurfaceTextureListener, SurfaceProvider {
    private final TextureView textureView;

    /**
     * Created here from the SurfaceTexture and released here when the texture is destroyed. It is
     * null while no texture is available.
     */
    private Surface surface;

    private int videoWidth;
    private int videoHeight;

    private int surfaceWidth;
    private int surfaceHeight;

    private boolean zoomed;

    private SurfaceProvider.SurfaceSetListener surfaceSetListener;

    public TextureViewSurfaceProvider(TextureView textureView) {
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;

        updateTransform();
    }

    @Override
    public void setSurfaceSetListener(SurfaceProvider.SurfaceSetListener listener) {
        surfaceSetListener = listener;
        if (surfaceSetListener != null && surface != null) {
            surfaceSetListener.onSurfaceSet(surface);
        }
    }

    @Override
    public void setZoomed(boolean zoomed) {
        this.zoomed = zoomed;

        updateTransform();
    }

    @Override
    public boolean isZoomed() {
        return zoomed;
    }

    /**
     * Take video 1920x1080 on a 1080x1080 surface. With zoomed false, scaleY =
     * 1080*1080/1920/1080 = 0.5625, which fits the whole frame. With zoomed true, scaleX =
     * 1920*1080/1080/1080 ≈ 1.78, which fills the view by cropping.
     */
    public void updateTransform() {
        // true when the video is relatively wider than the surface
        boolean wider = videoWidth * surfaceHeight > surfaceWidth * videoHeight;
        // A zero video dimension resets both scales to 1. wider is computed before this check but
        // is not used in that case.
        if (videoWidth != 0 && videoHeight != 0) {
            // Fit mode shrinks the axis that would overflow, and zoom swaps the scaled axis so it
            // grows past 1 and crops. For example, video 1080x1920 on a 1080x1080 surface, not
            // zoomed, is not wider, so scaleX = 1080*1080/1920/1080 = 0.5625.
            if (!wider ^ zoomed) {
                textureView.setScaleX((float) videoWidth * surfaceHeight / videoHeight / surfaceWidth);
                textureView.setScaleY(1f);
            } else {
                textureView.setScaleX(1f);
                textureView.setScaleY((float) videoHeight * surfaceWidth / videoWidth / surfaceHeight);
            }
        } else {
            textureView.setScaleX(1f);
            textureView.setScaleY(1f);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The surface size is recorded only here, because size changes are ignored. The scale is
        // not reapplied until setVideoSize or setZoomed is called.
        surfaceWidth = width;
        surfaceHeight = height;
        surface = new Surface(surfaceTexture);

        if (surfaceSetListener != null) {
            surfaceSetListener.onSurfaceSet(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The surface is released before the listener hears null. Returning true lets
        // TextureView release the SurfaceTexture, which nothing here keeps.
        surface.release();
        surface = null;
        if (surfaceSetListener != null) {
            surfaceSetListener.onSurfaceSet(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
