package com.belraria.location;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Answers position requests: single fixes from LocationCache or from the engines it starts,
 * tracking sessions, and reverse geocoding through the location server. The GPS runs when useGps is
 * on; the network engine is the cell-and-wifi one when useGoogle is on, else the cell one when useGps
 * is on.
 */
public class LBSServiceImpl {

    /** Accuracy limits in meters, with and without enableHighAccuracy. */
    static final int HIGH_ACCURACY = 100;
    static final int LOW_ACCURACY = 100000;

    /** Seconds a single-fix request waits when it names no timeOut. */
    static final double DEFAULT_TIMEOUT = 30;

    private static LBSServiceImpl instance = null;

    final Timer timer = new Timer(true);

    public static synchronized LBSServiceImpl getInstance() {
        if (instance == null) {
            instance = new LBSServiceImpl();
        }
        return instance;
    }

    /**
     * Answers at once with a cached fix within the request's accuracy and maximumAge (seconds), else
     * waits for the engines until timeOut (seconds) runs out, and then takes the best cached fix or
     * the timeout error.
     */
    public void replyWithRequestedLocation(final ServiceMessage msg) {
        JSONObject payload = msg.getJSONPayload();
        int accuracy = payload.optBoolean("enableHighAccuracy") ? HIGH_ACCURACY : LOW_ACCURACY;
        double maximumAge = payload.optDouble("maximumAge", 0) * 1000;
        long timeout = (long) (payload.optDouble("timeOut", DEFAULT_TIMEOUT) * 1000);
        LocationCache cache = LocationCache.getInstance();
        LBSLocation match = cache.getMatchingPosition(accuracy, timeout, maximumAge);
        if (match != null) {
            sendResponseForLocation(match, msg);
            return;
        }
        cache.addPositionListener(new LBSLocationListener(msg, accuracy, maximumAge));
        timer.schedule(new TimerTask() {
            public void run() {
                LocationService service = LocationService.getInstance();
                synchronized (service) {
                    LocationCache.getInstance().updateMachingListnerWithBestFix(msg.getId());
                    if (service.getTrackingListenerCount() == 0 && LocationCache.getInstance().getPositionOservers().isEmpty()) {
                        stopTracking();
                    }
                }
            }
        }, timeout);
        startEngines();
    }

    public void startTracking(ServiceMessage msg) {
        startEngines();
    }

    private void startEngines() {
        GPSDataEngine.getInstance().startTracking();
        LocationService service = LocationService.getInstance();
        if (service.isGoogleOn()) {
            switchToGoogleCellWifiEngine();
        } else {
            switchToPalmCellWifiEngine();
        }
    }

    public void stopTracking() {
        GPSDataEngine.getInstance().stopTracking();
        QueryDataEngine.getInstance().stop();
    }

    /**
     * The engines serve every tracker alike: they stop only when no tracker but the cancelled one is
     * left.
     */
    public void checkIfNeedToStopTracking(String cancelledId) {
        for (ServiceMessage msg : LocationService.getInstance().getSubscribedMessages()) {
            if (msg.getMethod().equals("startTracking") && !msg.getId().equals(cancelledId)) {
                return;
            }
        }
        stopTracking();
    }

    public void sendResponseForLocation(LBSLocation fix, ServiceMessage msg) {
        JSONObject reply = new JSONObject();
        if (fix.hasError()) {
            reply.put("errorCode", fix.getErrorType());
        } else {
            Coordinates c = fix.getCoords();
            reply.put("errorCode", 0).put("timestamp", fix.getTimestamp()).put("latitude", c.getLatitude())
                    .put("longitude", c.getLongitude()).put("altitude", c.getAltitude())
                    .put("horizAccuracy", c.getHorizontalAccuracy()).put("vertAccuracy", c.getVerticalAccuracy())
                    .put("velocity", c.getVelocity()).put("heading", c.getHeading());
        }
        try {
            msg.respond(reply.toString());
        } catch (LSException e) {
            LocationService.getInstance().getLogger().severe("", e);
        }
    }

    /**
     * Asks the location server for the address of the request's latitude and longitude; the answer
     * comes to LocationService.getReverceGeoAddress.
     */
    public void getReverseLocation(ServiceMessage msg) {
        JSONObject payload = msg.getJSONPayload();
        LocationService service = LocationService.getInstance();
        JSONObject request = new JSONObject().put("pkey", service.getPlatformKey())
                .put("latitude", payload.opt("latitude")).put("longitude", payload.opt("longitude"));
        service.sendMessage(QueryDataEngine.LOCATION_SERVER + "getReverseLocation", request.toString(),
                "getReverceGeoAddress");
    }

    public void sendResponseForRevLocation(ServiceMessage msg, String address, String country, String state,
            String city, String street, String substreet, String zipcode, boolean returnValue) throws LSException {
        msg.respond(new JSONObject().put("returnValue", returnValue).put("errorCode", 0).put("address", address)
                .put("country", country).put("state", state).put("city", city).put("street", street)
                .put("subStreet", substreet).put("zipCode", zipcode).toString());
    }

    public void switchToGoogleCellWifiEngine() {
        QueryDataEngine.getInstance().start(true);
    }

    /**
     * The cell engine runs when useGps is on, and stops otherwise.
     */
    public void switchToPalmCellWifiEngine() {
        if (LocationService.getInstance().getGpsState()) {
            QueryDataEngine.getInstance().start(false);
        } else {
            stopPalmCellEngine();
        }
    }

    public void stopPalmCellEngine() {
        QueryDataEngine.getInstance().stop();
    }
}
