package ru.syvilor.player;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder has a surface, as on a device; Robolectric's gives null. */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    /** One surface for all views: it is never released, so it is never finalised either. */
    private static Surface surface;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(0));
            return surface;
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, 1920, 1080);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
