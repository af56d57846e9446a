/*
 * Stand-in for GeckoView (a browser engine that can't be had here): a session's display. It draws
 * nothing into its surface; a capture returns whatever pixels the surface holds.
 */
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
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

    public GeckoResult<Bitmap> capturePixels() {
        SurfaceInfo info = surface;
        if (info == null) return GeckoResult.fromException(new IllegalStateException("no surface"));
        GeckoResult<Bitmap> result = new GeckoResult<>();
        Bitmap bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888);
        try {
            // GeckoView reads the frame from its own compositor; here PixelCopy copies whatever
            // the surface holds, and a failed copy ends the result with PixelCopy's code.
            PixelCopy.request(info.surface, bitmap, code -> {
                if (code == PixelCopy.SUCCESS) result.complete(bitmap);
                else result.completeExceptionally(new IllegalStateException("pixel copy failed: " + code));
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException error) {
            result.completeExceptionally(error);
        }
        return result;
    }
}
