/*
 * Tests getCurrentPosition: the preference gates, the user's accept, reject or ignore, the cache
 * and the timeout. Each test starts a new Harness, sends calls as given app ids and feeds GPS
 * fixes as til modem notifications. A null Call.last means the request is still waiting, and modem
 * commands are checked in the trace. Tests with a 0.2 s timeOut sleep 600 ms so the timeout has
 * passed before they assert.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * getCurrentPosition: the gates, the user's permission, the cache and the timeout.
 */
public class PositionTest {

    /**
     * The position answered from the device's cell, with horizAccuracy 1200.
     */
    private static final double CELL_LAT = 30.7712;
    private static final double CELL_LNG = 110.7503;

    @Test
    public void unknownAppWaitsForTheUserAndThenGetsTheCellPosition() throws Exception {
        Harness h = new Harness();
        // The ui subscribes first so it gets the notice of the unknown app's request.
        Harness.Call notifications = h.call("ui", "registerForLocationServiceNotifications", "{\"subscribe\":true}");
        Harness.Call waiting = h.call("com.maps", "getCurrentPosition", "{}");
        // com.maps is not yet known, so its request gets no answer until the user decides.
        assertNull(waiting.last());
        assertEquals("com.maps", notifications.last().getString("appId"));
        assertEquals("getCurrentPosition", notifications.last().getString("method"));
        // A second request from the same app while the first still waits is answered at once with
        // errorCode 7.
        assertEquals(7, h.call("com.maps", "getCurrentPosition", "{}").last().getInt("errorCode"));

        h.call("ui", "acceptLocationRequest", "{\"appId\":\"com.maps\"}");
        assertEquals(0, waiting.last().getInt("errorCode"));
        assertEquals(CELL_LAT, waiting.last().getDouble("latitude"), 1e-9);
        assertEquals(CELL_LNG, waiting.last().getDouble("longitude"), 1e-9);
        assertEquals(1200, waiting.last().getDouble("horizAccuracy"), 1e-9);

        // Clearing the trace lets the next assertions show the cached answer started no GPS.
        h.trace.clear();
        // maximumAge 60 lets the fix from the accepted request be reused.
        assertEquals(CELL_LAT, h.call("com.maps", "getCurrentPosition", "{\"maximumAge\":60}").last().getDouble("latitude"), 1e-9);
        assertFalse(h.traced("modem: tel.gpsstart msassisted"));
        // The cached request from the now accepted app adds no notice, leaving the ui's answer
        // count at 2.
        assertEquals(2, notifications.answers.size());
    }

    @Test
    public void rejectedOrIgnoredAppGetsErrorEightNowAndLater() throws Exception {
        Harness h = new Harness();
        Harness.Call spy = h.call("com.spy", "getCurrentPosition", "{}");
        // Rejecting answers the waiting request with errorCode 8, and later requests and tracking
        // from that app get 8 at once.
        h.call("ui", "rejectLocationRequest", "{\"appId\":\"com.spy\"}");
        assertEquals(8, spy.last().getInt("errorCode"));
        assertEquals(8, h.call("com.spy", "getCurrentPosition", "{}").last().getInt("errorCode"));
        assertEquals(8, h.call("com.spy", "startTracking", "{\"subscribe\":true}").last().getInt("errorCode"));

        Harness.Call other = h.call("com.other", "startTracking", "{\"subscribe\":true}");
        // Ignoring answers a waiting tracker with errorCode 8 just as rejecting does.
        h.call("ui", "ignoreLocationRequest", "{\"appId\":\"com.other\"}");
        assertEquals(8, other.last().getInt("errorCode"));
    }

    @Test
    public void withGpsAndGoogleOffThereIsNoPosition() throws Exception {
        Harness h = new Harness();
        // useGoogle is off in a new preferences file, so with the GPS also off both calls get
        // errorCode 5.
        h.call("setUseGps", "{\"useGps\":false}");
        assertEquals(5, h.call("getCurrentPosition", "{}").last().getInt("errorCode"));
        assertEquals(5, h.call("startTracking", "{\"subscribe\":true}").last().getInt("errorCode"));
    }

    @Test
    public void unknownCellWithNothingCachedEndsInTheTimeoutError() throws Exception {
        // The first cell's id is changed so no position is found for it and nothing answers before
        // the timeout.
        Harness h = new Harness(device -> device.getJSONObject("modem").getJSONArray("cells").getJSONObject(0)
                .put("cellId", 99999), server -> { });
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        // timeOut is in seconds: 0.2 s, well within the 600 ms sleep below.
        Harness.Call call = h.call("getCurrentPosition", "{\"timeOut\":0.2}");
        assertNull(call.last());
        Thread.sleep(600);
        assertEquals(1, call.last().getInt("errorCode"));
        // The timeout also stops the GPS the request started.
        assertTrue(h.traced("modem: tel.gpsstop"));
    }

    @Test
    public void tooCoarseFixIsGivenOnlyWhenTheTimeRunsOut() throws Exception {
        Harness h = new Harness();
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        // With enableHighAccuracy the 1200 m cell fix is not given at once, but when the time runs
        // out it is answered anyway with errorCode 0.
        Harness.Call call = h.call("getCurrentPosition", "{\"timeOut\":0.2,\"enableHighAccuracy\":true}");
        assertNull(call.last());
        Thread.sleep(600);
        assertEquals(0, call.last().getInt("errorCode"));
        assertEquals(CELL_LAT, call.last().getDouble("latitude"), 1e-9);
    }

    @Test
    public void gpsFixAnswersAWaitingHighAccuracyRequest() throws Exception {
        Harness h = new Harness();
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        Harness.Call call = h.call("getCurrentPosition", "{\"enableHighAccuracy\":true}");
        // Arguments are latitude, longitude and accuracy; the fix answers the waiting request once
        // and removes it from the position observers.
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "12");
        assertEquals(30.7701, call.last().getDouble("latitude"), 1e-9);
        assertEquals(1, call.answers.size());
        assertTrue(LocationCache.getInstance().getPositionOservers().isEmpty());
    }

    @Test
    public void gpsFixSouthOfTheEquatorReachesTheTrackerUncorrected() throws Exception {
        Harness h = new Harness();
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        Harness.Call tracker = h.call("startTracking", "{\"subscribe\":true}");
        // A negative latitude reaches the tracker as sent, with no offset applied.
        h.til("tel.gpsfixnotification", "-33.8600", "151.2000", "9");
        assertEquals(-33.86, tracker.last().getDouble("latitude"), 1e-9);
        assertEquals(151.2, tracker.last().getDouble("longitude"), 1e-9);
    }

    @Test
    public void cachedAnswerIsTheMostAccurateFixWithinTheLimits() throws Exception {
        Harness h = new Harness();
        h.call("setAutoLocate", "{\"autoLocate\":true}");
        h.call("startTracking", "{\"subscribe\":true}");
        // Three fixes with accuracies 60, 5 and 40: with maximumAge 60 and high accuracy the cache
        // answers with the 5 m fix, not the latest one.
        h.til("tel.gpsfixnotification", "30.7701", "110.7511", "60");
        h.til("tel.gpsfixnotification", "30.7702", "110.7512", "5");
        h.til("tel.gpsfixnotification", "30.7703", "110.7513", "40");
        JSONObject answer = h.call("com.other", "getCurrentPosition", "{\"maximumAge\":60,\"enableHighAccuracy\":true}").last();
        assertEquals(5, answer.getDouble("horizAccuracy"), 1e-9);
        assertEquals(30.7702, answer.getDouble("latitude"), 1e-9);
    }
}
