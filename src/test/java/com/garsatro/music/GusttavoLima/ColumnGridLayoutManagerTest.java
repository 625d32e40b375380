/*
 * Checks that ColumnGridLayoutManager takes its column count from the list's laid-out width and
 * the screen's target width, and keeps that count after the list is detached and attached again.
 */
package com.garsatro.music.GusttavoLima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The worked example of computeSpanCount: a 1080 px wide list, base 2 columns, target width
     * 300dp (600 px at xhdpi, an average of 300 px a column) gives 4 columns once laid out,
     * and still 4 after the list is detached and attached again.
     */
    @Test
    @Config(qualifiers = "w540dp-h960dp-xhdpi")
    public void columnCountComesFromWidthAndTargetWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Layout runs on the main looper, so it is drained before width and span count are read.
        shadowOf(Looper.getMainLooper()).idle();

        // 540dp at xhdpi, twice the baseline density, is 1080 px.
        assertEquals(1080, list.getWidth());
        assertEquals(600f, ScreenUtils.getTargetWidth(activity), 0f);
        assertEquals(4, manager.getSpanCount());

        // Swapping in another view detaches the list and setting it back attaches it; after a new
        // layout the count is still 4, not the base of 2.
        activity.setContentView(new android.view.View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }
}
