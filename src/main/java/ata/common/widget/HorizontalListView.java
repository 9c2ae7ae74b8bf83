/*
 * Every touch goes through a GestureDetector before the children see it. A drag moves currentX
 * directly, a fling starts the Scroller, and both request a layout. onLayout recreates the
 * children only when flagged, measures them all to find maxX, and clamps currentX. It then places
 * the row shifted left by currentX and reposts itself each frame while a fling runs. Scroll-state
 * changes go to one optional listener, and the state returns to idle on finger lift with no fling,
 * or when a fling ends.
 */
package ata.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import ata.common.widget.HorizontalListView.OnScrollStateChangedListener.ScrollState;

/**
 * An AdapterView that lays out all of its adapter's views in one row and scrolls them sideways by
 * dragging and flinging. Every view stays a child, so it suits short lists.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * The listener is told only when the state actually changes between resting, dragging and
     * flinging.
     */
    public interface OnScrollStateChangedListener {
        enum ScrollState {
            SCROLL_STATE_IDLE,
            SCROLL_STATE_TOUCH_SCROLL,
            SCROLL_STATE_FLING
        }

        void onScrollStateChanged(ScrollState scrollState);
    }

    private ListAdapter adapter;
    /**
     * Set by setAdapter and by the data observer; onLayout clears it once the children are
     * rebuilt.
     */
    private boolean dataChanged;

    // How far the row is scrolled, from 0 to maxX.
    private int currentX;
    /**
     * Content width minus the view's width, never below 0, recomputed in every onLayout. Example:
     * children 900 px wide in all, in a 400 px view, give 500; a row narrower than the view gives
     * 0.
     */
    private int maxX;

    /**
     * Drives flings only; onLayout reads its offset itself rather than through computeScroll.
     */
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private OnScrollStateChangedListener scrollStateListener;
    private ScrollState scrollState = ScrollState.SCROLL_STATE_IDLE;

    /**
     * Both a change and an invalidation of the data rebuild all children on the next layout.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the last x minus the new x, so moving the finger left raises
                // currentX and shifts the content left. The cast drops fractions of a pixel, and
                // the range is clamped later in onLayout, not here.
                currentX += (int) distanceX;
                setScrollState(ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because the content moves against the finger: a leftward
                // fling (negative velocityX) raises currentX. The Scroller keeps its result within
                // 0..maxX.
                scroller.fling(currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                setScrollState(ScrollState.SCROLL_STATE_FLING);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The touch point is in this view's coordinates, like the children's hit rects. A
                // child's index equals its adapter position because onLayout adds exactly one
                // child per item, in order.
                Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hit);
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Swapping adapters moves the observer from the old adapter to the new one. It then resets
        // the scroll to the start, stops any fling and rebuilds the children.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(dataObserver);

        currentX = 0;
        scroller.forceFinished(true);
        dataChanged = true;
        requestLayout();
    }

    /**
     * No selection is kept; setSelection does nothing either.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        scrollStateListener = listener;
    }

    /**
     * The first child that shows at least in part, or null with no children.
     */
    public View getLeftmostChild() {
        for (int i = 0; i < getChildCount(); i++) {
            // Children sit left to right, so the first whose right edge is past 0 is the leftmost
            // one on screen.
            if (getChildAt(i).getRight() > 0) return getChildAt(i);
        }
        return null;
    }

    /**
     * The last child that shows at least in part, or null with no children.
     */
    public View getRightmostChild() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Scanning from the end, the first child starting before the right edge is the
            // rightmost one on screen.
            if (getChildAt(i).getLeft() < getWidth()) return getChildAt(i);
        }
        return null;
    }

    private void setScrollState(ScrollState state) {
        if (scrollState == state) return;
        scrollState = state;
        if (scrollStateListener != null) scrollStateListener.onScrollStateChanged(state);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The children are made again only when the adapter or its data change.
        if (dataChanged) {
            removeAllViewsInLayout();
            int count = adapter == null ? 0 : adapter.getCount();
            for (int i = 0; i < count; i++) {
                // No view is reused: each position gets getView with a null convertView.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Views without their own layout parameters get their natural width and the
                    // row's full height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout adds the child without asking for another layout while this one
                // runs.
                addViewInLayout(child, -1, params, true);
            }
            dataChanged = false;
        }

        int height = bottom - top;
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // Widths are measured without a limit, so each child takes the width it wants. Heights
            // are bounded by this view's height through the child's own height parameter.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
            contentWidth += child.getMeasuredWidth();
        }
        maxX = Math.max(0, contentWidth - getWidth());

        // A running fling supplies this frame's position.
        if (scroller.computeScrollOffset()) currentX = scroller.getCurrX();
        // A position pushed out of range, by a drag or by a row that shrank, is clamped and any
        // fling stops. Example: with maxX 500, currentX 620 becomes 500.
        if (currentX < 0 || currentX > maxX) {
            currentX = Math.max(0, Math.min(currentX, maxX));
            scroller.forceFinished(true);
        }

        // The first child starts at -currentX. With currentX 120 it spans from -120, and the next
        // child starts at -120 plus the first one's width.
        int childLeft = -currentX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }

        // A fling moves on by one layout per frame until the scroller stops.
        if (!scroller.isFinished()) {
            post(requestLayoutRunnable);
        } else if (scrollState == ScrollState.SCROLL_STATE_FLING) {
            // Only a fling turns idle here; a drag turns idle on finger lift in
            // dispatchTouchEvent.
            setScrollState(ScrollState.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gestures are seen before the children, so a drag that starts on a child still
        // scrolls the row.
        boolean handled = gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Idle is set on lift or cancel only when no fling is running, so a fling begun by this
        // lift keeps its state until onLayout sees it end.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            setScrollState(ScrollState.SCROLL_STATE_IDLE);
        }
        // The event still goes on to the children, so taps reach them, and the row reports it
        // handled if either side did.
        return super.dispatchTouchEvent(ev) || handled;
    }
}
