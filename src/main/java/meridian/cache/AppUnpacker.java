/*
 * Turns the server's app response into files on disk. unpackApp copies the App-* headers into the
 * Site and checks the id. For a non-empty body it unzips the data into a sibling "-UNPACK" staging
 * directory; for an empty body it reuses the existing app directory. It returns an AppConfig for
 * that directory, or null. moveUnpackedApp then swaps the staged tree into the data directory.
 */
package meridian.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.Base64Decoder;
import meridian.util.FileUtils;
import meridian.util.NetworkUtils;
import meridian.util.ZipUtils;

public class AppUnpacker {
    private static final String TAG = AppUnpacker.class.getSimpleName();

    private static File unpackDir(String siteId, Context context) {
        return new File(AppConfig.getAppDir(siteId, context) + "-UNPACK");
    }

    public static String buildAppUrl(Context context, Site site) {
        String hash = FileUtils.readString(AppConfig.getAppHashFile(site.siteId, context));
        // A stored hash "abc" for site id S and domain D gives
        // "app?id=S&domain=D&my_hash=abc&mac=" followed by the MAC; with no stored hash, my_hash
        // is omitted.
        String myHash = (hash == null) ? "" : "&my_hash=" + hash;

        return String.format("app?id=%s&domain=%s%s&mac=%s",
                site.siteId, site.domain, myHash, NetworkUtils.getMacAddress2(context));
    }

    /**
     * Returns the first value of the named header, trying the lower-case name as a fallback,
     * or an empty string if there is none.
     */
    private static String firstHeader(String name, Map headers) {
        List h = (List) headers.get(name);

        if (h == null || h.size() <= 0) {
            // Try all lowercase
            name = name.toLowerCase();
            h = (List) headers.get(name);
        }

        // Header names are case-insensitive: a server may send "App-id".
        for (Object key : headers.keySet()) {
            // Keys are scanned case-insensitively only while nothing has been found; a null key
            // never matches.
            if ((h == null || h.size() <= 0) && name.equalsIgnoreCase((String) key)) {
                h = (List) headers.get(key);
            }
        }

        return (h != null && h.size() > 0) ? (String) h.get(0) : "";
    }

    /**
     * Returns true if the given id names a single entry within a directory.
     */
    private static boolean isSingleName(String name) {
        // Rejects null, ".", ".." and any name with a path separator: "site1" passes, while "a/b"
        // and "../x" fail. This keeps the id a single path segment.
        return name != null && new File(name).getName().equals(name)
                && !name.equals(".") && !name.equals("..");
    }

    public static AppConfig unpackApp(Context context, Site site, String oldSiteId, ApiResponse response) throws IOException {
        AppConfig appConfig = null;

        if (response.isSuccess()) {
            byte[] bodyBytes = response.body;
            File unpackDir;

            // Update the site from the response headers
            readAppHeaders(site, response.headers);

            // The id was just taken from the App-Id header, so it is checked before any directory
            // is built from it.
            if (!isSingleName(site.siteId)) {
                throw new IOException("Invalid app id: " + site.siteId);
            }

            // Store site/domain
            AppConfig.writeDomainFile(site.siteId, site.domain, context);

            if (bodyBytes != null && bodyBytes.length > 0) {
                Log.d(TAG, "Unpacking new app data.");

                unpackDir = unpackDir(site.siteId, context);
                // Any leftover staging tree is removed first so files from an earlier download do
                // not mix in.
                FileUtils.deleteRecursive(unpackDir);

                unpackDir.mkdirs();

                File appZipFile = new File(unpackDir, "app.zip");
                FileUtils.writeBytes(appZipFile, bodyBytes);

                ZipUtils.unzip(appZipFile, unpackDir);

                // The App-Hash header, or "" when absent, is saved as apphash.txt in the staging
                // directory.
                String appHash = firstHeader("App-Hash", response.headers);
                File hashFile = new File(unpackDir(site.siteId, context), "apphash.txt");

                FileUtils.writeString(hashFile, appHash);
            } else {
                Log.d(TAG, "Our app is current, according to hash code.");

                // An empty body with an unchanged site id means there is nothing to do; oldSiteId
                // must not be null here.
                if (oldSiteId.equals(site.siteId)) {
                    return null;
                }

                unpackDir = AppConfig.getAppDir(site.siteId, context);
            }

            appConfig = new AppConfig(site, unpackDir, context);
        }

        return appConfig;
    }

    public static void saveAppJson(Context context, Site site, String json) {
        File appDir = AppConfig.getAppDir(site.siteId, context);
        appDir.mkdirs();

        File appJsonFile = new File(appDir, "app.json");
        FileUtils.writeString(appJsonFile, json);
    }

    public static void moveUnpackedApp(AppConfig appConfig) {
        File unpackedAppDir = unpackDir(appConfig.site.siteId, appConfig.context);
        File dataDir = appConfig.getDataDir();

        // Without a staging directory, as after an empty-body response, nothing moves. Otherwise
        // the old data directory is deleted before the rename.
        if (unpackedAppDir.exists()) {
            // if a data directory already exists, replace it with the new one.
            FileUtils.deleteRecursive(dataDir);
            unpackedAppDir.renameTo(dataDir);
        }
    }

    /**
     * Updates the Site object from a Map of HTTP headers
     **/
    public static void readAppHeaders(Site site, Map h) {
        site.siteId = firstHeader("App-Id", h);

        final String nameEnc = firstHeader("App-Name-Encoded", h);
        site.name = (nameEnc != null) ? new String(Base64Decoder.decode(nameEnc)) : null;

        site.domain = firstHeader("App-Domain", h);
    }
}
