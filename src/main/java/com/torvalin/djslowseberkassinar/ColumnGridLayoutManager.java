package com.torvalin.djslowseberkassinar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef;
    protected int spanCount;
    // The count given to the constructor, from which every computation starts.
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
        this.baseSpanCount = spanCount;
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }


    protected final class GlobalLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {

            // Deprecated method of observer removal kept for compatibility
            // with old Android versions.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                // Removed first so the listener runs once per registration.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager)
                    this.recyclerView.getLayoutManager();
            // Starts from the constructor's count, so a listener added on a re-attach does not
            // widen from the count last applied.
            lm.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }


    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = this.recyclerRef.get();

        if(recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view has not been laid out yet; the base count is used for now,
        // and the listener recomputes it after layout.
        if(recyclerView.getWidth() == 0) {

            ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                    new GlobalLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    layoutListener);

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if(ScreenMetrics.isAdaptiveLayout(context)) {

            int parentWidth = recyclerView.getWidth();
            // Example: a reference width of 1080 and spanCount 2 give a target of 540. In a
            // 1600-wide view, 2 columns are 800 wide (off by 260), 3 are 533 (off by 7) and 4 are
            // 400 (off by 140). The spread grows at 4, so 3 is returned.
            int targetColumnWidth = ScreenMetrics.getReferenceWidth(context) / spanCount;
            int minSpreadWidth = Integer.MAX_VALUE;
            int desiredSpanCount = spanCount;
            int previousSpreadWidth = Integer.MAX_VALUE;

            // Try up to nine counts, from spanCount up, and keep the one whose column
            // width comes closest to the target width.
            for(int i = 0; i < 9; i++) {

                int numColumns = spanCount + i;
                int actualColumnWidth = parentWidth / numColumns;
                int spreadWidth = Math.abs(actualColumnWidth -
                        targetColumnWidth);

                if(spreadWidth < minSpreadWidth) {

                    minSpreadWidth = spreadWidth;
                    desiredSpanCount = numColumns;

                } else if (spreadWidth > previousSpreadWidth) {

                    return desiredSpanCount;
                }

                previousSpreadWidth = spreadWidth;
            }

            return desiredSpanCount;

        } else {

            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        // A weak reference, so the layout manager does not keep a detached RecyclerView reachable.
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // this.spanCount already holds the result of any earlier computation, so a re-attach
        // starts again from the count given to the constructor.
        setSpanCount(computeSpanCount(this.baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
