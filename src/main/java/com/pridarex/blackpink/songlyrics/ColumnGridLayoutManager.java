package com.pridarex.blackpink.songlyrics;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom LayoutManager aware of tablet vs. phone. For tablets it dynamically
 * determines the number of columns based on the RecyclerView width and the
 * screen width in pixels, while for phones the given column count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the layout manager from holding a detached view. While it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    // initialized with the minimum number of columns
    // set by setSpanCount in GridLayoutManager base class
    // can be adjusted upwards for larger screens
    protected int columnCount;

    /**
     * The base constructor calls the overridden setSpanCount, which sets columnCount. That field
     * has no initializer, so the value survives.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * If the given spanCount is for a tablet, attempts to adjust for best fit, or returns
     * spanCount for phones.
     *
     * @param spanCount Min column count
     * @return Optimal number of columns for screen
     */
    protected final int computeSpanCount(int spanCount) {
        int optSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            optSpanCount = spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // we don't know the width yet! Wait until it's known (on layout)
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            optSpanCount = spanCount;
            // and once we know the view width, re-execute this method to adjust
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            // For phones we honor spanCount and let the LayoutManager size the cards
            // For tablets we find the span count that requires the least adjustment
            if (DisplayUtils.isTablet(context)) {
                int minDiff = Integer.MAX_VALUE;
                int recyclerViewWidth = recyclerView.getWidth();

                // Candidates run from spanCount to spanCount + 8. The result is never below
                // spanCount.
                int iMaxDelta = 8;
                int minSpanCount = spanCount;
                // The target column width is the screen width divided by the minimum span count.
                // spanCount must be at least 1 here. Example: screen 1200, view 1000, span 3 gives
                // a target of 400. With 3 columns the diff is 67; with 4 columns it is 150, so the
                // loop stops and 3 is kept.
                int colWidthConstraint = DisplayUtils.getScreenWidth(context) / spanCount;
                int prevDiff = Integer.MAX_VALUE;
                for (int i = 0; i <= iMaxDelta; i++) {
                    int j = spanCount + i;
                    int colWidth = recyclerViewWidth / j;
                    int diff = Math.abs(colWidth - colWidthConstraint);
                    // Only interested if we are getting closer..
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSpanCount = j;
                    } else if (diff > prevDiff) {
                        // if it starts getting worse, quit digging
                        break;
                    }
                    prevDiff = diff;
                }
                optSpanCount = minSpanCount;
            }
        }
        return optSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // columnCount holds the last applied span count, so on tablets each recomputation starts
        // from the previous result and never lowers it.
        setSpanCount(computeSpanCount(columnCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference lets the detached view be released.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnCount follows every span change, including the one made by the base constructor.
        columnCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once, not on every later layout.
                // The removeGlobalOnLayoutListener name is the only one available before Jelly
                // Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // now that the width can be calculated, set the number of columns based on the screen attributes
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
