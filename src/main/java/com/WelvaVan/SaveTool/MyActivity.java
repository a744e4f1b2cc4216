/*
 * Runs DataSave.readZipFile at process start, before any activity is created.
 */
package com.WelvaVan.SaveTool;

import android.app.Application;

public class MyActivity extends Application {
    @Override
    public void onCreate(){
        super.onCreate();

        DataSave.readZipFile(this);
    }
}
