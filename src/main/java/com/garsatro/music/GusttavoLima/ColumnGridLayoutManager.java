package com.garsatro.music.GusttavoLima;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A "smart layout manager" for {@link android.support.v7.widget.RecyclerView}
 * which acts as a {@link GridLayoutManager}, except that it picks the number of columns
 * whose column width comes closest to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Attaches the RecyclerView to the layout manager. A weak reference to it is kept
     * so that the span count can be computed from its width.
     * @param recyclerView The RecyclerView.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Held weakly and cleared on detach, so this manager does not keep the view alive.
        // computeSpanCount falls back to its argument when the reference is empty.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The computed count is set on the grid alone, so spanCount stays the base of each
        // recomputation.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    /**
     * This is called when the RecyclerView is detached from its window. We take a cue from here
     * to clear the links to the RecyclerView.
     * @param recyclerView The RecyclerView.
     * @param recycler The RecyclerView's underlying recycler.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the starting value for later recomputation.
        this.spanCount = spanCount;
    }

    /**
     * Computes the number of columns to display, given a default parameter value.
     * @param defaultSpanCount The default parameter value, if the number of columns
     *                   can't be directly determined first.
     * @return The number of columns to display.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return defaultSpanCount;
        final int recyclerViewWidth = recyclerView.getWidth();
        // The width is 0 before the first layout pass. The listener removes itself after firing,
        // so it recomputes only once.
        if (recyclerViewWidth == 0) {
            // Not laid out yet; recompute once the layout pass is done.
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.hasTargetWidth(context)) {
            int bestSpanCount = defaultSpanCount;
            int minWidthDelta = Integer.MAX_VALUE;
            // The result always lies between defaultSpanCount and defaultSpanCount + 8. On equal
            // deltas, the smaller count is kept. Example: width 1080, base 2, average 300. Two
            // columns give 540 (delta 240), three give 360 (60), four give 270 (30), five give 216
            // (84). The loop stops and picks 4.
            float average = ScreenUtils.getTargetWidth(context) / defaultSpanCount;
            // Try up to nine column counts and stop once the width difference grows again.
            for (int i = 0; i < 9; i++) {
                int cols = defaultSpanCount + i;
                // Integer division drops the remainder before the value becomes a float, for
                // example 1080 / 7 = 154.
                float columnWidth = recyclerViewWidth / cols;
                int widthDelta = (int) Math.abs(columnWidth - average);
                if (widthDelta < minWidthDelta) {
                    bestSpanCount = cols;
                    minWidthDelta = widthDelta;
                }
                else if (widthDelta > minWidthDelta) {
                    break;
                }
            }
            return bestSpanCount;
        }
        else {
            return defaultSpanCount;
        }
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Earlier versions have only the
            // older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    };

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
}
