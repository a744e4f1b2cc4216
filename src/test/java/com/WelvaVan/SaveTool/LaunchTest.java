/*
 * Uses the app's own assets, since the class has no @Assets. It checks that one start() creates
 * MyActivity and counts a single launch, and that MainActivity shows exactly one LinearLayout as
 * its content.
 */
package com.WelvaVan.SaveTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends Launches {
    @Test
    public void startRunsSaveJobsOnceThenShowsMainLayout() {
        start();
        assertTrue(app instanceof MyActivity);
        // OpenCount reads 1 when unset, so 2 means start() counted exactly one launch.
        assertEquals(2, openCount());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(LinearLayout.class, content.getChildAt(0).getClass());
    }
}
