package com.WelvaVan.SaveTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** MySave.txt with an empty first line, so no launch number; a save zip. */
@AssetsRunner.Assets("none")
public class CounterTest extends Launches {
    @Test
    public void counterCountsLaunchesUpToTenAndNothingIsUnpacked() {
        start();
        // start() already counted launch one, so the count begins at 2.
        for (int count = 2; count < 10; count++) {
            assertEquals(count, openCount());
            launch();
        }
        // One launch past 10 must leave the counter at 10.
        launch();
        assertEquals(10, openCount());
        assertFalse(dataDir("files/s.txt").exists());
    }
}
