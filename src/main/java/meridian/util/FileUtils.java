/*
 * Whole-file helpers for reading and writing UTF-8 text, writing bytes and deleting trees, which
 * report failures by logging and returning null or false, except writeBytes, which throws.
 */
package meridian.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * The file's contents as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readString(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return StreamUtils.readToString(new FileInputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            return null;
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file; returns false (and logs) when it fails.
     */
    public static boolean writeString(File file, String text) {
        try {
            // Encoding errors are IOExceptions too, so they are also reported as false.
            writeBytes(file, text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            return false;
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // Opening truncates an existing file; the finally closes the stream even when the write
        // throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. A missing file is not an error.
     */
    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete, whose failure is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
