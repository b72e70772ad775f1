/*
 * Makes a WebView act as a vertical nested-scrolling child: each touch move is offered to the
 * nested scrolling parent before and after the WebView scrolls itself. The nested-scroll methods
 * all delegate to a NestedScrollingChildHelper. onTouchEvent starts the nested scroll on down and
 * stops it on up, cancel or a pointer change. The parent's scrolling moves this view in the
 * window, so the running shift is kept in nestedOffsetY and added to each event; this lets the
 * WebView see steady coordinates across the gesture.
 */
package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * {@link WebView} that takes part in nested scrolling as a {@link NestedScrollingChild}.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String LOG_TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Created in init by every constructor; all nested-scroll methods read it, so none of them may
     * run before init.
     */
    private NestedScrollingChildHelper childHelper;

    /**
     * Touch coordinates of members of the event stream tracked for drag scrolling
     */
    private int lastTouchY;

    /**
     * Offset in window reported by the nested scrolling parent
     */
    private final int[] scrollOffset = new int[2];

    /**
     * Distances consumed by the nested scrolling parent
     */
    private final int[] scrollConsumed = new int[2];

    /**
     * Tracking current nested pixel scroll offset for returning original motion event
     */
    private int nestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        // Has to come after the helper is assigned, because setNestedScrollingEnabled delegates to
        // childHelper.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no shift from the parent.
            nestedOffsetY = 0;
        }
        // Raw y is taken before the shift is applied, so lastTouchY and deltaY are measured in the
        // view's own coordinates.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        // Copied after the running offset is applied, so a move reaches the WebView shifted by the
        // parent's earlier movement in this gesture plus this move's own shifts, as down and up do.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastTouchY 500 and y 480 give deltaY 20.
                int deltaY = lastTouchY - y;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    // scrollOffset[1] is how far this view moved in the window while the parent
                    // scrolled; shifting the copy keeps the touch on the same content.
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracting that movement keeps the next delta from counting the view's own
                // shift as finger motion.
                lastTouchY = y - scrollOffset[1];
                // Predicts how much the WebView can take and clamps it at the top. With oldY 5 and
                // deltaY -20, newScrollY is 0, dyConsumed is -5 and dyUnconsumed is -15, and that
                // -15 is then offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - dyUnconsumed, 0, dyUnconsumed, scrollOffset)) {
                    // The same compensation as after the pre-scroll, this time for movement caused
                    // by the parent scrolling the leftover.
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // The WebView scrolls itself from the shifted copy, not from the original event.
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            // A second finger going down or up also ends the nested scroll, just as up and cancel
            // do.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // End NestedScroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enable) {
        childHelper.setNestedScrollingEnabled(enable);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
