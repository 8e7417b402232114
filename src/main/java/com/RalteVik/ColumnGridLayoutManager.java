/*
 * Grid layout manager that, when DeviceUtils.isLargeScreen holds, replaces the requested span
 * count with the one whose column width comes closest to the screen width divided by the requested
 * count. The requested count stays in a field, and each computed count is handed straight to the
 * superclass. The computation runs on attach or, if the view has no width yet, after its next
 * global layout through SpanRefresher. The RecyclerView is held weakly and dropped on detach.
 */
package com.RalteVik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Starts empty, so computeSpanCount returns the requested count unchanged until the manager is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // computeSpanCount reads this field, so each recomputation starts from the count set
        // here; computed counts go to super.setSpanCount and leave it as it is.
        this.spanCount = spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Example: screen width 1200 and spanCount 3 give a target width of 400. For a view width of
     * 1600, 3 columns give 533 (delta 133), 4 give 400 (delta 0, best), and 5 give 320 (delta 80,
     * worse than the last), so the result is 4.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return newSpanCount;
        }
        // A width of 0 means the view has not been laid out, so the requested count is used for
        // now and recomputed after layout.
        if (recyclerView.getWidth() == 0) {
            // Set up trigger to lazily compute span count:
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRefresher(recyclerView));
            return newSpanCount;
        } else {
            // Ready to compute span count
            Context context = recyclerView.getContext();

            if (!DeviceUtils.isLargeScreen(context)) {
                return newSpanCount;
            }

            int viewWidth = recyclerView.getWidth();
            int maxElementWidth = DeviceUtils.getScreenWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int bestDelta = Integer.MAX_VALUE;
            int bestTestedDelta = Integer.MAX_VALUE;
            int deltaSpanCount = 0;
            // Tries at most nine counts, from spanCount to spanCount + 8, and stops early once the
            // delta grows compared with the previous try.
            while (deltaSpanCount < 9) {
                int currentElementWidth = viewWidth / (spanCount + deltaSpanCount);
                int currentDelta = Math.abs(currentElementWidth - maxElementWidth);
                if (currentDelta < bestDelta) {
                    bestDelta = currentDelta;
                    bestSpanCount = spanCount + deltaSpanCount;
                } else if (currentDelta > bestTestedDelta) {
                    return bestSpanCount;
                }
                bestTestedDelta = currentDelta;
                deltaSpanCount += 1;
            }
            return bestSpanCount;
        }
    }

    protected final class SpanRefresher implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefresher(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself, so each SpanRefresher recomputes only once; the
                // older method name is needed before Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Starts again from the stored requested count and goes through super, so the field
            // keeps the requested value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
