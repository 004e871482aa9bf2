package com.belraria.location;

/**
 * Talks to the GPS engine in the modem: starts and stops it, switches its logging, clears its
 * assistance data, and turns its fix notifications into fixes.
 */
public class Location {

    public static final String GPS_FIX_NOTIFICATION = "tel.gpsfixnotification";

    private static Location instance = null;

    public static synchronized Location getLocationInterface() {
        if (instance == null) {
            instance = new Location();
        }
        return instance;
    }

    private String[] send(String cmd, String... args) {
        return LocationService.getIpcInstance().sendSync(cmd, args);
    }

    public void clearAssistanceData(String what) {
        send("tel.gpsclearassistancedata", what);
    }

    public void gpsLogging(boolean enable) {
        send("tel.gpslogging", String.valueOf(enable));
    }

    void startGps(String mode) {
        send("tel.gpsstart", mode);
    }

    void stopGps() {
        send("tel.gpsstop");
    }

    /**
     * A GPS fix comes as LATITUDE LONGITUDE ACCURACY [ALTITUDE VELOCITY HEADING VERTACCURACY];
     * fewer values (such as "error") report that the GPS failed.
     */
    public void TextNotification(String cmd, String[] args) {
        if (!GPS_FIX_NOTIFICATION.equals(cmd)) {
            return;
        }
        LocationService service = LocationService.getInstance();
        if (args.length < 3) {
            service.handleGPSNonRecoverableError();
            return;
        }
        double[] v = { -1, -1, -1, -1, -1, -1, -1 };
        for (int i = 0; i < args.length && i < v.length; i++) {
            v[i] = Double.parseDouble(args[i]);
        }
        LBSLocation fix = new LBSLocation();
        fix.setCoords(new Coordinates(v[0], v[1], v[3], v[2], v[6], v[4], v[5]));
        fix.setFixType(1);
        // the upload takes the fix as the GPS gave it, before any correction
        service.informUploadEngineWithGPSFix(fix);
        LocationCache.getInstance().addFix(fix);
    }
}
