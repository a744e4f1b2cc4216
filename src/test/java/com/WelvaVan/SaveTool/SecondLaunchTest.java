/*
 * For the "second" asset set, checks that unpacking waits until launch two, overwrites what is
 * already on disk, and that no Save dump directory is created.
 */
package com.WelvaVan.SaveTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.IOException;

/** MySave.txt: launch 2, and a second line that is not "true". */
@AssetsRunner.Assets("second")
public class SecondLaunchTest extends Launches {
    @Test
    public void launchTwoUnpacksOverwritingFilesOnDiskAndDumpsNothing() throws IOException {
        start();
        // Nothing is unpacked at start(), which counts as launch one.
        assertFalse(dataDir("files/s.txt").exists());
        // A stale file is placed first, so the assertion below proves that launch two overwrites
        // it.
        write(dataDir("files/s.txt"), "old");
        launch();
        assertEquals("save", read(dataDir("files/s.txt")));
        assertFalse(externalDir("Save").exists());
    }
}
