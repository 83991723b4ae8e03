/*
 * Part of the content API stand-in (see ContentServer): reads the made-up data and builds what the
 * endpoints answer from it (site lookup, distances, the zipped bundle and its hash). JSON keys are
 * those of stubs/server/FORMAT.md. Layout of stubs/server/data:
 *   whitelist.json                 {"codes":[{"code","message"}]} for devices/whitelist_ip
 *   sites/<site id>/site.json      the site as listed by apps/ and apps/search (a Site), plus the
 *                                  server-only "organization_id" that apps/search?org= filters on
 *   sites/<site id>/app.json       the app JSON of a standard-UI site, or instead
 *   sites/<site id>/bundle/        the files of a packaged site (appdata.json at its root), zipped
 *   sites/<site id>/lists/<id>.json  list pages; flights.json the flight list, each item with the
 *                                  server-only boolean "arrival"
 *   sites/<site id>/files/...      images, SVG maps and pages, served at {base}/files/<site id>/...
 *   sites/<site id>/search.json    {"results":[SearchLink + server-only "keys"]} for search?id=&q=
 *   sites/<site id>/map_groups.json  {"map_groups":[{"id","name","maps":[MapInfo]}]}: groups, and their
 *                                  maps, that only maps?id=&group_id= serves
 *   sites/<site id>/locations.json  {"devices":[{"mac","map_id","x","y","acc"}]} for the location
 *                                  server (locations?app_id=&mac=) a site's "location_server" names
 * Maps, map groups, placemarks and pages are served from the site's app JSON (app.json or
 * bundle/appdata.json), so each is written once. Text files may name the server's own address as
 * {base}; it is replaced per request by the address the client used.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SiteData {
    /** Written in text data files wherever an absolute URL of this server is meant. */
    static final String BASE = "{base}";
    /** Fixed entry time, so the same content always zips (and hashes) the same. */
    private static final long ZIP_TIME = 946684800000L;

    final File root;

    SiteData(File root) {
        this.root = root;
    }

    /** Every site folder, sorted by name. */
    List<File> siteDirs() {
        File[] dirs = new File(root, "sites").listFiles();
        List<File> list = new ArrayList<File>();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) {
                if (new File(d, "site.json").isFile()) {
                    list.add(d);
                }
            }
        }
        return list;
    }

    /** The site's listing object as served (placeholders filled in). */
    JSONObject site(File dir, String base) throws IOException, JSONException {
        return new JSONObject(text(new File(dir, "site.json"), base));
    }

    /**
     * The folder of the site that any of the given keys names: its folder name (the site id), or
     * the value of one of the site object's id keys (id, app_id, key, domain). Null if none does.
     */
    File find(String... keys) throws IOException, JSONException {
        for (File dir : siteDirs()) {
            JSONObject s = site(dir, "");
            for (String k : keys) {
                if (k == null || k.isEmpty()) {
                    continue;
                }
                if (k.equals(dir.getName()) || k.equals(s.optString("id")) || k.equals(s.optString("app_id"))
                        || k.equals(s.optString("key")) || k.equalsIgnoreCase(s.optString("domain"))) {
                    return dir;
                }
            }
        }
        return null;
    }

    File require(String... keys) throws Exception {
        File dir = find(keys);
        if (dir == null) {
            throw new ContentServer.NotFound("site " + Arrays.toString(keys));
        }
        return dir;
    }

    /** The site's app JSON: app.json, or appdata.json of its bundle. */
    static JSONObject appJson(File dir, String base) throws IOException, JSONException {
        File json = new File(dir, "app.json");
        return object(json.isFile() ? json : new File(new File(dir, "bundle"), "appdata.json"), base);
    }

    /** A data file read as UTF-8 with {base} replaced. */
    static String text(File f, String base) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(BASE, base);
    }

    static JSONObject object(File f, String base) throws IOException, JSONException {
        return new JSONObject(text(f, base));
    }

    static JSONArray array(File f, String base) throws IOException, JSONException {
        return new JSONArray(text(f, base));
    }

    static boolean isText(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".json") || n.endsWith(".xml") || n.endsWith(".html") || n.endsWith(".svg")
                || n.endsWith(".txt") || n.endsWith(".css") || n.endsWith(".js");
    }

    /** The folder zipped: entries in name order, text files with {base} filled in, fixed times. */
    static byte[] zip(File folder, String base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "", base);
        zip.close();
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix, String base) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                addToZip(zip, f, name + "/", base);
                continue;
            }
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(ZIP_TIME);
            zip.putNextEntry(entry);
            zip.write(isText(name) ? text(f, base).getBytes("UTF-8") : Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
    }

    /** Hex SHA-1 of the bytes: the App-Hash of a site's content. */
    static String hash(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "a,b" as two numbers, or null if it is not that. */
    static double[] pair(String value) {
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
