/*
 * File-per-key cache in one directory, where a ".tmp" file beside the key's name marks an open
 * edit. edit creates that file, DiskEditor writes into it, and completeEdit either renames it over
 * the entry and trims the directory or deletes it. get touches the entry's modification time,
 * which trimToSize uses as its recency order.
 */
package meridian.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Key-to-file store behind DiskLruCache: one file per key in the directory. An edit writes a
 * temporary file that replaces the entry only when it is committed; when the files grow past
 * maxSize the least recently used are deleted. Closing the cache drops its entries.
 */
final class DiskCache {
    final File directory;
    final long maxSize;

    static final class Entry {
        final String key;

        Entry(String key) {
            this.key = key;
        }
    }

    private DiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    static DiskCache open(File directory, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new DiskCache(directory, maxSize);
    }

    private File file(String key) {
        // The key is used as the file name as is, so keys must be valid file names without path
        // separators.
        return new File(directory, key);
    }

    private File tmpFile(String key) {
        return new File(directory, key + ".tmp");
    }

    /**
     * An editor for the key, or null while another edit of the key is open.
     */
    synchronized DiskEditor edit(String key) throws IOException {
        File tmp = tmpFile(key);
        // Both the check and the creation run under the cache lock, so only one editor per key can
        // exist at a time.
        if (tmp.exists()) {
            return null;
        }
        if (!tmp.createNewFile()) {
            throw new IOException("Cannot create " + tmp);
        }
        return new DiskEditor(this, new Entry(key), tmp);
    }

    /**
     * The entry's contents, or null when there is none.
     */
    synchronized DiskSnapshot get(String key) throws IOException {
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        // Touching the file marks it most recently used, so trimToSize deletes it last.
        f.setLastModified(System.currentTimeMillis());
        // The stream is opened here and handed over; whoever reads the snapshot must close it.
        return new DiskSnapshot(new InputStream[]{new FileInputStream(f)});
    }

    synchronized void remove(String key) throws IOException {
        File f = file(key);
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    synchronized void close() throws IOException {
        // Deletes the directory itself, so a later edit cannot create its temporary file and fails
        // with IOException.
        FileUtils.deleteRecursive(directory);
    }

    /**
     * Commits (success) or discards the editor's written data.
     */
    static void completeEdit(DiskCache cache, DiskEditor editor, boolean success) throws IOException {
        // Locks the same monitor as the synchronized instance methods, so a commit cannot
        // interleave with get, edit or remove.
        synchronized (cache) {
            File tmp = editor.tmpFile;
            if (success) {
                File f = cache.file(editor.entry.key);
                // The old entry is deleted first so the rename does not depend on replacing an
                // existing file; if the rename fails the edit's data is dropped too.
                f.delete();
                if (!tmp.renameTo(f)) {
                    tmp.delete();
                    throw new IOException("Cannot commit " + f);
                }
                cache.trimToSize();
            } else {
                tmp.delete();
            }
        }
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes oldest first until the total fits: with maxSize 100 and files of 40 (oldest), 50
        // and 30, the 40 goes and 80 remains. Temporary files count toward the total but are
        // skipped.
        for (int i = 0; size > maxSize && i < files.length; i++) {
            if (!files[i].getName().endsWith(".tmp")) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }
}
