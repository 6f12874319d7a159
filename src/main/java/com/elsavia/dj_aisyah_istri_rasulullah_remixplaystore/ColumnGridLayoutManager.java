package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of {@link GridLayoutManager} which adjusts the span count to the width of the
 * attached {@link RecyclerView}, so that each column comes close to an ideal column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the span count last passed to setSpanCount, so a recompute starts from the current
     * value.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /**
     * @param context    the context
     * @param spanCount  the minimum span count. The final span count may be larger than this amount.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Compute the grid span.
     * <p/>
     * Tries up to nine span counts starting at the given one and picks the one whose column width
     * is closest to the ideal column width.
     *
     * @param minSpanCount the smallest span count to try
     * @return the chosen span count
     */
    protected final int computeSpanCount(int minSpanCount) {
        int spanCount = minSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            // A width of 0 means the view has not been measured yet. The count is kept and
            // recomputed once, after the next global layout.
            if(recyclerView.getWidth() == 0) {
                // The view hand't been rendered yet, wait for the global layout event to be fired so
                // the measurement can be performed correctly before the columns are recalculated
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new LayoutListener(recyclerView));

                return spanCount;
            }

            Context context = recyclerView.getContext();
            int bestSpanCount = minSpanCount;

            if (ScreenUtils.isLargeScreen(context)) {
                // Caps the search at nine candidate counts above the minimum; the loop stops
                // before minSpanCount + 9.
                final int maxSpanCount = (minSpanCount + 9);
                final int widthInPixels = recyclerView.getWidth();
                // Target column width: a fixed width in dp, in pixels like the list width. For
                // example, 320dp on a 2x density screen gives 640.
                final int idealMaxColumnWidthInPx = context.getResources().getDimensionPixelSize(R.dimen.grid_column_width);
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;

                for(int i = 0; i < (maxSpanCount - minSpanCount); i++) {
                    int j = minSpanCount + i;
                    // Compares the real column width with the target. For example, 2560 px over 3
                    // columns gives 853, so diff = |853 - 640| = 213.
                    int diff = Math.abs((widthInPixels / j) - idealMaxColumnWidthInPx);

                    if(diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = j;
                    } else {
                        // The search stops as soon as the difference grows, since adding more
                        // columns only moves the width further from the target.
                        if(diff > previousDiff) {
                            break;
                        }
                    }

                    previousDiff = diff;
                }

                spanCount = bestSpanCount;
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // A weak reference keeps the layout manager from holding a detached RecyclerView in
        // memory.
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            // The view has been laid out; stop listening and recompute the span count
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The old name is needed below API 16, where removeOnGlobalLayoutListener does not
                // exist.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the enclosing manager's current spanCount as the new minimum, so counts can
            // only grow across recomputes.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
