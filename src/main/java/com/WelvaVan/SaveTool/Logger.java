/*
 * Appends one timestamped line per call to a text file in the app's external files folder. The
 * file name starts with the current time to the second, so calls in the same second share a file
 * and each new second starts a new one.
 */
package com.WelvaVan.SaveTool;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    public static void logToFile(Context context, String tag, String message) {
        String logFileName = "app_log.txt";
        String logDirectory = context.getExternalFilesDir(null).getAbsolutePath();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timeStamp = dateFormat.format(new Date());

        String logFilePath = logDirectory + File.separator + timeStamp + "_" + logFileName;

        // Append mode keeps lines already written in the same second, and the writer uses the
        // platform default charset.
        try (FileOutputStream fos = new FileOutputStream(logFilePath, true);
             OutputStreamWriter writer = new OutputStreamWriter(fos)) {
            SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String logTime = logTimeFormat.format(new Date());
            String logMessage = "[" + logTime + "] " + tag + ": " + message + "\n";
            writer.write(logMessage);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Logger", "Error writing to log file: " + e.getMessage());
        }
    }
}
