package com.belraria.location;

import com.belraria.luna.service.MessageReceipt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background data collection: while it runs, each GPS fix it is given goes with the cells, the wifi
 * access points and the carrier name to the location server, when the charger is connected or the
 * battery holds at least MIN_BATTERY_LEVEL percent. Fixes not sent, or sent in a failed upload, go
 * with the next upload.
 */
public class UploadDataEngine {

    static final int MIN_BATTERY_LEVEL = 20;

    private static UploadDataEngine instance = null;

    private boolean running = false;

    private int batteryLevel = 100;

    private boolean charging = false;

    private String carrierName = null;

    private JSONArray pending = new JSONArray();

    private JSONArray sent = new JSONArray();

    private MessageReceipt batteryReceipt = null;

    private MessageReceipt chargerReceipt = null;

    public static synchronized UploadDataEngine getInstance() {
        if (instance == null) {
            instance = new UploadDataEngine();
        }
        return instance;
    }

    public void startEngine() {
        running = true;
        LocationService service = LocationService.getInstance();
        batteryReceipt = service.sendMessage("luna://com.belraria.power/batteryStatus", "{\"subscribe\":true}",
                "batteryStatusResponse");
        chargerReceipt = service.sendMessage("luna://com.belraria.power/chargerStatus", "{\"subscribe\":true}",
                "chargerStatusResponse");
    }

    public void stopUploadEngine() {
        running = false;
        if (batteryReceipt != null) {
            batteryReceipt.cancel();
            chargerReceipt.cancel();
        }
    }

    public boolean isUploadEngineRunning() {
        return running;
    }

    public void updateUploadEngineWithLatestFix(LBSLocation fix) {
        LocationService service = LocationService.getInstance();
        Coordinates c = fix.getCoords();
        pending.put(new JSONObject().put("timestamp", fix.getTimestamp()).put("latitude", c.getLatitude())
                .put("longitude", c.getLongitude()).put("horizAccuracy", c.getHorizontalAccuracy())
                .put("cellinfo", QueryDataEngine.toJson(LocationUtility.getLocationUtilityInterface().getCellList()))
                .put("wifiinfo", QueryDataEngine.toJson(service.getWifiInfo())));
        if (charging || batteryLevel >= MIN_BATTERY_LEVEL) {
            sent = pending;
            pending = new JSONArray();
            JSONObject request = new JSONObject().put("pkey", service.getPlatformKey()).put("carrier", carrierName)
                    .put("fixes", sent);
            service.sendMessage(QueryDataEngine.LOCATION_SERVER + "uploadData", request.toString(),
                    "getUploadResultsCallback");
        }
    }

    /**
     * Keeps the fixes of the failed upload for the next one.
     */
    public void uploadFailed() {
        for (int i = 0; i < pending.length(); i++) {
            sent.put(pending.get(i));
        }
        pending = sent;
        sent = new JSONArray();
    }

    public void setCurrentBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setChargingStatus(boolean charging) {
        this.charging = charging;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
}
