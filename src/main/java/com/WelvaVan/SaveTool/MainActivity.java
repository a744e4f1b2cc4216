/*
 * Shows the activity_main layout and nothing else; save handling runs from the Application class.
 */
package com.WelvaVan.SaveTool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
