package net.zalvovan.crash.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * 
 * Utils for File.
 *
 */
public class FileUtils {
    /**
     * Load file. 
     * 
     * @param sourceFile 
     * @return
     */
    public static String loadFile(File sourceFile) {
        // Returns null only for a missing file. Otherwise it returns a string, which is empty if
        // nothing could be read.
        if (sourceFile.exists() == false) return null;

        StringBuffer sbTargetContent = new StringBuffer();
        // Read as UTF-8 text, as saveFile writes it, so a character split between two reads
        // stays whole.
        char[] buffer = new char[8192];
        int read = 0;
        try {
            InputStreamReader fileReader = new InputStreamReader(new FileInputStream(sourceFile), "UTF-8");
            while ((read = fileReader.read(buffer)) >= 0) sbTargetContent.append(buffer, 0, read);
            fileReader.close();
        } catch(Exception e) {}

        return sbTargetContent.toString();
    }

    /**
     * saveFile
     * 
     * @param targetFile
     * @param jsonObject
     * @return
     */
    public static Boolean saveFile(File targetFile, JSONObject jsonObject) {
        // jsonObject must be non-null. A null reaches toString before the try block and throws
        // instead of returning false.
        return saveFile(targetFile, jsonObject.toString());
    }

    /**
     * saveFile
     *
     * @param targetFile
     * @param contents
     * @return
     */
    public static Boolean saveFile(File targetFile, String contents) {
        // Existing content is replaced. Any failure is printed and reported as false.
        try (FileOutputStream out = new FileOutputStream(targetFile)) {
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(contents);
            // The writer is flushed before out is closed because only out gets closed. Characters
            // still buffered in the writer would otherwise never reach the file.
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Compares an assets file with a file in the app's files directory, ignoring case.
     */
    public static Boolean compareFileFromAssets(Context context, String sourceFilePath, String targetFilePath) {
        char[] buffer = new char[8192];
        int read = 0;

        try {
            // Load from assets file, both files as UTF-8 text.
            InputStreamReader sourceReader = new InputStreamReader(context.getAssets().open(sourceFilePath), "UTF-8");
            StringBuffer sbSourceContent = new StringBuffer();
            while ((read = sourceReader.read(buffer)) >= 0) sbSourceContent.append(buffer, 0, read);
            sourceReader.close(); 

            // Load from exist file.
            File targetFile = new File(context.getFilesDir(), targetFilePath);
            StringBuffer sbTargetContent = new StringBuffer();
            // A missing target reads as empty text, so the result is true only if the asset is
            // also empty. The comparison ignores case, and any read error yields false.
            if (targetFile.exists()) {
                InputStreamReader targetReader = new InputStreamReader(new FileInputStream(targetFile), "UTF-8");
                while ((read = targetReader.read(buffer)) >= 0) sbTargetContent.append(buffer, 0, read);
                targetReader.close();
            }

            // Compare result
            if (sbSourceContent.toString().equalsIgnoreCase(sbTargetContent.toString())) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies an assets file into the app's files directory.
     */
    public static Boolean copyFileFromAssets(Context context, String sourceFilePath, String targetFilePath) {
        byte[] buffer = new byte[8192];
        int read = 0;

        try (InputStream sourceInputStream = context.getAssets().open(sourceFilePath)) {
            File targetFile = new File(context.getFilesDir(), targetFilePath);
            // Parent directories are created so a nested targetFilePath such as "a/b/c.json" can
            // be written. An existing file is truncated and overwritten.
            if (targetFile.exists() == false) targetFile.getParentFile().mkdirs();

            try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                while ((read = sourceInputStream.read(buffer)) >= 0) fileOutputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
