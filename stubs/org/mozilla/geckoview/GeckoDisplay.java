/* Stand-in for GeckoView (a browser engine that can't be had here): a session's display; it draws nothing. */
package org.mozilla.geckoview;

import android.view.Surface;

public class GeckoDisplay {
    public interface NewSurfaceProvider { void requestNewSurface(); }

    public static class SurfaceInfo {
        public final Surface surface;
        public final int width;
        public final int height;
        public final NewSurfaceProvider newSurfaceProvider;

        SurfaceInfo(Builder builder) {
            surface = builder.surface;
            width = builder.width;
            height = builder.height;
            newSurfaceProvider = builder.provider;
        }

        public static class Builder {
            private final Surface surface;
            private int width, height;
            private NewSurfaceProvider provider;
            public Builder(Surface surface) { this.surface = surface; }
            public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
            public Builder newSurfaceProvider(NewSurfaceProvider provider) { this.provider = provider; return this; }
            public SurfaceInfo build() { return new SurfaceInfo(this); }
        }
    }

    public final GeckoSession session;
    private SurfaceInfo surface;

    GeckoDisplay(GeckoSession session) { this.session = session; }

    public void surfaceChanged(SurfaceInfo info) { surface = info; }
    public void surfaceDestroyed() { surface = null; }
    public SurfaceInfo surfaceInfo() { return surface; }
}
