/*
 * Seeds the app's preference and data files from bundled assets each time readZipFile runs.
 * readZipFile checks which assets exist and reads the launch number and dump flag from MySave.txt
 * into static fields. It then applies typed preference edits and regex text replacements listed in
 * two text files. Optionally it copies the files and shared_prefs folders out to external storage.
 * On the configured launch it extracts bundled zip archives into the internal, external and OBB
 * folders on background threads. The static fields custom, DumpSave and overwriteExisting are
 * shared state, so ReadMySave must run before the launch check, and the overwrite flag must be set
 * before the extraction tasks start.
 */
package com.WelvaVan.SaveTool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataSave {
    /**
     * Launch number on which archives are extracted. It stays 0 until ReadMySave parses it, and
     * OpenCount starts at 1, so with no MySave.txt nothing is ever extracted.
     */
    private static int custom = 0;
    /**
     * When true, readZipFile copies the files and shared_prefs folders to external storage on
     * every launch.
     */
    private static boolean DumpSave = false;
    /**
     * Chunk size in bytes for zip reads and for the buffered output of each extracted file.
     */
    private static final int BUFFER = 4096;
    /**
     * Set by readZipFile when custom is 2 or more, after which data writes every entry even if its
     * path already exists. It is static and never reset, so it holds for the rest of the process.
     */
    private static boolean overwriteExisting = false;

    /**
     * Expects a zip stream. Entry names are resolved under destination, and the stream is closed
     * when data returns.
     */
    public static void data(Context context, String destination, InputStream inputStream) {
        // try-with-resources closes the zip stream, and with it the asset stream passed in,
        // whether extraction finishes or fails.
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry;
            byte[] buffer = new byte[BUFFER];
            File destDir = new File(destination);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // Snapshot of every path already under the destination, taken once before extraction.
            // Paths written by earlier entries of this same archive are not in it, so a repeated
            // entry name is written again.
            List<String> existingFiles = getExistingFiles(destDir);

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                File newFile = new File(destination, entryName);

                // Only entries that are not on disk yet, unless overwriting is forced
                boolean shouldExtract = !existingFiles.contains(newFile.getAbsolutePath()) || overwriteExisting;

                if (!zipEntry.isDirectory()) {
                    if (shouldExtract) {
                        // An entry can name a file inside folders that have no directory entry of
                        // their own, so the parent is created here.
                        String parentDir = newFile.getParent();
                        File parentDirFile = new File(parentDir);
                        if (!parentDirFile.exists()) {
                            parentDirFile.mkdirs();
                        }

                        try (FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER)) {
                            int count;
                            // read on a ZipInputStream returns -1 at the end of the current entry,
                            // so this loop copies exactly one entry, at most BUFFER bytes per
                            // read; a 10000-byte entry needs at least three reads.
                            while ((count = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
                                bufferedOutputStream.write(buffer, 0, count);
                            }
                        }
                    }
                } else {
                    if (shouldExtract) {
                        newFile.mkdirs();
                    }
                }
                // Skips any unread bytes of the entry, which matters when it was not extracted,
                // before getNextEntry moves on.
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            // An error ends extraction of the whole archive; entries written before it stay on
            // disk.
            Log.e("TAG", "Exception in data method", e);
            Logger.logToFile(context, "存档错误", e.getMessage());
        }
    }

    /**
     * Returns the absolute paths of all files and folders below directory, with a folder's
     * contents listed before the folder itself. listFiles returns null for a missing or
     * non-directory argument, which yields an empty list.
     */
    private static List<String> getExistingFiles(File directory) {
        List<String> fileList = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    fileList.addAll(getExistingFiles(file));
                }
                // Folder paths are recorded too, so an existing directory entry is skipped unless
                // overwriting is on.
                fileList.add(file.getAbsolutePath());
            }
        }
        return fileList;
    }

    /**
     * Runs data on the common ForkJoin pool and returns at once, so startup continues while
     * archives extract, and the three calls in readZipFile may run at the same time. data catches
     * its own IOExceptions, so exceptionally only sees unchecked ones.
     */
    public static void dataAsync(Context context, String destination, InputStream inputStream) {
        CompletableFuture.runAsync(() -> data(context, destination, inputStream))
                .exceptionally(ex -> {
                    Log.e("TAG", "Exception in data method", ex);
                    return null;
                });
    }

    /**
     * MySave.txt holds the launch number on line one and "true" on line two to enable dumping. A
     * missing second line reads as false. A missing or non-numeric first line is logged and leaves
     * custom and DumpSave as they were.
     */
    public static void ReadMySave(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("MySave.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            custom = Integer.parseInt(reader.readLine());
            DumpSave = Boolean.parseBoolean(reader.readLine());

            reader.close();
            inputStream.close();
        } catch (IOException | NumberFormatException e) {
            Log.e("TAG", "Exception in data method", e);
        }
    }


    /**
     * Applies ModifyPlayerPrefs.txt, one edit per line in the form file>>type>>key>>value; for
     * example "prefs>>int>>coins>>500" stores 500 under coins in the preferences file prefs. Lines
     * that do not split into exactly four parts are skipped. split drops trailing empty strings,
     * so a line ending in >> has three parts and is skipped.
     */
    public static void processAssetFile(Context context) {
        AssetManager assetManager = context.getAssets();

        try {
            InputStream inputStream = assetManager.open("ModifyPlayerPrefs.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(">>");
                if (parts.length == 4) {
                    String filesName = parts[0];
                    String type = parts[1];
                    String key = parts[2];
                    String value = parts[3];

                    applypre(context, filesName, type, key, value);
                }
            }

            reader.close();
            inputStream.close();
        } catch (IOException | NumberFormatException e) {
            // Processing stops at the first error; edits from earlier lines are already applied.
            Logger.logToFile(context, "ModifyPlayerPrefs错误", e.getMessage());
        }
    }

    /**
     * An unknown type still logs and applies an empty edit. A bad number throws
     * NumberFormatException, which processAssetFile logs, skipping the lines after it. For bool,
     * anything but "true" (in any case) is stored as false.
     */
    private static void applypre(Context context, String filesName, String type, String key, String value) {

        String logMessage = "\n文件名为：" + filesName + "\n类型为：" + type + "\n键值为：" + key + "\n值为：" + value;
        Logger.logToFile(context, "持久化文件修改日志输出", logMessage);

        // MODE_PRIVATE opens, or creates, the preferences file named filesName in the app's
        // shared_prefs folder.
        SharedPreferences sharedPreferences = context.getSharedPreferences(filesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("int".equals(type)) {
            int intValue = Integer.parseInt(value);
            editor.putInt(key, intValue);
        } else if ("float".equals(type)) {
            float floatValue = Float.parseFloat(value);
            editor.putFloat(key, floatValue);
        } else if ("bool".equals(type)) {
            boolean boolValue = Boolean.parseBoolean(value);
            editor.putBoolean(key, boolValue);
        } else if ("long".equals(type)) {
            long longValue = Long.parseLong(value);
            editor.putLong(key, longValue);
        } else if ("string".equals(type)) {
            editor.putString(key, value);
        }

        // apply updates the in-memory values at once and writes to disk in the background, so
        // later reads in this process see the new value.
        editor.apply();
    }

    /**
     * Applies SearchPlayerPrefs.txt, one line per edit as folder>>file>>regex>>replacement, with
     * each part trimmed and parts after the fourth ignored. The target path is relative to the
     * app's external data folder; if the file exists there it is edited in place. Otherwise the
     * file at the same relative path under the internal data folder is edited through a temporary
     * external copy.
     */
    public static void SearchAssetFile(Context context) {
        try {
            InputStream assetInputStream = context.getAssets().open("SearchPlayerPrefs.txt");
            BufferedReader assetReader = new BufferedReader(new InputStreamReader(assetInputStream));

            String assetLine;
            while ((assetLine = assetReader.readLine()) != null) {
                String[] assetParts = assetLine.split(">>");
                if (assetParts.length >= 4) {
                    String folderName = assetParts[0].trim();
                    String filename = assetParts[1].trim();
                    String regexPattern = assetParts[2].trim();
                    String replacementText = assetParts[3].trim();

                    String logMessage = "\n文件夹为：" + folderName + "\n文件名为：" + filename + "\n表达式或搜索值为：" + regexPattern + "\n替换为为：" + replacementText;
                    Logger.logToFile(context, "表达式搜索日志输出", logMessage);

                    // Compiled before any file work. A bad expression throws
                    // PatternSyntaxException, which skips this line and all lines after it.
                    Pattern pattern = Pattern.compile(regexPattern);

                    File externalFilesDir = context.getExternalFilesDir(null);
                    // getExternalFilesDir returns the external files folder; its parent is the
                    // app's external data folder, the same base readZipFile uses for extsave.
                    String externalStorageDirectory = externalFilesDir.getParent();

                    String CompleteExternalFilePath = externalStorageDirectory + "/" + folderName + "/" + filename;

                    Logger.logToFile(context, "外部文件完整路径:", CompleteExternalFilePath);

                    File externalFile = new File(CompleteExternalFilePath);
                    if (externalFile.exists()) {
                        replacetext(context, CompleteExternalFilePath, pattern, replacementText);
                    } else {
                        // Edit a temporary external copy of the internal file, then move it back
                        Logger.logToFile(context, "外部路径文件不存在，切换到内部", CompleteExternalFilePath);
                        // The temporary copy uses the bare file name directly in the external data
                        // folder and is deleted once it has been copied back.
                        copyFileToExternal(context, filename, folderName, externalStorageDirectory + "/" + filename);
                        replacetext(context, externalStorageDirectory + "/" + filename, pattern, replacementText);
                        copyFileToInternalCustomFolder(context, externalStorageDirectory + "/" + filename, folderName, filename);
                    }
                }
            }

            assetInputStream.close();
            assetReader.close();
        } catch (IOException | PatternSyntaxException e) {
            e.printStackTrace();
            Logger.logToFile(context, "SearchPlayerPrefs错误", e.getMessage());
        }
    }

    /**
     * Copies dataDir/directory/filename to externalFilePath, where dataDir is the parent of
     * getFilesDir, the app's internal data folder. The folder is created if missing, but the file
     * must already exist or FileInputStream throws.
     */
    private static void copyFileToExternal(Context context, String filename, String directory, String externalFilePath) {
        try {
            File internalStorage = new File(context.getFilesDir().getParent(), directory);

            if (!internalStorage.exists()) {
                internalStorage.mkdirs();
            }

            File internalFile = new File(internalStorage, filename);

            FileInputStream fis = new FileInputStream(internalFile);
            FileOutputStream fos = new FileOutputStream(externalFilePath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logToFile(context, "错误", "无法复制文件到外部路径: " + e.getMessage());
            // A partial copy is not to be edited and copied back
            new File(externalFilePath).delete();
        }
    }


    /**
     * Copies sourcePath to dataDir/destinationRelativePath/destinationFilename, replacing any
     * existing file, then deletes the source so the temporary external copy does not remain.
     */
    private static void copyFileToInternalCustomFolder(Context context, String sourcePath, String destinationRelativePath, String destinationFilename) {
        try {
            File customFolder = new File(context.getFilesDir().getParent(), destinationRelativePath);

            if (!customFolder.exists()) {
                customFolder.mkdirs();
            }

            File destinationFile = new File(customFolder, destinationFilename);

            File sourceFile = new File(sourcePath);
            // The source is opened before the old destination is deleted, so a missing source
            // throws here and leaves the internal file untouched.
            FileInputStream fis = new FileInputStream(sourceFile);

            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            FileOutputStream fos = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fis.close();
            fos.close();

            // Reached only after a full copy; on an exception the source is left in place.
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logToFile(context, "错误", "无法复制文件到自定义文件夹: " + e.getMessage());
        }
    }

    /**
     * Rewrites the file with the pattern applied line by line, so a match never spans a line
     * break. Every line, including the last, is written back with a trailing \n, which turns \r\n
     * endings into \n. replaceAll reads $ and backslash in the replacement as group references and
     * escapes; with pattern coins=\d+ and replacement coins=999, the line coins=12 becomes
     * coins=999.
     */
    public static void replacetext(Context context, String filePath, Pattern pattern, String replacement) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                line = matcher.replaceAll(replacement);
                content.append(line).append("\n");
            }
            br.close();

            // Writing starts only after every line has been processed, so an error during
            // replacement leaves the file unchanged.
            BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(content.toString());
            bw.close();
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            Logger.logToFile(context, "错误", e.getMessage());
        }
    }

    /**
     * Recursively mirrors srcFolder into destFolder, creating folders as needed and copying each
     * regular file over any file already at the destination.
     */
    private static void copyFolderToExternal(Context context, File srcFolder, File destFolder) {
        if (srcFolder.isDirectory()) {
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            String[] children = srcFolder.list();
            if (children != null) {
                for (String child : children) {
                    File srcFile = new File(srcFolder, child);
                    File destFile = new File(destFolder, child);
                    copyFolderToExternal(context, srcFile, destFile);
                }
            }
        } else {
            copySaveFileToExternal(context, srcFolder, destFolder);
        }
    }

    /**
     * A failure on one file is logged, and the recursion carries on with the remaining files.
     */
    private static void copySaveFileToExternal(Context context, File srcFile, File destFile) {
        try {
            FileInputStream fis = new FileInputStream(srcFile);
            FileOutputStream fos = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fis.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logToFile(context, "错误", "无法复制文件到外部路径: " + e.getMessage());
        }
    }

    /**
     * Copies any folder named folderName under the data directory to
     * destPath/folderName. A missing folder is skipped.
     */
    private static void copyDataFolderToExternal(Context context, String destPath, String folderName) {
        File dataFolder = new File(context.getFilesDir().getParent(), folderName);
        if (dataFolder.exists() && dataFolder.isDirectory()) {
            File destFolder = new File(destPath, folderName);
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            copyFolderToExternal(context, dataFolder, destFolder);
        }
    }

    /**
     * Runs at startup and checks asset names only at the root of the assets folder. OpenCount
     * counts launches from 1 and stops rising at 10, so extraction needs a custom from 1 to 10.
     * With custom 3, archives are extracted on the third launch with overwriting on. With custom
     * 10, they are extracted on the tenth launch and on every later one.
     */
    public static void readZipFile(Context context) {
        try {
            AssetManager assetManager = context.getAssets();
            String[] assetFiles = assetManager.list("");
            List<String> assetList = Arrays.asList(assetFiles);

            // The config files are applied on every launch, before any extraction. ReadMySave
            // comes first so that custom and DumpSave are set for the checks below.
            if (assetList.contains("MySave.txt")) {
                ReadMySave(context);
            }
            if (assetList.contains("ModifyPlayerPrefs.txt")) {
                processAssetFile(context);
            }
            if (assetList.contains("SearchPlayerPrefs.txt")) {
                SearchAssetFile(context);
            }

            String internalDir = context.getFilesDir().getParent();
            String externalDir = context.getExternalFilesDir(null).getParent();
            String obbDir = context.getObbDir().getAbsolutePath();
            if (DumpSave){
                String destinationPath = externalDir + "/Save";
                String files = "files";
                String sharedPrefs = "shared_prefs";
                copyDataFolderToExternal(context, destinationPath, files);
                copyDataFolderToExternal(context, destinationPath, sharedPrefs);
            }

            // A missing OpenCount reads as 1, meaning the first launch.
            SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            int openCount = prefs.getInt("OpenCount", 1);

            // Saves are extracted only on the launch number configured in MySave.txt
            if (openCount == custom) {
                // With custom 1, existing paths are kept; with 2 or more, data overwrites them.
                if (custom >= 2) {
                    overwriteExisting = true;
                }
                if (assetList.contains("save")) {
                    // Each asset stream is handed to a background task, and data closes it when
                    // that extraction ends.
                    InputStream saveStream = assetManager.open("save");
                    dataAsync(context, internalDir, saveStream);
                }
                if (assetList.contains("extsave")) {
                    InputStream extsaveStream = assetManager.open("extsave");
                    dataAsync(context, externalDir, extsaveStream);
                }
                if (assetList.contains("Obb")) {
                    InputStream obbStream = assetManager.open("Obb");
                    dataAsync(context, obbDir, obbStream);
                }
            }

            // The counter is capped at 10, so the value 10 repeats on every later launch.
            if (openCount != 10) {
                openCount++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("OpenCount", openCount);
                editor.apply();
            }

        } catch (IOException e) {
            Log.e("TAG", "Exception in data method", e);
        }
    }
}
