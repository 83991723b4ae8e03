/*
 * Holds the open streams of a cache entry; DiskCache.get puts exactly one stream in the array.
 */
package meridian.util;

import java.io.InputStream;

/**
 * The contents of one DiskCache entry as read at one moment.
 */
final class DiskSnapshot {
    final InputStream[] streams;

    DiskSnapshot(InputStream[] streams) {
        this.streams = streams;
    }
}
