/*
 * Tests start-up, stored preferences, the terms of use and the GPS controls, each on a new
 * Harness. Several tests call h.start to restart on the same preferences file, showing both what
 * is stored and what the service sends to the modem on start because of it. State is checked
 * through call answers, modem trace lines and directly on LocationService fields and engine
 * singletons.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.location.data.LocationServicesPrefs;
import com.belraria.telephony.TilModem;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start, the preferences, the terms of use and the GPS controls.
 */
public class ServiceTest {

    @Test
    public void startFollowsTheDeviceAndSyncsTheModemWithTheStoredGpsSetting() throws Exception {
        // A disconnected WAN with wifi on gives ONLY_WIFI as the connection state.
        Harness h = new Harness(device -> device.getJSONObject("luna://com.belraria.connectionmanager/getstatus")
                .put("wan", new JSONObject().put("state", "disconnected")), server -> { });
        assertEquals(h.service.ONLY_WIFI, h.service.currentConnectionState);
        assertEquals(h.service.WIFI_ON, h.service.wifiStatus);
        assertEquals(h.service.PHONE_ON, h.service.phoneStatus);
        // The two APs come from the device file's AP list.
        assertEquals(2, h.service.getWifiInfo().wifiAp.size());
        assertFalse(h.service.isCDMA);
        assertFalse(UploadDataEngine.getInstance().isUploadEngineRunning());
        // With useGps on, the default, no privacy command is sent at start.
        assertFalse(h.traced("modem: tel.setlocationprivacy emergencyonly"));

        h.call("setUseGps", "{\"useGps\":false}");
        // Accepting as LOCATION_PREF_UI leaves useGps off, unlike a call from another app.
        h.call(LocationService.LOCATION_PREF_UI, "acceptTermsOfUse", "{\"useBackgroundDataCollection\":true}");
        h.trace.clear();
        // On restart the stored useGps false is sent to the modem as emergencyonly, and the stored
        // background collection starts the upload engine.
        h.start();
        assertTrue(h.traced("modem: tel.setlocationprivacy emergencyonly"));
        assertTrue(UploadDataEngine.getInstance().isUploadEngineRunning());
    }

    @Test
    public void versionAnswers() throws Exception {
        Harness h = new Harness();
        assertEquals("0.1", h.call("version", "{}").last().getString("version"));
    }

    @Test
    public void preferencesAreStoredAndSurviveARestart() throws Exception {
        Harness h = new Harness();
        // The values of a new preferences file.
        assertTrue(h.call("getLocationServicePrefs", "{}").last().similar(new JSONObject("{\"autoLocate\":false,"
                + "\"useGps\":true,\"useBackgroundDataCollection\":false,\"geotagPhotos\":false,"
                + "\"isTermsOfUseAccepted\":false,\"airportGreeting\":false,\"useGoogle\":false}")));
        h.call("setLocationServicePrefs", "{\"autoLocate\":true,\"useGps\":false,\"useBackgroundDataCollection\":false,"
                + "\"geotagPhotos\":true,\"useGoogle\":false}");
        h.call("setAirportGreeting", "{\"airportGreeting\":true}");
        // useGps false reaches the modem as soon as it is set, not only at start.
        assertTrue(h.traced("modem: tel.setlocationprivacy emergencyonly"));
        h.start();
        assertFalse(h.call("getUseGps", "{}").last().getBoolean("useGps"));
        assertTrue(h.call("getAutoLocate", "{}").last().getBoolean("autoLocate"));
        assertTrue(h.call("getGeotagPhotos", "{}").last().getBoolean("geotagPhotos"));
        assertTrue(h.call("getUseLocationServices", "{}").last().getBoolean("useLocationServices"));
        assertTrue(h.call("getAirportGreeting", "{}").last().getBoolean("airportGreeting"));

        // geotagPhotos and the airport greeting read as off while auto locate is off
        h.call("setAutoLocate", "{\"autoLocate\":false}");
        assertFalse(h.call("getGeotagPhotos", "{}").last().getBoolean("geotagPhotos"));
        assertFalse(h.call("getAirportGreeting", "{}").last().getBoolean("airportGreeting"));

        // a location privacy change that the modem refuses leaves useGps off and is not answered as done
        TilModem.install(new TilModem(line -> { }) {
            @Override
            public String[] send(String cmd, String[] args) {
                return new String[] { cmd, "failure" };
            }
        });
        assertFalse(h.call("setUseGps", "{\"useGps\":true}").last().getBoolean("returnValue"));
        assertFalse(h.call("setLocationServicePrefs", "{\"autoLocate\":true,\"useGps\":true,\"useBackgroundDataCollection\":false,"
                + "\"geotagPhotos\":true,\"useGoogle\":false}").last().getBoolean("returnValue"));
        assertFalse(h.call("getUseGps", "{}").last().getBoolean("useGps"));
    }

    @Test
    public void withoutTheTermsGoogleAndUploadAreRefused() throws Exception {
        Harness h = new Harness();
        // Both are refused with errorCode 6 without accepted terms, while turning Google off is
        // allowed.
        assertEquals(6, h.call("setUseGoogle", "{\"useGoogle\":true}").last().getInt("errorCode"));
        assertEquals(6, h.call("setUseBackgroundDataCollection", "{\"useBackgroundDataCollection\":true}").last().getInt("errorCode"));
        assertFalse(h.call("getUseBackgroundDataCollection", "{}").last().getBoolean("useBackgroundDataCollection"));
        assertTrue(h.call("setUseGoogle", "{\"useGoogle\":false}").last().getBoolean("returnValue"));
    }

    @Test
    public void acceptingTheTermsTurnsGoogleOnAndRejectingTurnsItOff() throws Exception {
        Harness h = new Harness();
        h.call("setUseGps", "{\"useGps\":false}");
        h.call("acceptTermsOfUse", "{\"useBackgroundDataCollection\":true}");
        JSONObject prefs = h.call("getLocationServicePrefs", "{}").last();
        assertTrue(prefs.getBoolean("isTermsOfUseAccepted"));
        assertTrue(prefs.getBoolean("useGoogle"));
        assertTrue(prefs.getBoolean("useBackgroundDataCollection"));
        // a caller other than the preferences app turns the GPS back on
        assertTrue(prefs.getBoolean("useGps"));
        assertTrue(UploadDataEngine.getInstance().isUploadEngineRunning());

        // Through the preferences app useGps stays off, and rejecting the terms turns Google off
        // as well.
        h.call(LocationService.LOCATION_PREF_UI, "setUseGps", "{\"useGps\":false}");
        h.call(LocationService.LOCATION_PREF_UI, "rejectTermsOfUse", "{}");
        prefs = h.call("getLocationServicePrefs", "{}").last();
        assertFalse(prefs.getBoolean("isTermsOfUseAccepted"));
        assertFalse(prefs.getBoolean("useGoogle"));
        assertFalse(prefs.getBoolean("useGps"));
    }

    @Test
    public void needFixCorrectsCachedFixesAndRestoresTheRawOnes() throws Exception {
        // The same offsets, 0.005 longitude and -0.003 latitude, under four keys: the fix at
        // 45.55, 125.55 is cached as 45.547, 125.555.
        for (int key : new int[] { 1255455, 1255456, 1256455, 1256456 }) {
            Harness.fixdata(key, 0.005, -0.003);
        }
        Harness h = new Harness();
        h.til("tel.gpsfixnotification", "45.55", "125.55", "8");
        // setNeedFix changes this cached fix object in place, so one reference shows both states.
        LBSLocation fix = LocationCache.getInstance().locations.get(0);
        assertEquals(45.547, fix.getCoords().getLatitude(), 1e-9);

        // Turning needFix off restores the raw coordinates and clears the modem's assistance data.
        assertFalse(h.call("setNeedFix", "{\"needFix\":false}").last().getBoolean("needFix"));
        assertTrue(h.traced("modem: tel.gpsclearassistancedata all"));
        assertFalse(h.call("getNeedFix", "{}").last().getBoolean("needFix"));
        assertEquals(45.55, fix.getCoords().getLatitude(), 1e-9);
        assertEquals(125.55, fix.getCoords().getLongitude(), 1e-9);

        // Turning it on again reapplies the offset: 125.55 + 0.005 = 125.555.
        h.call("setNeedFix", "{\"needFix\":true}");
        assertEquals(125.555, fix.getCoords().getLongitude(), 1e-9);
    }

    @Test
    public void gpsLoggingAndRestoreReachTheModem() throws Exception {
        Harness h = new Harness();
        h.call("gpslogging", "{\"enable\":true}");
        assertTrue(h.traced("modem: tel.gpslogging true"));

        LocationServicesPrefs prefs = LocationServicesPrefs.get(LocationServicesPrefs.class);
        // Writes useGps false straight to the stored preferences without going through the
        // service; restoreCompleted then reads it and tells the modem.
        prefs.setUseGps(false);
        prefs.update("useGps");
        assertTrue(h.call("restoreCompleted", "{}").last().getBoolean("returnValue"));
        assertTrue(h.traced("modem: tel.setlocationprivacy emergencyonly"));
        assertFalse(h.call("getUseGps", "{}").last().getBoolean("useGps"));
    }
}
