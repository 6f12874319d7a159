/*
 * Checks that ColumnGridLayoutManager takes its span count from the laid-out screen width and not
 * from the count given at construction. attach puts a RecyclerView using the manager, created with
 * span 1, into a fresh Activity. Idling the main looper runs the pending layout, after which the
 * count is read.
 */
package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Starts from span 1, so any other count must come from the layout.
     */
    private ColumnGridLayoutManager attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        return manager;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
    public void largeDenseScreenGetsMoreColumnsOnceLaidOut() {
        ColumnGridLayoutManager manager = attach();
        // attached but not measured yet: the count is kept until the layout is done
        assertEquals(1, manager.getSpanCount());
        // Runs the layout pass queued by setContentView.
        shadowOf(Looper.getMainLooper()).idle();
        // 1280dp split into columns of close to 320dp
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void phoneScreenKeepsOneColumn() {
        // With Robolectric's default screen qualifiers the narrow width still gives 1 after
        // layout.
        ColumnGridLayoutManager manager = attach();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getSpanCount());
    }
}
