package com.belraria.location;

import java.util.Arrays;

/**
 * Runs the GPS for position requests. The carrier's policy and the data connection decide the mode
 * it is started in: assisted by the network where the carrier allows it for the app, based on
 * downloaded assistance data otherwise, standalone without a connection.
 */
public class GPSDataEngine {

    private static GPSDataEngine instance = null;

    private int msAssistedAllowed = 1;

    private String msAllowedApps = null;

    private int connectionState = 0;

    public static synchronized GPSDataEngine getInstance() {
        if (instance == null) {
            instance = new GPSDataEngine();
        }
        return instance;
    }

    public void setPolicy(int msAssistedAllowed, String apps) {
        this.msAssistedAllowed = msAssistedAllowed;
        this.msAllowedApps = apps;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Starts the GPS when the user allows it.
     */
    public void startTracking() {
        LocationService service = LocationService.getInstance();
        if (service.getGpsState()) {
            Location.getLocationInterface().startGps(getMode(service.appId));
        }
    }

    public void stopTracking() {
        Location.getLocationInterface().stopGps();
    }

    String getMode(String appId) {
        if (connectionState == LocationService.getInstance().NO_CONNECTION) {
            return "standalone";
        }
        if (msAssistedAllowed == 1 && (msAllowedApps == null || Arrays.asList(msAllowedApps.split(",")).contains(appId))) {
            return "msassisted";
        }
        return "msbased";
    }
}
