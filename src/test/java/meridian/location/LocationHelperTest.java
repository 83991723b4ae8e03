/*
 * Exercises LocationHelper.requestLocation against a site whose AppConfig load() builds from JSON,
 * with beacon, access-point or location-server data spliced in. Beacon sightings go through the
 * shadow Bluetooth adapter's single LE scan callback, Wi-Fi scans through shadow scan results plus
 * a broadcast, and GPS through the shadow LocationManager. Fixes are read with
 * LocationHelper.getCurrentFix, directly after Wi-Fi scans and through awaitFix for paths that
 * report later. LocationHelper's state is static, so reset() runs after every test and between the
 * two halves of tests that load a second configuration, and any ContentServer started is stopped
 * in tearDown.
 */
package meridian.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.model.Site;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import server.ContentServer;

/**
 * LocationHelper.requestLocation as the map asks for it, on a site loaded by the model, with the
 * device services fed through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    /**
     * The beacon UUID the site declares; a sighting with any other UUID must not match.
     */
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * A JSON fragment without braces, appended by load() after the maps array: beacons with major
     * 1, minors 1 and 2, on m-upper at (50,50) and (300,200).
     */
    static final String BEACONS = "\"beacon_uuid\":\"" + UUID + "\",\"beacons\":["
            + "{\"major\":1,\"minor\":1,\"map_id\":\"m-upper\",\"x\":50,\"y\":50},"
            + "{\"major\":1,\"minor\":2,\"map_id\":\"m-upper\",\"x\":300,\"y\":200}]";
    /**
     * Two access points on m-ground at (100,100) and (300,100); ap1's BSSID is upper case while
     * the scans below report it in lower case, and the tests still expect it to match.
     */
    static final String ACCESS_POINTS = "\"access_points\":["
            + "{\"id\":\"ap1\",\"bssids\":[\"AA:BB:CC:00:00:01\"],\"map_id\":\"m-ground\",\"x\":100,\"y\":100},"
            + "{\"id\":\"ap2\",\"bssids\":[\"aa:bb:cc:00:00:02\"],\"map_id\":\"m-ground\",\"x\":300,\"y\":100}]";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that need a location server, which is why tearDown checks it for null.
     */
    ContentServer server;

    @After
    public void tearDown() {
        // Static helper state is cleared first, and the server is stopped after that.
        reset();
        if (server != null) server.stop();
    }

    /** LocationHelper keeps its providers, fixes and requests in statics. */
    static void reset() {
        // Providers are shut down before the cached fixes and active requests are nulled, so the
        // next test starts with no fix and no request.
        LocationHelper.shutdownProviders();
        LocationHelper.cachedFixes = null;
        LocationHelper.activeRequests = null;
        AppConfig.setInstance(null);
        // Drops recorded broadcasts so locationUpdatedSent cannot see a previous test's
        // "meridian.LocationUpdated".
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** Loads a site as the model does: two maps, the ground one geo-referenced with a QuIPS token. */
    AppConfig load(String siteId, String locationData) throws Exception {
        // Only m-ground carries a token, meters_per_unit, scale and transform; m-upper has none.
        // An empty locationData adds no trailing comma, so the JSON stays valid.
        JSONObject json = new JSONObject("{\"site\":{\"name\":\"Pier\"},\"maps\":["
                + "{\"id\":\"m-ground\",\"name\":\"Ground\",\"width\":400,\"height\":300,\"token\":\"pier-0\","
                + "\"meters_per_unit\":0.37527,\"scale\":0.674222,"
                + "\"transform\":[296637.99,0,0,296637.99,24466620.0,14121957.492]},"
                + "{\"id\":\"m-upper\",\"name\":\"Upper\",\"width\":400,\"height\":300}]"
                + (locationData.isEmpty() ? "" : "," + locationData) + "}");
        AppConfig config = new AppConfig(new Site(siteId, siteId + ".example"), json, app);
        // Installed globally for the code under test; reset() clears it again.
        AppConfig.setInstance(config);
        return config;
    }

    void bluetoothLe(boolean supported) {
        // With false, the access-point tests take the Wi-Fi path, because a site that has beacons
        // prefers them when Bluetooth LE is supported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
    }

    void request() {
        // Builds a fresh helper on each call; tests that need to release it later keep their own
        // reference instead.
        new LocationHelper(app).requestLocation(app, 20000L, -1L);
    }

    void sightBeacon(String uuid, int minor, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getSingleLeScanCallback needs exactly one LE scan to be registered, so request() must
        // run first. The advertisement always carries major 1 and a null device.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(null, rssi, BeaconParserTest.advertisement(uuid, 1, minor));
    }

    void scanWifi(String... bssidAndLevel) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Arguments come in BSSID/level pairs; an odd count makes the last bssidAndLevel[i + 1]
        // read fail.
        for (int i = 0; i < bssidAndLevel.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = "pier";
            result.BSSID = bssidAndLevel[i];
            result.level = Integer.parseInt(bssidAndLevel[i + 1]);
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the scan broadcast at once, so the Wi-Fi tests can read
        // the fix right after scanWifi without waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The current fix once "meridian.LocationUpdated" was broadcast (beacon estimates run every
     * second on a timer, server lookups in the background), or the current fix after ms.
     */
    LocationEstimate awaitFix(long ms) throws InterruptedException {
        // Polls in 100 ms steps, so 3000 ms allows up to 30 sleeps, idling after each one. The
        // final fix is returned whether or not a broadcast came, and it may be null.
        for (long waited = 0; waited < ms && !locationUpdatedSent(); waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return LocationHelper.getCurrentFix(app);
    }

    boolean locationUpdatedSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("meridian.LocationUpdated".equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void knownBeaconsGiveAFixNearTheStrongest() throws Exception {
        bluetoothLe(true);
        load("pier", BEACONS);
        request();
        // Minor 1 at -50 is far stronger than minor 2 at -80, so the estimate must stay within 10
        // units of (50,50).
        sightBeacon(UUID, 1, -50);
        sightBeacon(UUID, 2, -80);

        LocationEstimate fix = awaitFix(3000);
        assertNotNull(fix);
        assertEquals("m-upper", fix.mapId);
        assertEquals(50, fix.bounds.centerX(), 10);
        assertEquals(50, fix.bounds.centerY(), 10);
        assertTrue(locationUpdatedSent());
    }

    @Test
    public void knownAccessPointsGiveAFixWeightedByRssi() throws Exception {
        bluetoothLe(false);
        load("pier", ACCESS_POINTS);
        request();
        // The third BSSID is the strongest at -40 but is not in the site data, so it must not pull
        // the estimate.
        scanWifi("aa:bb:cc:00:00:01", "-50", "aa:bb:cc:00:00:02", "-70", "11:22:33:44:55:66", "-40");

        LocationEstimate fix = LocationHelper.getCurrentFix(app);
        assertNotNull(fix);
        assertEquals("m-ground", fix.mapId);
        // Weights 10^((level+56)/20): 1.995 for -50, 0.1995 for -70.
        assertEquals((100 * 1.995f + 300 * 0.1995f) / (1.995f + 0.1995f), fix.bounds.centerX(), 0.5f);
        // Both access points sit at y = 100, so any weighting keeps y at 100.
        assertEquals(100, fix.bounds.centerY(), 0.5f);
    }

    /** Each scan's fix is the mean of the raw fixes of the last five seconds. */
    @Test
    public void successiveScansAverageTheirOwnFixes() throws Exception {
        bluetoothLe(false);
        load("pier", ACCESS_POINTS);
        request();
        scanWifi("aa:bb:cc:00:00:01", "-50");
        scanWifi("aa:bb:cc:00:00:02", "-50");
        scanWifi("aa:bb:cc:00:00:01", "-50");
        // Each scan sees a single access point, so the raw fixes are 100, 300 and 100; all fall
        // within the window, and their mean is 500/3 ≈ 166.7.
        assertEquals((100 + 300 + 100) / 3f, LocationHelper.getCurrentFix(app).bounds.centerX(), 0.5f);
    }

    @Test
    public void unknownBeaconsAndAccessPointsGiveNoFix() throws Exception {
        bluetoothLe(true);
        load("pier", BEACONS);
        request();
        // Minor 9 is not in the site's beacon list, and the next sighting uses a foreign UUID, so
        // neither may produce a fix.
        sightBeacon(UUID, 9, -50);
        sightBeacon("11111111-2222-3333-4444-555555555555", 1, -50);
        assertNull(awaitFix(1500));

        // Clears the beacon setup before the Wi-Fi half loads its own configuration.
        reset();
        bluetoothLe(false);
        load("pier", ACCESS_POINTS);
        request();
        scanWifi("11:22:33:44:55:66", "-40");
        assertNull(LocationHelper.getCurrentFix(app));
    }

    /** The site's location server answers for this device's MAC (stubs/server data of "harbor"). */
    @Test
    public void siteWithALocationServerGetsTheServersFix() throws Exception {
        // Port 0 lets the server take any free port; getApiBase then supplies host and port for
        // the URLs.
        server = ContentServer.start(0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("3C:22:FB:10:20:30");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        InputStream in = new URL("http://" + server.getApiBase() + "/app?id=harbor").openStream();
        // The \\A delimiter makes next() return the whole response body, which becomes the
        // "harbor" site's config.
        JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), json, app));
        request();

        LocationEstimate fix = awaitFix(3000);
        assertNotNull(fix);
        assertEquals("m-ground", fix.mapId);
        // The expected centre and width come from the server's stub data for this MAC.
        assertEquals(210, fix.bounds.centerX(), 0.01);
        assertEquals(140, fix.bounds.centerY(), 0.01);
        assertEquals(12, fix.bounds.width(), 0.01);
    }

    /** A plain GPS fix, without QuIPS extras, lands on the geo-referenced map that holds it. */
    @Test
    public void withoutIndoorDataTheSystemProvidersFixIsUsed() throws Exception {
        AppConfig config = load("pier", "");
        float[] latLng = new float[] {200, 150};
        // The test relies on this call rewriting the map point (200,150) into latitude and
        // longitude in the same array, which the GPS location then reports.
        LocationHelper.fromMapCoordinates(latLng, config.maps.get("m-ground"));
        request();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        location.setAccuracy(4);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        LocationEstimate fix = awaitFix(1000);
        assertNotNull(fix);
        assertEquals("m-ground", fix.mapId);
        // The GPS fix must map back to within 5 units of the original map point.
        assertEquals(200, fix.bounds.centerX(), 5);
        assertEquals(150, fix.bounds.centerY(), 5);
    }

    /** Fixes are written to the cache when a helper is released and read by the next one. */
    @Test
    public void fixesSavedOnReleaseAreRestoredByTheNextHelper() throws Exception {
        bluetoothLe(false);
        load("pier", ACCESS_POINTS);
        LocationHelper helper = new LocationHelper(app);
        helper.requestLocation(app, 20000L, -1L);
        scanWifi("aa:bb:cc:00:00:01", "-50");
        LocationEstimate fix = LocationHelper.getCurrentFix(app);
        // Per the test's contract, release() writes the fixes to the cache.
        helper.release();

        // With the in-memory fixes cleared, the restored fix can only come from what release()
        // wrote, read back by the next constructor.
        LocationHelper.cachedFixes = null;
        new LocationHelper(app);
        LocationEstimate restored = LocationHelper.getCurrentFix(app);
        assertEquals("m-ground", restored.mapId);
        assertEquals(fix.bounds, restored.bounds);
    }

    /** One indoor provider is built: beacons before access points before the location server. */
    @Test
    public void beaconsWinOverAccessPointsWhichWinOverTheServer() throws Exception {
        server = ContentServer.start(0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A different MAC from the server test; the stub data also knows this device, as noted
        // below.
        shadowOf(info).setMacAddress("3c:22:fb:10:20:31");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Combines all three kinds of location data, with location_server pointing at the local
        // ContentServer's /locations.
        String all = BEACONS + "," + ACCESS_POINTS + ",\"location_server\":\"http://" + server.getApiBase() + "/locations\"";

        bluetoothLe(true);
        load("harbor", all);
        request();
        scanWifi("aa:bb:cc:00:00:01", "-50");
        // With Bluetooth LE on, only the beacon provider is built, so a matching Wi-Fi scan still
        // gives no fix.
        assertNull(LocationHelper.getCurrentFix(app));
        sightBeacon(UUID, 1, -50);
        assertEquals("m-upper", awaitFix(3000).mapId);

        reset();
        bluetoothLe(false);
        load("harbor", all);
        request();
        scanWifi("aa:bb:cc:00:00:01", "-50");
        assertEquals("m-ground", LocationHelper.getCurrentFix(app).mapId);
        // The server knows this device (stubs/server data of "harbor"): asked, it would answer "m-deck".
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m-ground", LocationHelper.getCurrentFix(app).mapId);
    }

    /** A fix on one geo-referenced map is shown on the default map where its lat/lng lies there. */
    @Test
    public void aFixProjectedOntoTheDefaultMapKeepsItsOwnBounds() throws Exception {
        JSONObject json = new JSONObject("{\"site\":{\"name\":\"Pier\"},\"default_map_id\":\"m-ground\",\"maps\":["
                + "{\"id\":\"m-ground\",\"name\":\"Ground\",\"width\":400,\"height\":300,\"scale\":0.5,"
                + "\"transform\":[2,0,0,2,100,50]},"
                + "{\"id\":\"m-deck\",\"name\":\"Deck\",\"width\":400,\"height\":300,"
                + "\"transform\":[4,0,0,4,-100,20]}]}");
        AppConfig.setInstance(new AppConfig(new Site("pier", "pier.example"), json, app));
        LocationEstimate fix = new LocationEstimate("m-deck", new RectF(190, 140, 210, 160), new Date(), "GPS");

        // projectTo returns a new rectangle, and the assertion below checks that the fix's own
        // bounds are left unchanged.
        RectF onGround = fix.projectTo(MapInfo.getDefault());
        assertEquals(new RectF(190, 140, 210, 160), fix.bounds);
        // Deck (190..210, 140..160) is lng 72.5..77.5, lat -30..-35: x = 2 * lng * 0.5 + 100, y = 2 * -lat + 50.
        assertEquals(new RectF(172.5f, 110, 177.5f, 120), onGround);
    }
}
