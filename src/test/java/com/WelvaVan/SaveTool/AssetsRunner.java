package com.WelvaVan.SaveTool;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Properties;

/**
 * Runs a test class on the asset set that its @Assets names: target/NAME.ap_, which resources.sh
 * packs from src/test/assets/NAME. Without @Assets the app's own assets are used.
 */
public class AssetsRunner extends RobolectricTestRunner {
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Assets {
        String value();
    }

    public AssetsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        // Keeps the other build properties and replaces only the resource apk.
        Properties properties = super.getBuildSystemApiProperties();
        Assets assets = getTestClass().getAnnotation(Assets.class);
        if (assets != null) {
            // Resolved against the working directory, so tests must run from where resources.sh
            // writes target/.
            File apk = new File("target", assets.value() + ".ap_");
            properties.setProperty("android_resource_apk", apk.getAbsolutePath());
        }
        return properties;
    }
}
