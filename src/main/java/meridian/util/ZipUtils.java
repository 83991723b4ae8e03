/*
 * Extracts a zip archive in two passes over the file: opening it as a ZipFile only checks the
 * format, then a ZipInputStream walk writes each entry under the target directory through an 8 KiB
 * buffer.
 */
package meridian.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /**
     * Extracts every entry of the zip file into destDir, creating directories as needed. An entry
     * whose path would land outside destDir fails the whole unzip, and so does a file that is not
     * a zip archive (e.g. a login page served in its place), which the stream would read as empty.
     */
    public static void unzip(File zip, File destDir) throws IOException {
        new ZipFile(zip).close();
        // The trailing separator keeps a sibling directory whose name shares the prefix from
        // passing the check below.
        String root = destDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Example: with destDir /data/out the root is /data/out/, and an entry ../out2/a
                // resolves to /data/out2/a/, which fails the test and throws; files written for
                // earlier entries stay on disk.
                if (!(target.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made for files too, because an archive may list a file
                // without, or before, its directory entry.
                target.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    // read stops at the end of the current entry, so each output file gets only
                    // its own entry's bytes.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
