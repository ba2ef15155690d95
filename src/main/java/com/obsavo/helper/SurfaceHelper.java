/*
 * Creates two Surfaces for the native side, one for the layout and one for video, each drawn into
 * the GL texture whose handle the caller passes. A nested holder pairs a SurfaceTexture on that
 * texture with a Surface on the SurfaceTexture. Callers must create a pair before they attach,
 * detach or update it, because those calls dereference the texture field, which is null until
 * then. The layout pair also feeds the registered LinearLayoutSurface: activating hands it the
 * layout Surface, so the view draws into that texture instead of the window.
 */
package com.obsavo.helper;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.obsavo.iVRy.LinearLayoutSurface;

/**
 * Owns the Surfaces that the native side asks for on its GL textures: one for the layout (the
 * waiting view) and one for video. Each is a SurfaceTexture on the texture and a Surface on that.
 */
public class SurfaceHelper {

    /**
     * Both fields are null until create runs and again after destroy, and the two are always set
     * or cleared together.
     */
    private static class TextureSurface {
        SurfaceTexture texture;
        Surface surface;

        Surface create(int textureHandle)
        {
            texture = new SurfaceTexture(textureHandle);
            surface = new Surface(texture);
            return surface;
        }

        void destroy()
        {
            // Checking only the Surface is enough because the two fields change together, and a
            // second destroy does nothing.
            if(surface != null) {
                surface.release();
                texture.release();
                surface = null;
                texture = null;
            }
        }
    }

    /**
     * Both holders last as long as the helper; only the texture and Surface inside them are
     * replaced or cleared.
     */
    private final TextureSurface layout = new TextureSurface();
    private final TextureSurface video = new TextureSurface();
    /**
     * Stays null until setLayoutSurface is called.
     */
    private LinearLayoutSurface layoutSurface;

    public Surface createLayoutSurface(int textureHandle)
    {
        Surface surface = layout.create(textureHandle);
        // The waiting view fills the screen, so the layout texture takes the screen's size.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // For example, a 1080 by 1920 display gives buffers of 1080 by 1920 pixels.
        layout.texture.setDefaultBufferSize(metrics.widthPixels, metrics.heightPixels);
        return surface;
    }

    public Surface createVideoSurface(int textureHandle)
    {
        return video.create(textureHandle);
    }

    /**
     * SurfaceTexture accepts an attach only while it is detached from any GL context, so a detach
     * must come first.
     */
    public void attachLayoutSurfaceToContext(int textureHandle)
    {
        layout.texture.attachToGLContext(textureHandle);
    }

    public void attachVideoSurfaceToContext(int textureHandle)
    {
        video.texture.attachToGLContext(textureHandle);
    }

    public void detachLayoutSurfaceFromContext()
    {
        layout.texture.detachFromGLContext();
    }

    public void detachVideoSurfaceFromContext()
    {
        video.texture.detachFromGLContext();
    }

    /**
     * updateTexImage latches the newest frame into the texture, and it must run on the thread
     * whose GL context owns that texture.
     */
    public void updateLayoutSurface()
    {
        layout.texture.updateTexImage();
    }

    /**
     * The argument is ignored.
     */
    public void updateVideoSurface(int unused)
    {
        video.texture.updateTexImage();
    }

    public void destroyLayoutSurface()
    {
        layout.destroy();
    }

    public void destroyVideoSurface()
    {
        video.destroy();
    }

    public LinearLayoutSurface getLayoutSurface()
    {
        return layoutSurface;
    }

    public void setLayoutSurface(LinearLayoutSurface surface)
    {
        layoutSurface = surface;
    }

    /**
     * setLayoutSurface must come first. If the layout pair has not been created, this passes null,
     * and the view then draws to the window again.
     */
    public void activateLayoutSurface()
    {
        layoutSurface.setSurface(layout.surface);
    }

    /**
     * The null check lets this run before any layout view has been registered.
     */
    public void deactivateLayoutSurface()
    {
        if(layoutSurface != null) {
            layoutSurface.setSurface(null);
        }
    }
}
