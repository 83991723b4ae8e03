/*
 * Accepts a file name only when it starts with the stored prefix, the same test as
 * CacheFileFilter; Session uses it when loading cached sessions.
 */
package meridian.login;

import java.io.File;
import java.io.FilenameFilter;

final class CacheFileFilterAlt implements FilenameFilter {
    final String prefix;
    CacheFileFilterAlt(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.startsWith(prefix);
    }
}
