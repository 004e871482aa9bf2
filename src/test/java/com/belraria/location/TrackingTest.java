/*
 * Tests tracking subscriptions, the raw data feed, the network query engine and how modem events
 * restart the GPS. The tracking helper turns autoLocate on; the raw data test shows that before
 * it, a GPS fix produces no raw data. Fixes and modem events are sent with til, and the modem's
 * commands are read from the trace.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Tracking, raw data, the network engines and the modem's events.
 */
public class TrackingTest {

    private Harness tracking(Harness h) {
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        return h;
    }

    @Test
    public void trackerGetsEveryGpsFixAndTheLastCancelStopsTheGps() throws Exception {
        Harness h = tracking(new Harness());
        // Without subscribe, startTracking is refused with errorCode 2.
        assertEquals(2, h.call("startTracking", "{}").last().getInt("errorCode"));
        Harness.Call first = h.call("startTracking", "{\"subscribe\":true}");
        Harness.Call second = h.call("startTracking", "{\"subscribe\":true}");
        // The first tracker starts the GPS in msassisted mode.
        assertTrue(h.traced("modem: tel.gpsstart msassisted"));
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "10");
        assertEquals(30.7702, first.last().getDouble("latitude"), 1e-9);
        // the second tracker gets the cached cell fix although the first was answered within 10 s
        assertEquals(3, first.answers.size());
        // Each tracker has three answers: the cached cell fix and the two GPS fixes.
        assertEquals(3, second.answers.size());

        // Cancelling one of two trackers answers it with errorCode 0 and leaves the GPS running;
        // only the last cancel sends tel.gpsstop.
        h.service.cancel(first.msg);
        assertEquals(0, first.last().getInt("errorCode"));
        assertFalse(h.traced("modem: tel.gpsstop"));
        h.service.cancel(second.msg);
        assertTrue(h.traced("modem: tel.gpsstop"));
        h.til("tel.gpsfixnotification", "30.7703", "110.7513", "10");
        // The count stays at 4: the cancel added its own answer, and the fix after the GPS stopped
        // reached no one.
        assertEquals(4, second.answers.size());
    }

    @Test
    public void rawDataComesWithEachGpsFixAndItsCellsAndWifi() throws Exception {
        Harness h = new Harness();
        // Without subscribe, getRawData answers returnValue false.
        assertFalse(h.call("getRawData", "{}").last().getBoolean("returnValue"));
        Harness.Call raw = h.call("getRawData", "{\"subscribe\":true}");
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        // Before autoLocate is on, the fix produces no raw data.
        assertNull(raw.last());

        tracking(h);
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "10");
        JSONObject answer = raw.last();
        assertEquals(30.7702, answer.getDouble("latitude"), 1e-9);
        assertEquals(41021, answer.getJSONArray("cellinfo").getJSONObject(0).getInt("cellId"));
        assertEquals(2, answer.getJSONArray("cellinfo").length());
        assertEquals("00:1a:2b:3c:4d:02", answer.getJSONArray("wifiinfo").getJSONObject(1).getString("bssid"));
        assertEquals(1, answer.getInt("radioType"));
    }

    @Test
    public void switchingGoogleMovesTheTrackerBetweenCellAndAccessPoints() throws Exception {
        Harness h = tracking(new Harness());
        h.call("acceptTermsOfUse", "{}");
        // With Google off the tracker gets the cell position with accuracy 1200.
        h.call("setUseGoogle", "{\"useGoogle\":false}");
        Harness.Call tracker = h.call("startTracking", "{\"subscribe\":true}");
        assertEquals(30.7712, tracker.last().getDouble("latitude"), 1e-9);
        assertEquals(1200, tracker.last().getInt("horizAccuracy"));

        // Turning Google on replaces the newest cached fix with one of fixType 4, latitude midway
        // between 30.7725 and 30.7731, and accuracy 50.
        h.call("setUseGoogle", "{\"useGoogle\":true}");
        LBSLocation fix = LocationCache.getInstance().locations.get(0);
        assertEquals(4, fix.getFixType());
        assertEquals((30.7725 + 30.7731) / 2, fix.getCoords().getLatitude(), 1e-9);
        assertEquals(50, fix.getCoords().getHorizontalAccuracy(), 1e-9);

    }

    @Test
    public void sameCellIsAnsweredFromTheQueryCache() throws Exception {
        Harness h = tracking(new Harness());
        h.call("startTracking", "{\"subscribe\":true}");
        // One non-GPS query is cached for the current cell; querying again for the same cell adds
        // no entry, and the location cache ends with 2 fixes.
        assertEquals(1, QueryCache.getInstance().nonGpsData.size());
        QueryDataEngine.getInstance().query();
        assertEquals(1, QueryCache.getInstance().nonGpsData.size());
        assertEquals(2, LocationCache.getInstance().size());
    }

    @Test
    public void gpsModeFollowsTheConnectionAndTheCarrierPolicy() throws Exception {
        // With no internet connection the GPS starts standalone.
        Harness h = tracking(new Harness(device -> device.getJSONObject("luna://com.belraria.connectionmanager/getstatus")
                .put("isInternetConnectionAvailable", false), server -> { }));
        h.call("startTracking", "{\"subscribe\":true}");
        assertTrue(h.traced("modem: tel.gpsstart standalone"));

        // When the carrier's msAllowedApps names a different app, tracking by com.other starts the
        // GPS msbased.
        h = tracking(new Harness(device -> device.getJSONObject("luna://com.belraria.data.carriernetworksettings/getGpsSettings")
                .put("msAllowedApps", "com.maps"), server -> { }));
        h.call("com.other", "startTracking", "{\"subscribe\":true}");
        assertTrue(h.traced("modem: tel.gpsstart msbased"));
    }

    @Test
    public void modemEventsRestartTheGpsWhileTracking() throws Exception {
        Harness h = tracking(new Harness());
        Harness.Call tracker = h.call("startTracking", "{\"subscribe\":true}");

        h.trace.clear();
        // Flight mode turning off alone does not restart the GPS; after a modem reset it does.
        h.til("tel.flightmodenotification", "disabled");
        assertFalse(h.traced("modem: tel.gpsstart msassisted"));
        h.til("tel.modemresetnotification");
        h.til("tel.flightmodenotification", "disabled");
        assertTrue(h.traced("modem: tel.gpsstart msassisted"));

        h.trace.clear();
        // Dropping and restoring the modem link restarts the GPS for the live tracker.
        h.til("disconnect");
        h.til("connect");
        assertTrue(h.traced("modem: tel.gpsstart msassisted"));

        // A fix notification carrying error reaches the tracker as errorCode 4.
        h.til("tel.gpsfixnotification", "error");
        assertEquals(4, tracker.last().getInt("errorCode"));
    }
}
