// Stand-in for the location server. From a data file of cells, access points and places, named by
// the setting location.serverData (default stubs/location-server.json) and read on each request,
// it answers: getCellFix with the position of the serving cell; getCellWifiFix with the mean of the
// known access points, else the serving cell; getReverseLocation with the nearest place within
// PLACE_RANGE meters; uploadData by storing the fixes (while "acceptUploads" is true). An unknown
// position is a failure with status NOT_FOUND. Each answer carries the caller's platform key, or a
// new one.
package com.belraria.host;

import com.belraria.luna.service.LunaServiceThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationServer implements LunaServiceThread.RemoteService {
    public static final String URI = "luna://com.belraria.location.server/";
    static final int NOT_FOUND = 404;
    static final double PLACE_RANGE = 10000;
    static final int ACCESS_POINT_ACCURACY = 50;

    private final List<JSONObject> uploads = new ArrayList<JSONObject>();
    private final Consumer<String> trace;

    public LocationServer(Consumer<String> trace) {
        this.trace = trace;
    }

    public String call(String uri, JSONObject request) {
        JSONObject data = Devices.read("location.serverData", "stubs/location-server.json");
        String pkey = request.optString("pkey");
        JSONObject reply = new JSONObject().put("returnValue", true).put("status", 0)
                .put("pkey", pkey.isEmpty() ? "pk-" + UUID.randomUUID() : pkey);
        String method = uri.substring(URI.length());
        JSONObject at = null;
        if (method.equals("getCellWifiFix")) {
            at = meanOfAccessPoints(data.getJSONArray("accessPoints"), request.optJSONArray("wifi"));
        }
        if (at == null && method.startsWith("getCell")) {
            at = servingCell(data.getJSONArray("cells"), request.optJSONArray("cells"));
        }
        if (at != null) {
            return reply.put("late", at.getDouble("latitude")).put("lnge", at.getDouble("longitude"))
                    .put("accuracy", at.getInt("accuracy")).toString();
        }
        if (method.equals("getReverseLocation")) {
            JSONObject place = nearestPlace(data.getJSONArray("places"), request.optDouble("latitude"), request.optDouble("longitude"));
            if (place != null) {
                for (String field : new String[] { "address", "country", "state", "city", "street", "subStreet", "zipCode" }) {
                    reply.put(field, place.optString(field));
                }
                return reply.toString();
            }
        }
        if (method.equals("uploadData") && data.optBoolean("acceptUploads", true)) {
            uploads.add(request);
            trace.accept("server: stored upload " + uploads.size() + " " + request);
            return reply.toString();
        }
        return new JSONObject().put("returnValue", false).put("status", NOT_FOUND).toString();
    }

    private static JSONObject servingCell(JSONArray known, JSONArray cells) {
        if (cells == null || cells.length() == 0) {
            return null;
        }
        JSONObject cell = cells.getJSONObject(0);
        for (int i = 0; i < known.length(); i++) {
            JSONObject k = known.getJSONObject(i);
            if (k.getInt("mcc") == cell.getInt("mcc") && k.getInt("mnc") == cell.getInt("mnc")
                    && k.getInt("lac") == cell.getInt("lac") && k.getInt("cellId") == cell.getInt("cellId")) {
                return k;
            }
        }
        return null;
    }

    private static JSONObject meanOfAccessPoints(JSONArray known, JSONArray wifi) {
        double lat = 0;
        double lng = 0;
        int n = 0;
        for (int i = 0; wifi != null && i < wifi.length(); i++) {
            for (int j = 0; j < known.length(); j++) {
                JSONObject k = known.getJSONObject(j);
                if (k.getString("bssid").equalsIgnoreCase(wifi.getJSONObject(i).optString("bssid"))) {
                    lat += k.getDouble("latitude");
                    lng += k.getDouble("longitude");
                    n++;
                }
            }
        }
        if (n == 0) {
            return null;
        }
        return new JSONObject().put("latitude", lat / n).put("longitude", lng / n).put("accuracy", ACCESS_POINT_ACCURACY);
    }

    private static JSONObject nearestPlace(JSONArray places, double lat, double lng) {
        JSONObject nearest = null;
        double best = PLACE_RANGE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double dy = Math.toRadians(p.getDouble("latitude") - lat);
            double dx = Math.toRadians(p.getDouble("longitude") - lng) * Math.cos(Math.toRadians(lat));
            double meters = 6371000 * Math.hypot(dx, dy);
            if (meters <= best) {
                best = meters;
                nearest = p;
            }
        }
        return nearest;
    }
}
