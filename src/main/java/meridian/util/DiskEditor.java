/*
 * Gives out a stream into the edit's temporary file whose write, flush and close never throw: any
 * IOException only sets hasErrors. That flag is then the only record that the written data may be
 * incomplete, and it is what a caller can use to choose the success argument of
 * DiskCache.completeEdit.
 */
package meridian.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An open edit of one DiskCache entry; writes go to a temporary file until completeEdit.
 */
final class DiskEditor {
    final DiskCache diskCache;
    final DiskCache.Entry entry;
    final File tmpFile;
    /** Set when a write failed, so the edit must be discarded. */
    boolean hasErrors;

    DiskEditor(DiskCache diskCache, DiskCache.Entry entry, File tmpFile) {
        this.diskCache = diskCache;
        this.entry = entry;
        this.tmpFile = tmpFile;
    }

    OutputStream newOutputStream() throws FileNotFoundException {
        // Each call opens and truncates the temporary file anew; the anonymous class sets
        // hasErrors on this editor.
        return new FilterOutputStream(new FileOutputStream(tmpFile)) {
            @Override
            public void write(int b) {
                try {
                    out.write(b);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            // Forwarding the whole range keeps one underlying write per call instead of
            // FilterOutputStream's byte-by-byte default.
            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void close() {
                try {
                    out.close();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }
        };
    }
}
