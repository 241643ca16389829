/*
 * Grid layout manager that treats the requested span count as a base and, on devices where
 * ScreenUtils reports adaptive columns, widens it to fit the RecyclerView's actual width. The
 * recomputation happens when the manager is attached to a window. If the view has not been
 * measured yet, a one-shot global-layout listener repeats it after layout. Both paths call the
 * superclass setSpanCount directly, so the requested count stored in columns is never overwritten
 * by a computed one.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * The span count last requested through setSpanCount, which is the base for every
     * recomputation.
     */
    protected int columns;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        final int spanCount = computeSpanCount(columns);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }

    /**
     * Example: with a base of 2, a screen width of 1080 and a view width of 1920, the desired
     * column width is 540. A span of 3 gives |640−540|=100 and a span of 4 gives |480−540|=60,
     * both better than a span of 2 (420). A span of 5 gives 156, which is worse than 60, so the
     * loop stops and the result is 4. At most 9 spans, from the base up to base+8, are tried.
     */
    protected final int computeSpanCount(int originalSpanCount){
        int possibleSpanCount = originalSpanCount;
        final int loopCount = 9;
        RecyclerView view = recyclerRef.get();

        if (view == null) {
            return possibleSpanCount;
        } else if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
            return possibleSpanCount;
        }

        Context context = view.getContext();
        if (ScreenUtils.usesAdaptiveColumns(context)) {
            final int viewWidth = view.getWidth();
            final int screenWidthPx = ScreenUtils.getScreenWidth(context);
            final int desiredColumnWidthPx = screenWidthPx / originalSpanCount;
            int bestLoopResult = originalSpanCount;
            int latestLoopResult = Integer.MAX_VALUE;
            int leastResult = Integer.MAX_VALUE;
            // Pick the span count whose column width is closest to the desired width,
            // stopping once the difference starts growing again.
            for (int i = 0; i < loopCount; i++) {
                final int thisSpan = originalSpanCount + i;
                final int thisLoopResult = Math.abs((viewWidth / thisSpan) - desiredColumnWidthPx);
                if (thisLoopResult < leastResult) {
                    leastResult = thisLoopResult;
                    bestLoopResult = thisSpan;
                } else if (thisLoopResult > latestLoopResult) {
                    break;
                }
                latestLoopResult = thisLoopResult;
            }
            possibleSpanCount = bestLoopResult;
        }
        return possibleSpanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(columns);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
