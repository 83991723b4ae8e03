/*
 * Accepts a file name only when it starts with the stored prefix; Session uses it to find the
 * account's cache files to delete.
 */
package meridian.login;

import java.io.File;
import java.io.FilenameFilter;

final class CacheFileFilter implements FilenameFilter {
    final String prefix;
    CacheFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.startsWith(prefix);
    }
}
