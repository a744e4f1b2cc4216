package com.WelvaVan.SaveTool;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Launches the app as the host does: the first start() creates MyActivity, whose onCreate runs
 * DataSave.readZipFile; each launch() is the readZipFile call of the next process start.
 */
@RunWith(AssetsRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class Launches {
    /** The host's external storage, registered before the app starts, as on a device. */
    File external;
    Application app;

    @Before
    public void addExternalStorage() {
        // Runs before start(), and the lazy application is not created until getApplication, so
        // the app sees this storage from its first onCreate.
        external = ShadowEnvironment.addExternalDir("external");
    }

    void start() {
        app = RuntimeEnvironment.getApplication();
        awaitExtraction();
    }

    void launch() {
        DataSave.readZipFile(app);
        awaitExtraction();
    }

    private static void awaitExtraction() {
        // Unpacking runs on the common pool; this returns once the pool is idle or after 10
        // seconds, without failing on timeout.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    int openCount() {
        // 1 when the app has never stored a count.
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("OpenCount", 1);
    }

    File dataDir(String path) {
        // The parent of files/ is the app's data directory, so paths start with files/ or
        // shared_prefs/.
        return new File(app.getFilesDir().getParent(), path);
    }

    File externalDir(String path) {
        return new File(app.getExternalFilesDir(null).getParent(), path);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
