/*
 * Tests reverse geocoding, the background upload of GPS fixes and the network-initiated fix
 * request. Uploads are observed through trace lines the location server writes as "server: stored
 * upload" followed by JSON, which the uploads helper parses in order. Server and device behaviour
 * is changed per test by editing their JSON files through the Harness.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.location.data.LocationServicesPrefs;
import com.belraria.luna.service.ServiceMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Reverse geocoding, the background upload and the network-initiated fix.
 */
public class ReverseUploadTest {

    /**
     * Takes the JSON from the first brace of each stored-upload line; the list is empty when the
     * server stored nothing.
     */
    private static List<JSONObject> uploads(Harness h) {
        List<JSONObject> uploads = new ArrayList<JSONObject>();
        for (String line : h.trace) {
            if (line.startsWith("server: stored upload ")) {
                uploads.add(new JSONObject(line.substring(line.indexOf('{'))));
            }
        }
        return uploads;
    }

    @Test
    public void reverseLocationAnswersTheNearestPlaceAfterTheTerms() throws Exception {
        Harness h = new Harness();
        // Before the terms of use are accepted the call is refused with errorCode 6.
        assertEquals(6, h.call("getReverseLocation", "{\"latitude\":30.7725,\"longitude\":110.748}").last().getInt("errorCode"));
        h.call("acceptTermsOfUse", "{}");
        JSONObject first = h.call("getReverseLocation", "{\"latitude\":30.7725,\"longitude\":110.748}").last();
        assertEquals("8 River Road, Yichang", first.getString("address"));
        assertEquals("443000", first.getString("zipCode"));
        assertEquals("Hill Street", h.call("getReverseLocation", "{\"latitude\":30.695,\"longitude\":111.28}").last().getString("street"));
        // A point far from every known place gets errorCode 1.
        assertEquals(1, h.call("getReverseLocation", "{\"latitude\":10,\"longitude\":10}").last().getInt("errorCode"));
    }

    @Test
    public void gpsFixesAreUploadedWithCellsWifiAndCarrierAndTheKeyIsStored() throws Exception {
        Harness h = new Harness();
        // Accepting with useBackgroundDataCollection starts uploading, so each GPS fix below
        // produces one upload.
        h.call("acceptTermsOfUse", "{\"useBackgroundDataCollection\":true}");
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "10");
        List<JSONObject> uploads = uploads(h);
        assertEquals(2, uploads.size());
        JSONObject second = uploads.get(1);
        assertEquals("Belnet", second.getString("carrier"));
        JSONObject fix = second.getJSONArray("fixes").getJSONObject(0);
        assertEquals(30.7702, fix.getDouble("latitude"), 1e-9);
        // Each uploaded fix carries the device's cells and wifi APs as read when the fix arrives.
        assertEquals(41021, fix.getJSONArray("cellinfo").getJSONObject(0).getInt("cellId"));
        assertEquals("Ferry Cafe", fix.getJSONArray("wifiinfo").getJSONObject(1).getString("ssid"));
        // the key the server gave the first upload is stored and sent with the second
        String pkey = LocationServicesPrefs.get(LocationServicesPrefs.class).getPkey();
        assertTrue(pkey.startsWith("pk-"));
        assertEquals(pkey, second.getString("pkey"));
    }

    @Test
    public void failedUploadIsSentAgainWithTheNext() throws Exception {
        // With acceptUploads false the server stores nothing, so the first fix is kept for the
        // next upload.
        Harness h = new Harness(device -> { }, server -> server.put("acceptUploads", false));
        h.call("acceptTermsOfUse", "{\"useBackgroundDataCollection\":true}");
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        assertEquals(0, uploads(h).size());
        // Restoring the unchanged server file lets the second upload succeed; that single stored
        // upload holds both fixes.
        h.edit("stubs/location-server.json", "location.serverData", server -> { });
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "10");
        assertEquals(2, uploads(h).get(0).getJSONArray("fixes").length());
    }

    @Test
    public void lowBatteryHoldsTheUploadUntilTheChargerIsConnected() throws Exception {
        // At 10 percent battery the upload is held back.
        Harness h = new Harness(device -> device.getJSONObject("luna://com.belraria.power/batteryStatus").put("percent", 10),
                server -> { });
        h.call("acceptTermsOfUse", "{\"useBackgroundDataCollection\":true}");
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        assertEquals(0, uploads(h).size());
        // Delivers a connected-charger answer straight to the handler; the next fix then uploads
        // both held fixes together.
        h.service.chargerStatusResponse(new ServiceMessage(null, "chargerStatusResponse", new JSONObject("{\"connected\":true}"), null));
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "10");
        assertEquals(2, uploads(h).get(0).getJSONArray("fixes").length());
    }

    @Test
    public void networkFixRequestReachesTheSubscriberAndTheAnswerTheModem() throws Exception {
        Harness h = new Harness();
        Harness.Call mtfix = h.call("mtfixNotification", "{\"subscribe\":true}");
        // Arguments are type, coding, name and a last field; a ucs2 name is decoded before it
        // reaches the subscriber, while a plain name passes unchanged.
        h.til("tel.gpsmtfixrequestnotification", "1", "ucs2", "0041006C006900630065", "0");
        assertEquals("Alice", mtfix.last().getString("clientname"));
        assertEquals("1", mtfix.last().getString("type"));
        h.til("tel.gpsmtfixrequestnotification", "1", "plain", "Bob", "0");
        assertEquals("Bob", mtfix.last().getString("clientname"));
        h.call("mtfixResponse", "{\"response\":\"accept\"}");
        // The user's answer is passed to the modem as tel.gpsmtfixresponse.
        assertTrue(h.traced("modem: tel.gpsmtfixresponse accept"));
    }
}
