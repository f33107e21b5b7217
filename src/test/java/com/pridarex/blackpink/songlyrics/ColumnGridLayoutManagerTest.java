package com.pridarex.blackpink.songlyrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** A grid of the given width in pixels and three columns asked for; its columns once laid out. */
    private static ColumnGridLayoutManager layOut(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(manager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsGivenColumnCount() {
        assertEquals(3, layOut(2000).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletTakesCountWhoseColumnsComeClosestToScreenShare() {
        // The width is known only once laid out: 2000 / 5 columns = 1200 / 3.
        assertEquals(5, layOut(2000).getSpanCount());
        // 1000 / 3 = 333 is closer to 400 than 1000 / 4 = 250.
        assertEquals(3, layOut(1000).getSpanCount());
        // Never fewer than asked for.
        assertEquals(3, layOut(400).getSpanCount());
    }
}
