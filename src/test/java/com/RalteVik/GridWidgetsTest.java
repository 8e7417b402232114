/*
 * Tests ColumnGridLayoutManager's span count against the view width and the screen size. Also
 * tests DetachingRecyclerView dropping its adapter when it is removed from the window. layOutGrid
 * starts an activity, adds the list with a span-3 manager at the given width and idles the main
 * looper, so layout runs before the span count is read.
 */
package com.RalteVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridWidgetsTest {

    /** Lays out a grid of the given width, with span 3, in a started activity. */
    private static ColumnGridLayoutManager layOutGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // Span 3 is the base the manager starts from. The tests expect 3 on a normal screen and 5
        // on the xlarge one.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        root.addView(list, new FrameLayout.LayoutParams(width, 500));
        // Idling the main looper runs the pending layout pass, which is where the span count is
        // taken from the width.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    /**
     * At mdpi one dp is one pixel, so this xlarge portrait screen is 1200 pixels wide, the screen
     * width in the example below.
     */
    @Test
    @Config(qualifiers = "w1200dp-h1600dp-xlarge-port-mdpi")
    public void largeScreenRaisesSpanCountToKeepColumnWidth() {
        // The comment's example: screen 1200 with span 3 targets 400; a view of 2000 gives 5.
        ColumnGridLayoutManager layoutManager = layOutGrid(2000);
        assertEquals(5, layoutManager.getSpanCount());

        // Reattached, it computes from span 3 again.
        RecyclerView list = layoutManager.recyclerViewRef.get();
        FrameLayout root = (FrameLayout) list.getParent();
        root.removeView(list);
        // It is re-added at the same 2000-pixel width, so the span must again come out as 5.
        root.addView(list, new FrameLayout.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void normalScreenKeepsGivenSpanCount() {
        // Without xlarge qualifiers the default screen keeps span 3, even at 2000 pixels.
        assertEquals(3, layOutGrid(2000).getSpanCount());
    }

    @Test
    public void detachedRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // A one-item adapter is enough for the list to hold a real adapter through layout.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Attached and laid out, the list still holds its adapter.
        assertNotNull(list.getAdapter());

        root.removeView(list);

        // Once removeView detaches the list, the adapter must be null at once, with no looper
        // idling in between.
        assertNull(list.getAdapter());
    }
}
