/*
 * Stand-in for GeckoView (a browser engine that can't be had here): the view that hosts a session
 * on a SurfaceView child, as the engine's does. It draws nothing and takes the touches it gets; a
 * page counts as at the top, unhandled, with vertical overscroll.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;
    private int dynamicToolbarMaxHeight;
    private int verticalClipping;

    public GeckoView(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public GeckoSession getSession() { return session; }

    public void setSession(GeckoSession session) {
        this.session = session;
        session.getAccessibility().setView(this);
    }

    public GeckoSession releaseSession() {
        GeckoSession released = session;
        if (released != null && released.getAccessibility().getView() == this) released.getAccessibility().setView(null);
        session = null;
        return released;
    }

    public void coverUntilFirstPaint(int color) { setBackgroundColor(color); }
    public void setDynamicToolbarMaxHeight(int height) { dynamicToolbarMaxHeight = height; }
    public void setVerticalClipping(int clippingHeight) { verticalClipping = clippingHeight; }
    public void requestNewSurface() {}

    public GeckoResult<Bitmap> capturePixels() {
        if (getWidth() <= 0 || getHeight() <= 0) return GeckoResult.fromException(new IllegalStateException("no surface"));
        return GeckoResult.fromValue(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return true; }

    public GeckoResult<PanZoomController.InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        super.onTouchEvent(event);
        return GeckoResult.fromValue(new PanZoomController.InputResultDetail(PanZoomController.INPUT_RESULT_UNHANDLED,
                PanZoomController.SCROLLABLE_FLAG_NONE, PanZoomController.OVERSCROLL_FLAG_VERTICAL));
    }
}
