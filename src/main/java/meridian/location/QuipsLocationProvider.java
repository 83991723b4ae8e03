/*
 * Turns platform location fixes that carry indoor extras into map-space estimates:
 * onLocationChanged reads the extras, resolves the map index to a map id through AppConfig, and
 * converts latitude and longitude into map coordinates with the fix accuracy as bounds. start()
 * and stop() register and unregister this object with the LocationManager. With throttling on,
 * estimates are buffered in pendingEstimates under a lock on lastSendTime, and
 * averagePendingEstimate collapses the buffer onto its most common map.
 */
package meridian.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.util.DeviceInfo;

/**
 * A location provider that consults QUIPS to make location estimates.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class QuipsLocationProvider extends LocationProvider implements LocationListener {
    private     Context     context;
    /**
     * Deadline after which the next throttled estimate is sent; null before the first one and
     * after stop(), and also the lock object for pendingEstimates.
     */
    private     Date        lastSendTime;
    private     Timer       flushTimer;
    private     ArrayList   recentLocations;
    /**
     * Estimates buffered within the current throttle interval; stays null until the first estimate
     * is buffered.
     */
    private     ArrayList   pendingEstimates;
    private     LocationManager locationManager;
    /**
     * Keeps repeated start() or stop() calls from registering or removing the listener twice.
     */
    private     boolean     requestingUpdates;

    /**
     * Standard constructor.
     *
     * @param context
     *            The context used to obtain the system location manager and the user's settings.
     */
    public QuipsLocationProvider(final Context context) {
        this.context         = context.getApplicationContext();
        this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    }
    /**
     * Drops the collected fixes once they are sent or passed over.
     */
    private void clearPendingEstimates()
    {
        if(pendingEstimates != null) {
            synchronized(lastSendTime) {
                pendingEstimates.clear();
            }
        }
    }

    /**
     * Averages the pending estimates that lie on the most common map.
     */
    private LocationEstimate averagePendingEstimate()
    {
        ArrayList innerList;
        int         maxMap;
        String      maxMapId;

        innerList = pendingEstimates;
        if(innerList == null)
        {
            return null;
        }
        float   centerX = 0;
        float   centerY = 0;
        float   width   = 0;
        float   height  = 0;
        int     count   = 0;
        synchronized(lastSendTime)
        {
            HashMap map = new HashMap();
            // look for the most common map, and only average those location estimates
            maxMap      = 0;
            maxMapId    ="";
            for (LocationEstimate l : (ArrayList<LocationEstimate>) pendingEstimates)
            {
                if(map.get(l.mapId) != null)
                {
                    map.put(l.mapId, ((Integer)map.get(l.mapId)).intValue() + 1 );
                }
                else
                {
                    map.put(l.mapId, 1);
                }

            }
            // Keeps the strictly largest count, so on a tie whichever entry the HashMap iterates
            // first wins.
            for (Map.Entry entry : (Set<Map.Entry>)map.entrySet())
            {
                if((Integer)entry.getValue() > maxMap)
                {
                    maxMapId    = (String)entry.getKey();
                    maxMap      = (Integer)entry.getValue();
                }
            }
            // Only estimates on the chosen map are summed: maps A, A, B give A a count of 2, and
            // the B estimate is ignored.
            for (LocationEstimate l : (ArrayList<LocationEstimate>) pendingEstimates)
            {
                if(l.mapId.equals(maxMapId))
                {
                    count++;
                    centerX += l.getCenter().x;
                    centerY += l.getCenter().y;
                    width   += l.bounds.width();
                    height  += l.bounds.height();
                }
            }
        }
        // The caller adds the current estimate before averaging, so count is at least 1 on that
        // path.
        centerX /= count;
        centerY /= count;
        width   /= count;
        height  /= count;

        // Centers (0,2) and (2,2) with widths 2 and 4 and heights 2 and 2 give the rectangle
        // (-0.5, 1, 2.5, 3).
        RectF bounds    = new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
        // Stamped with the current time, not the times of the fixes it combines.
        LocationEstimate avg = new LocationEstimate(maxMapId, bounds, new Date(), "QUIPS");
        return avg;
    }

    /**
     * Starts requesting location updates from the location manager.
     */
    @Override public final void start() {
        if (!requestingUpdates) {
            requestingUpdates = true;

            // Requests a provider with high horizontal accuracy at any power cost; minTime and
            // minDistance of 0 ask for every update, and a null Looper delivers callbacks on the
            // calling thread.
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            locationManager.requestLocationUpdates(0, 0, criteria, this, null);
        }

    }


    /**
     * Only this single-string overload is gated; calls passing format arguments resolve to another
     * overload.
     */
    @Override
    protected final void log(final String message) {
        if (DeviceInfo.isDebugEnabled(this.context)) {
            super.log(message);
        }
    }

    /**
     * Stops location updates.
     */
    @Override public final void stop() {
        if (requestingUpdates) {
            locationManager.removeUpdates(this);
            requestingUpdates = false;
            lastSendTime = null;
            // cancel flush if necessary
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer = null;
            }

            if (recentLocations != null) {
                recentLocations.clear();
                recentLocations = null;
            }
        }
    }

    /**
     * Get the name of this location provider.
     */
    @Override public final String getName() {
        return "QUIPSProvider";
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Stays null unless the fix has a mapIndex and every map lookup succeeds; a null estimate
        // is not reported.
        LocationEstimate    estimate    = null;

        if (location != null) {
            log("Location recieved, pulling out quips extras");
            float        floorNumber;
            boolean      isIndoor;
            String       lciiid;
            String       url;
            Bundle extras = location.getExtras();

            floorNumber  = (float)0;
            isIndoor     = false;

            // QuIPS extras
            lciiid  = null;
            url     = null;

            if(extras != null) {

                if (extras.containsKey(new String("isIndoor"))) {
                    isIndoor = extras.getBoolean(new String("isIndoor"));
                    log("QuIPS Basic: isIndoor found is : %b",isIndoor);
                }
                if (extras.containsKey(new String("floorNumber"))) {
                    floorNumber = extras.getFloat(new String("floorNumber"));
                    log("floorNumber found is : %f\n", floorNumber);
                }

                if (extras.containsKey(new String("mapIndex"))) {
                    lciiid = extras.getString(new String("mapIndex"));
                    log("QuIPS Basic: LCIID found is : %s",lciiid);
                }

                if (extras.containsKey(new String("mapURL"))) {
                    url = extras.getString(new String("mapURL"));
                    log("mapURL found is : %s\n", url);
                }

            }

            // We have a partial result at best here, so just dropout
            if(lciiid == null) {
                log("No LCI-UUID to match with dropping out.");
            } else {
                log ("Got a full quips location, translating...");
                // mapURL becomes null here when the key was missing, replacing the empty-string
                // default.
                QuipsLocationProvider.QuipsLocation qLoc = new QuipsLocationProvider.QuipsLocation(location);
                qLoc.mapIndex = new String(lciiid);
                qLoc.isIndoor = isIndoor;
                qLoc.floorNumber = floorNumber;
                qLoc.mapURL = url;

                HashMap tokenToMapIds;
                // Resolves the fix's map index token to a map id; a missing or empty table yields
                // no estimate.
                if ((tokenToMapIds = AppConfig.getInstance().getTokenToMapIds()) != null && tokenToMapIds.size() > 0) {
                    String mapId = (String) tokenToMapIds.get(qLoc.mapIndex);
                    if (mapId == null) {
                        log("Map to map data lacks enty for: "+qLoc.mapIndex);
                    } else if (AppConfig.getInstance() == null || AppConfig.getInstance().maps == null) {
                        log("No matching mapinfo for: "+qLoc.mapIndex);
                    } else {

                        MapInfo mapInfo  = AppConfig.getInstance().maps.get(mapId);
                        // Translation happens only for a map with a non-identity transform;
                        // otherwise nothing is reported.
                        if (mapInfo != null  && mapInfo.transform != null && mapInfo.transform.isIdentity() == false) {
                            // Latitude fills the first slot and longitude the second; xy is read
                            // back after the call as map x and y.
                            final float xy[] = new float[]{(float) qLoc.getLatitude(), (float) qLoc.getLongitude()};
                            LocationHelper.toMapCoordinates(xy, mapInfo);

                            // Converts meters to map units: 10 m accuracy on a map with 0.5 m per
                            // unit gives 20 units.
                            final float accuracy        = qLoc.getAccuracy() / mapInfo.metersPerUnit;
                            // A zero-size rectangle at the point, grown on every side because
                            // inset takes negative amounts: point (100,50) with 20 gives
                            // (80,30,120,70).
                            RectF bounds    = new RectF(xy[0], xy[1], xy[0], xy[1]);
                            bounds.inset(-accuracy, -accuracy);
                            estimate  = new LocationEstimate(mapInfo.mapId, bounds, new Date(qLoc.getTime()));
                            log("Translated successfully. (%f,%f)", bounds.centerX(), bounds.centerY());
                            estimate.source = "QUIPS";
                        } else {
                            log("No matching mapinfo for: "+qLoc.mapIndex);
                        }
                    }
                } else {
                    log("No map to map data.");
                }
            }
        }
        // Pass the estimate on, throttled and averaged over the send interval if enabled.
        if(estimate != null) {
            // Without throttling each estimate goes straight to addFix; a non-numeric throttle
            // setting makes parseLong throw from this callback.
            if (DeviceInfo.isThrottleEnabled(this.context)) {

                long now = new Date().getTime();
                // The throttle setting is in seconds; its default "2" gives 2000 ms.
                long sendInterval = 1000 * Long.parseLong(DeviceInfo.getThrottleSeconds(this.context));

                // The first throttled estimate sets the deadline to about now, so that estimate is
                // buffered rather than sent.
                if(lastSendTime == null)
                    lastSendTime = new Date();

                // Realtime mode always buffers; otherwise only an unexpired deadline does. With
                // 2000 ms, realtime off and a send at 500, fixes at 1000 and 2000 are buffered,
                // then a fix at 3000 is sent alone and the deadline moves to 5000.
                if (DeviceInfo.isRealtimeMode(this.context) || lastSendTime.getTime() >= now) {
                    synchronized(lastSendTime) {
                        if(pendingEstimates==null)
                            pendingEstimates = new ArrayList();
                        pendingEstimates.add(estimate);
                    }

                    // Reached only in realtime mode after the deadline: the buffer, including this
                    // estimate, is averaged, sent and emptied.
                    if (lastSendTime.getTime() < now) {
                        LocationEstimate average = averagePendingEstimate();
                        clearPendingEstimates();
                        if(average == null) {
                            addFix(estimate);
                        } else {
                            addFix(average);
                        }
                        lastSendTime = new Date(now + sendInterval);
                    }
                } else {
                    // An expired deadline outside realtime mode discards the buffer and sends only
                    // the newest estimate.
                    clearPendingEstimates();
                    addFix(estimate);
                    lastSendTime = new Date(now + sendInterval);
                }
            } else {
                addFix(estimate);
            }
        }

    }

    /**
     * Provider enable, disable and status changes are ignored; only location fixes drive this
     * provider.
     */
    @Override
    public final void onProviderDisabled(String s) { }
    @Override
    public final void onProviderEnabled(String s) { }
    @Override
    public final void onStatusChanged(String s, int i, Bundle bundle) { }

    /**
     * A specialized location with data extracted from the QuIPS indoor fix.
     */
    public static class QuipsLocation extends Location {
        /**
         * Indoor extras from the fix; mapIndex is the token looked up in the map table.
         */
        boolean      isIndoor;
        float        floorNumber;
        String       mapIndex;
        String       mapURL;
        private String tag;

        /**
         * Constructs a new Location object.
         *
         * @param location the Location object to clone
         */
        public QuipsLocation(Location location) {
            // Copies the platform fix, so position, accuracy and time are read from this object.
            super(location);
            this.isIndoor    = false;
            this.floorNumber = (float)0;
            this.mapIndex    = new String("");
            this.tag         = new String("");
            this.mapURL      = new String("");
        }
    }
}
