/*
 * Exercises the "first" asset set through the start() and launch() helpers of Launches: what
 * launch one unpacks, which SharedPreferences edits and regex file edits are applied, the
 * per-launch dump, and the log format. Every test calls start() first, so onCreate has run and
 * background extraction has settled before any assertion. Each later launch() stands for one more
 * process start. logs() joins all log files in the external files directory for substring and
 * pattern checks.
 */
package com.WelvaVan.SaveTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** MySave.txt: launch 1, dump on; edits in ModifyPlayerPrefs.txt and SearchPlayerPrefs.txt. */
@AssetsRunner.Assets("first")
public class FirstLaunchTest extends Launches {
    @Test
    public void launchOneUnpacksEachZipKeepingFilesOnDiskAndLaunchTwoNothing() throws IOException {
        // The obb directory is built by hand under the registered external root and seeded before
        // start(), so the test can show that unpacking leaves an existing file untouched.
        File obb = new File(external, "Android/obb/com.WelvaVan.SaveTool");
        write(new File(obb, "kept.txt"), "old");
        start();
        // Confirms that the app resolves the same obb directory the test seeded.
        assertEquals(obb, app.getObbDir());
        assertEquals("save", read(dataDir("files/s.txt")));
        assertEquals("extsave", read(externalDir("files/e.txt")));
        assertEquals("obb", read(new File(obb, "o.txt")));
        assertEquals("old", read(new File(obb, "kept.txt")));

        // Deleting an unpacked file and launching again shows that launch two unpacks nothing: the
        // file stays gone.
        dataDir("files/s.txt").delete();
        launch();
        assertFalse(dataDir("files/s.txt").exists());
    }

    @Test
    public void prefsEditsLandInTheNamedFileAndThreePartLinesOrBadNumbersStoreNothing() {
        start();
        SharedPreferences game = app.getSharedPreferences("game", Context.MODE_PRIVATE);
        assertEquals(500, game.getInt("coins", 0));
        assertEquals(1.5f, game.getFloat("speed", 0), 0);
        assertTrue(game.getBoolean("sound", false));
        // 9000000000 is above the int range, so this value can only have been stored as a long.
        assertEquals(9000000000L, game.getLong("time", 0));
        assertEquals("Van", game.getString("name", null));
        // The "lives" key is absent, so the line meant to set it stored nothing.
        assertFalse(game.contains("lives"));
    }

    @Test
    public void regexEditsExternalFileInPlaceAndDataFileThroughATemporaryCopy() throws IOException {
        start();
        // These files are written after start(), so the edits act on them during the launch()
        // below.
        write(externalDir("files/ext.txt"), "level=3");
        write(dataDir("files/data.txt"), "level=4\r\nname=x");
        write(dataDir("files/sub/d.txt"), "level=4");
        launch();
        // The output gains a trailing "\n", and the "\r\n" in data.txt comes back as "\n", so
        // edited files are rewritten line by line with "\n" endings.
        assertEquals("level=99\n", read(externalDir("files/ext.txt")));
        assertFalse(dataDir("files/ext.txt").exists());
        assertEquals("level=99\nname=x\n", read(dataDir("files/data.txt")));
        assertFalse(externalDir("data.txt").exists());
        // The temporary copy of sub/d.txt cannot be written (no sub/ under the external root)
        assertEquals("level=4", read(dataDir("files/sub/d.txt")));
        // nowhere.txt, the first line, exists nowhere: logged, and the launch went on
        assertTrue(logs().contains("错误: 无法复制文件到外部路径: " + dataDir("files/nowhere.txt")));
        // The regex failure is logged, but the launch keeps going.
        assertTrue(logs().contains("SearchPlayerPrefs错误: Unclosed group"));
        // OpenCount reads 1 when unset, so 3 means start() and one launch() were both counted.
        assertEquals(3, openCount());
    }

    @Test
    public void dumpCopiesFilesAndSharedPrefsOnEveryLaunch() throws IOException {
        start();
        launch();
        // The dump is checked only after the second launch, so a copy is made on that launch too.
        assertEquals("save", read(externalDir("Save/files/s.txt")));
        assertEquals(read(dataDir("shared_prefs/game.xml")), read(externalDir("Save/shared_prefs/game.xml")));
    }

    @Test
    public void logLinesCarryTimeAndTagInAFileNamedAfterTheSecond() throws IOException {
        start();
        for (File log : app.getExternalFilesDir(null).listFiles()) {
            assertTrue(log.getName().matches("\\d{8}_\\d{6}_app_log\\.txt"));
        }
        // "(?s)" lets ".*" run across newlines, so only the leading timestamp and header are
        // pinned.
        assertTrue(logs().matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] 持久化文件修改日志输出: \n文件名为：game\n.*"));
    }

    private String logs() throws IOException {
        // Named after the second they were written, so in name order they are in time order
        File[] logs = app.getExternalFilesDir(null).listFiles();
        Arrays.sort(logs);
        StringBuilder text = new StringBuilder();
        for (File log : logs) {
            text.append(read(log));
        }
        return text.toString();
    }
}
