/*
 * One shared engine produces network fixes. start registers it as query or wifi listener and
 * repeats query on a daemon timer. query reads the cells, and wifi when enabled, then either
 * reuses QueryCache's fix or records the query and sends it to the location server. The answer
 * returns through cellFixNotification, which stores the fix in QueryCache and passes it to
 * LocationCache. useWifi and queriedCells carry state from start and query to that answer.
 */
package com.belraria.location;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network position engine. The cell engine asks the location server for the position of the
 * cells around; the cell-and-wifi engine sends the wifi access points too. QueryCache answers first
 * when it holds a query for the same cells and access points. While it runs the engine asks again
 * every QUERY_INTERVAL milliseconds.
 */
public class QueryDataEngine implements LocationService.QueryListener, LocationService.WifiInfoListener {

    static final String LOCATION_SERVER = "luna://com.belraria.location.server/";

    static final long QUERY_INTERVAL = 15000;

    private static QueryDataEngine instance = null;

    private String carrierName = null;

    private boolean useWifi = false;

    private CellStationID.CellList queriedCells = null;

    private Timer timer = null;

    public static synchronized QueryDataEngine getInstance() {
        if (instance == null) {
            instance = new QueryDataEngine();
        }
        return instance;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * Starts the cell engine, or the cell-and-wifi engine when withWifi is set, in place of the one
     * running.
     */
    void start(boolean withWifi) {
        // Cancelling the old timer and listeners first keeps a switch between engines from leaving
        // two timers querying.
        stop();
        final LocationService service = LocationService.getInstance();
        useWifi = withWifi;
        if (withWifi) {
            service.addWifiInfoListener(this);
        } else {
            service.addQueryListener(this);
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                // Ticks take the service lock, the same lock the IPC relays hold, so a query never
                // overlaps a modem callback.
                synchronized (service) {
                    query();
                }
            }
        }, QUERY_INTERVAL, QUERY_INTERVAL);
        // The first query runs at once; the timer's first tick comes QUERY_INTERVAL (15 s) later.
        query();
    }

    void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LocationService service = LocationService.getInstance();
        service.removeQueryListener();
        service.removeWifiInfoListener();
    }

    void query() {
        LocationService service = LocationService.getInstance();
        CellStationID.CellList cells = LocationUtility.getLocationUtilityInterface().getCellList();
        LocationService.WifiInfo wifi = useWifi ? service.getWifiInfo() : null;
        QueryCache cache = QueryCache.getInstance();
        // For cells and access points already queried, the cached fix is reused; when the cache
        // holds no fix for them, nothing is sent and nothing is added.
        if (!cache.isNewCellWiFiInfo(cells, wifi)) {
            LBSLocation fix = cache.getMatchingCellWifiLocation(cells, wifi);
            if (fix != null) {
                LocationCache.getInstance().addFix(fix);
            }
            return;
        }
        // The query is recorded before sending, so the server's answer, passed to setLocation, has
        // a query to belong to.
        cache.addCellWiFiInfo(cells, wifi);
        // Remembered so the answer can tag its fix with the serving cell, the list's first entry.
        queriedCells = cells;
        JSONObject request = new JSONObject().put("pkey", service.getPlatformKey()).put("carrier", carrierName)
                .put("cells", toJson(cells));
        if (useWifi) {
            service.sendMessage(LOCATION_SERVER + "getCellWifiFix", request.put("wifi", toJson(wifi)).toString(),
                    "getcellWifiFixInfoCallback");
        } else {
            service.sendMessage(LOCATION_SERVER + "getCellFix", request.toString(), "getCellFixCallback");
        }
    }

    /**
     * A null list gives an empty array; radiotype is not sent.
     */
    static JSONArray toJson(CellStationID.CellList cells) {
        JSONArray list = new JSONArray();
        if (cells != null) {
            for (CellStationID.CellInfo cell : cells.cellInfo) {
                list.put(new JSONObject().put("mcc", cell.mcc).put("mnc", cell.mnc).put("lac", cell.lac)
                        .put("cellId", cell.cellId).put("rssi", cell.signalStrength));
            }
        }
        return list;
    }

    static JSONArray toJson(LocationService.WifiInfo wifi) {
        JSONArray list = new JSONArray();
        // Null wifi info or a null access-point list gives an empty array.
        if (wifi != null && wifi.wifiAp != null) {
            for (LocationService.WifiApInfo ap : wifi.wifiAp) {
                list.put(new JSONObject().put("ssid", ap.ssid).put("rssi", ap.rssi).put("bssid", ap.bssid)
                        .put("channel", ap.channel));
            }
        }
        return list;
    }

    /**
     * The server's answer becomes the fix of the newest query and goes to LocationCache; a failure
     * leaves that query without a fix.
     */
    public void cellFixNotification(boolean returnValue, String accessKey, double lat, double lnge, double altitude,
            double velocity, double heading, double accuracy, double verticalAccuracy, int errorCode) {
        LBSLocation fix = null;
        // Only a true returnValue together with errorCode 0 builds a fix.
        if (returnValue && errorCode == 0) {
            fix = new LBSLocation();
            fix.setCoords(new Coordinates(lat, lnge, altitude, accuracy, verticalAccuracy, velocity, heading));
            // With an empty or missing cell list the fix carries no cell.
            if (queriedCells != null && queriedCells.cellInfo.size() > 0) {
                fix.setCellID(new CellStationID(queriedCells.cellInfo.get(0)));
            }
        }
        QueryCache.getInstance().setLocation(fix);
        if (fix != null) {
            LocationCache.getInstance().addFix(fix);
        }
    }

    /**
     * The cell-and-wifi answer is handled exactly like the cell answer.
     */
    public void cellWifiFixNotification(boolean returnValue, String accessKey, double lat, double lnge,
            double altitude, double velocity, double heading, double accuracy, double verticalAccuracy, int errorCode) {
        cellFixNotification(returnValue, accessKey, lat, lnge, altitude, velocity, heading, accuracy,
                verticalAccuracy, errorCode);
    }
}
