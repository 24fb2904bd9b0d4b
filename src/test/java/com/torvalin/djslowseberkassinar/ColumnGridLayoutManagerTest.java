/*
 * Checks under Robolectric that the grid layout manager changes its span count only after layout,
 * and gives the same result when laid out again.
 */
package com.torvalin.djslowseberkassinar;

import static org.junit.Assert.assertEquals;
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
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land")
    public void laidOutGridTakesTheColumnCountNearestTheReferenceWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);

        // Before the first layout pass the count given to the constructor still stands.
        assertEquals(2, layoutManager.getSpanCount());
        // Runs the posted layout pass, which sizes the RecyclerView and recomputes the span count.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1600, recyclerView.getWidth());
        // At density 1 the reference width is min(1600, 1080) = 1080 pixels, and 2 columns scaled
        // by 1600 / 1080 give about 2.96, so the expected count is 3.
        assertEquals(3, layoutManager.getSpanCount());

        // Re-attached, it recomputes from the constructor's count, not from the last result.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting again from 2 on the same width gives 3 again. Had it started from the previous
        // 3, the result would be about 4.4, so 4.
        assertEquals(3, layoutManager.getSpanCount());
    }
}
