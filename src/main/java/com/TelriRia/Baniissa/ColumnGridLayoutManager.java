/*
 * Lays out a grid whose column count can change with the width of the attached RecyclerView. The
 * count set through setSpanCount is kept in columnCount, and the count actually shown is worked
 * out from it. On attach, computeSpanCount runs at once, or defers to a one-shot layout listener
 * if the view has no width yet. In landscape it may pick a larger count; in portrait it keeps the
 * requested count.
 */
package com.TelriRia.Baniissa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty so that computeSpanCount returns the requested count unchanged before the view
     * is attached. It is reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int columnCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean the listener has to be removed under the older method name.
            // Removing it makes the update run only once per registration.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // called when the RecyclerView.getWidth has been calculated; the computed count
            // bypasses setSpanCount, so columnCount keeps the requested count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));

        }
    }

    protected final int computeSpanCount(final int colCount) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return colCount;
        }
        // A new SpanCountUpdater is added each time this branch is reached while the width is
        // still zero.
        if (rv.getWidth() == 0) {
            // this is too early to call, getWidth is always 0, listen until width is set
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return colCount;
        }

        final Context cxt = rv.getContext();
        if(DisplayUtils.isLandscape(cxt)){
            final int recyclerWidth = rv.getWidth();
            final int screenHeight = DisplayUtils.getScreenHeight(cxt);
            // Example: width 1920, screen height 1080 and colCount 3 give a desired width of 360.
            // Trying 3, 4, 5 and 6 columns gives widths of 640, 480, 384 and 320, which differ
            // from 360 by 280, 120, 24 and 40. Since 40 is worse than the previous 24, the loop
            // stops and returns 5.
            int desiredColumnWidth = screenHeight / colCount;

            int bestDiff = Integer.MAX_VALUE;
            int bestColCount = colCount;
            int prevDiff = Integer.MAX_VALUE;

            // Tries at most nine counts, starting at the requested one and never going below it.
            // It stops early once the difference starts growing again.
            for (int currColCount = colCount; currColCount < colCount + 9; currColCount++) {
                final int currColumnWidth = recyclerWidth / currColCount;
                final int currDiff = Math.abs(currColumnWidth - desiredColumnWidth);

                if (currDiff < bestDiff) {
                    bestDiff = currDiff;
                    bestColCount = currColCount;
                } else if (currDiff > prevDiff) {
                    break;
                }

                prevDiff = currDiff;
            }
            return bestColCount;
        } else {
            return colCount;
        }
    }

    public ColumnGridLayoutManager(Context cxt, int colCount) {
        super(cxt, colCount);
    }

    @Override
    public void setSpanCount(int colCount) {
        // Records the requested count; computed counts go to the superclass directly, so each
        // recomputation starts from the requested count.
        super.setSpanCount(colCount);
        this.columnCount = colCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

}
