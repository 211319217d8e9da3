/*
 * These Robolectric tests build a real activity, lay out a RecyclerView three screens wide under a
 * ColumnGridLayoutManager asked for two columns, and read back the span count the manager settles
 * on: six in portrait, two in landscape.
 */
package com.qualato.jordandev;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a RecyclerView three screens wide, asked for two columns, and returns its span count. */
    private int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // Only the width matters to the span count; the height of 100 just gives the view a
        // nonzero size.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(3 * screenWidth, 100));
        activity.setContentView(frame);
        // Idling the main looper runs the pending measure and layout passes; without it the width
        // would still be zero and the span count would not yet be worked out.
        shadowOf(Looper.getMainLooper()).idle();

        // This checks that the frame really granted the requested width, so a wrong span count
        // points at the layout manager rather than at the layout.
        assertEquals(3 * screenWidth, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    public void portraitSpanCountKeepsTheColumnWidthOfTheScreen() {
        // Two columns across the screen are half a screen wide: six of them fill three screens.
        assertEquals(6, laidOutSpanCount());
    }

    @Test
    public void landscapeKeepsTheGivenSpanCount() {
        // The qualifier has to be set before laidOutSpanCount builds its activity, so that the
        // activity starts in the landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(2, laidOutSpanCount());
    }
}
