/* Stand-in for GeckoView (a browser engine that can't be had here): touch handling results. */
package org.mozilla.geckoview;

/**
 * Holds only the input-result constants and their value type; GeckoView's PanZoomController also
 * takes touches and pans or zooms the page.
 */
public class PanZoomController {
    public static final int INPUT_RESULT_UNHANDLED = 0;
    public static final int INPUT_RESULT_HANDLED = 1;
    public static final int INPUT_RESULT_HANDLED_CONTENT = 2;
    public static final int INPUT_RESULT_IGNORED = 3;
    public static final int SCROLLABLE_FLAG_NONE = 0;
    public static final int SCROLLABLE_FLAG_TOP = 1;
    public static final int SCROLLABLE_FLAG_RIGHT = 2;
    public static final int SCROLLABLE_FLAG_BOTTOM = 4;
    public static final int SCROLLABLE_FLAG_LEFT = 8;
    public static final int OVERSCROLL_FLAG_NONE = 0;
    public static final int OVERSCROLL_FLAG_HORIZONTAL = 1;
    public static final int OVERSCROLL_FLAG_VERTICAL = 2;

    public static class InputResultDetail {
        private final int handledResult, scrollableDirections, overscrollDirections;

        public InputResultDetail(int handledResult, int scrollableDirections, int overscrollDirections) {
            this.handledResult = handledResult;
            this.scrollableDirections = scrollableDirections;
            this.overscrollDirections = overscrollDirections;
        }

        public int handledResult() { return handledResult; }
        public int scrollableDirections() { return scrollableDirections; }
        public int overscrollDirections() { return overscrollDirections; }
    }
}
