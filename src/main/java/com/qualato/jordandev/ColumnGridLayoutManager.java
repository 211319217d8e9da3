package com.qualato.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the span count for this layout manager from the width of the attached RecyclerView.
     * This is called when the RecyclerView is attached and once it has been laid out.
     * @param availableSize The preferred number of columns
     * @return The number of columns that should appear
     */
    protected
    final
    int computeSpanCount(int availableSize) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            // We don't have a view. Just return the number of columns we were asked to use.
            return availableSize;
        }

        // If the RV hasn't yet been laid out, the width will be 0. We should wait until it has
        // a width to begin measuring.
        if (recyclerView.getWidth() == 0) {
            // The RV has not yet been measured. We need to observe the view tree to perform this
            // check again when it's loaded to ensure that we have the correct count.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener removes itself after the first layout. Each call made while the width
            // is 0 adds another one.
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            // Since we don't have a width, we don't care what the result here is.
            return availableSize;
        }

        Context context = recyclerView.getContext();
        boolean isVertical = ScreenUtils.isPortrait(context);
        if (isVertical) {
            int availableSpace = recyclerView.getWidth();
            // Column width the preferred count gives across the whole screen
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / availableSize;

            int runningdifference = Integer.MAX_VALUE;
            int minimizedColumn = availableSize;
            int previousDifference = Integer.MAX_VALUE;

            // Try up to eight more columns and keep the one whose width is closest to the target.
            for (int offset = 0; offset < 9; offset++) {
                int columnValue = availableSize + offset;
                // Integer division, so column widths are rounded down.
                final int columnvalueresult = Math.abs(availableSpace / columnValue - targetColumnWidth);
                if (columnvalueresult < runningdifference) {
                    minimizedColumn = columnValue;
                    // Smaller difference found. Update the running difference
                    runningdifference = columnvalueresult;
                } else if (columnvalueresult > previousDifference) {
                    // The difference grows again. No need to continue.
                    return minimizedColumn;
                }
                previousDifference = columnvalueresult;
            }
            return minimizedColumn;
        }
        return availableSize;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // The input is the count last set, so each recompute starts from the previous result
        // rather than the constructor argument.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final
        void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name of this call before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
