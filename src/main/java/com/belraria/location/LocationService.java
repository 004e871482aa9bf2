/*
 * Runs the location service's bus endpoint. It answers position, tracking, reverse-geocoding and
 * preference requests, and it relays telephony IPC traffic to the location engine. Requests from
 * apps pass a preference check and then an app policy check (auto locate, white list, black list
 * or a user prompt) before they go to LBSServiceImpl. Cell, wifi and GPS callbacks update shared
 * fields and listeners, and the fields locationServicesPrefs, wifiInfo, pkey and the subscription
 * list tie these paths together. A single instance is created, and init must run first: it loads
 * the preferences, builds ipcHandler and opens the subscriptions that later callbacks depend on.
 */
package com.belraria.location;

import com.belraria.location.data.LocationServicesPrefs;
import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.telephony.TILString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core class of the LB Service. This class uses com.belraria.location.Location
 * to talk to the engine and interacts with the luna service manager. It is has
 * a sister service written in C - luna://com.belraria.telephony.
 */
public class LocationService extends LunaServiceThread {
	// connection state contans the following:
	public final int NO_CONNECTION = 0;
	/**
	 * These connection values are written only by checkConnectionStatus and passed on to
	 * GPSDataEngine.setConnectionState; they encode whether wifi, wan or both report a connected
	 * state.
	 */
	public final int ONLY_WAN = 1;
	public final int ONLY_WIFI = 2;
	public final int WIFI_AND_WAN = 3;

	/**
	 * Set to true when startTracking hands a request to LBSServiceImpl, and set to false only when
	 * removeTrackingListener finds no remaining tracking subscriber.
	 */
	public boolean isEngineRunning = false;
	/**
	 * Set by a modem reset notification and cleared by the next flight mode notification that
	 * carries "disabled", which is also when tracking is restarted.
	 */
	public boolean isModemResetHappened = false;

	/**
	 * Lock states sent with the set location privacy command. setUseGps sends NOT_LOCKED to turn
	 * GPS on and ALL_LOCKED to turn it off, and getLocationPrivacy treats only NOT_LOCKED as on.
	 */
	public final String NOT_LOCKED = "none";
	public final String MO_LOCKED = "molocked";
	public final String MT_LOCKED = "mtlocked";
	public final String ALL_LOCKED = "emergencyonly";

	/**
	 * Application id of the preferences UI. acceptTermsOfUse and rejectTermsOfUse turn GPS on only
	 * when the caller is not this id.
	 */
	public static final String LOCATION_PREF_UI = "com.belraria.app.location";

	// Current Network Connection state
	public int currentConnectionState = NO_CONNECTION;

	// WiFi Status
	public final int WIFI_OFF = 0;

	public String uaString = null;

	// WiFi Status
	public final int WIFI_ON = 1;

	// Phone Status
	public final int PHONE_OFF = 0;
	public final int PHONE_ON = 1;
	
	// Error codes reported to the callers.
	public static final int ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED = 6;
	/**
	 * Besides these named codes, responses also carry literal codes: 0 on cancel, 1 on a failed
	 * reverse geocode, 2 when startTracking lacks subscribe, 4 on a non-recoverable GPS error, and
	 * 5 when GPS and the Google state are both off or the service stops tracking.
	 */
	public static final int ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE = 7;
	public static final int ERROR_APP_TEMPORARILY_BLACK_LISTED = 8;

	public String appId = null;
	/**
	 * Static and shared by every method. getLocationServicePrefsObject reloads it from the store
	 * and overwrites it, so readers see whatever the last reload loaded.
	 */
	private static LocationServicesPrefs locationServicesPrefs = null;

	/**
	 * Holds the latest isInternetConnectionAvailable value from the connection manager
	 * subscription.
	 */
	private static boolean isConnected = false;
	
	// WiFi connection status
	public int wifiStatus = WIFI_OFF;

	/**
	 * PHONE_ON only when the telephony callback reports both power and network registration.
	 */
	public int phoneStatus = PHONE_OFF;

	/**
	 * Taken from the carrier settings isCdma flag, which becomes false when that flag is absent.
	 */
	public Boolean isCDMA = true;

	/**
	 * Latest wifi scan, replaced on every access point list callback. It may be null when the scan
	 * failed or found no networks.
	 */
	private WifiInfo wifiInfo = null;

	/**
	 * One listener slot: addQueryListener replaces any earlier listener instead of adding to a
	 * list.
	 */
	private QueryListener queryListener = null;

	private WifiInfoListener wifiInfoListener = null;

	private String lsVersion = "0.1";

	/**
	 * Created in init and reused by getIpcInstance, setLocationPrivacy, getLocationPrivacy and
	 * mtfixResponse, so none of them may run before init.
	 */
	private PalmIPCHandling_DbusIPC_LBS ipcHandler = null;

	/**
	 * Engine interface used to clear assistance data, toggle logging and receive forwarded text
	 * notifications.
	 */
	private Location locationinterface = Location.getLocationInterface();

	/**
	 * Receipts are kept for the three subscriptions that cleanup cancels.
	 */
	private MessageReceipt wifiStatusReceipt = null;

	private MessageReceipt getApListStatusReceipt = null;

	private MessageReceipt isTelephonyReadyReceipt = null;

	/**
	 * Only the most recent mtfixNotification subscriber is kept; a later registration replaces the
	 * earlier one.
	 */
	private ServiceMessage mtfixMsg = null;

	/**
	 * Command names on the text IPC channel. Incoming notifications are dispatched by comparing
	 * element 0 of their argument array with these names.
	 */
	public static final String LOCATION_MTFIX_NOTIFICATION = "tel.gpsmtfixrequestnotification";

	public static final String FLIGHT_MODE_NOTIFICATION = "tel.flightmodenotification";

	public static final String LOCATION_MTFIX_RESPONSE = "tel.gpsmtfixresponse";

	public static final String MODEM_RESET_NOTIFICATION = "tel.modemresetnotification";
	public static final String LOCATION_CMD_SETLOCATIONPRIVACY = "tel.setlocationprivacy";
	public static final String LOCATION_CMD_GETLOCATIONPRIVACY = "tel.getlocationprivacy";
	/**
	 * FIFO of pending reverse-geocode requests. Callbacks are matched to requests only by order,
	 * so each callback answers and removes the oldest entry.
	 */
	private ArrayList<ServiceMessage> revLocationMsg;

	// Singleton instance
	private static LocationService instance = null;

	/**
	 * Cached copy of the stored platform key, filled lazily by getPlatformKey and refreshed by
	 * setPlatformKey.
	 */
	private String pkey = null;

	boolean toTestCLL = true;

	/**
	 * When true, cached locations hold coordinates converted by GMapFix, with the raw values kept
	 * as backup; when false, they hold the raw values.
	 */
	boolean needFix = true;

	/**
	 * Records whether the last getCurrentPosition or startTracking call carried its own
	 * application id or fell back to the default one.
	 */
	boolean hasAppId = true;

	/**
	 * Receives cell fix results from getCellFixCallback, including failures with zeroed values and
	 * an empty key.
	 */
	public static interface QueryListener {
		public void cellFixNotification(boolean returnValue, String accessKey,
				double lat, double lnge, double altitude, double velocity,
				double heading, double accuracy, double verticalAccuracy,
				int errorCode);
	}

	/**
	 * Receives cell-plus-wifi fix results from getcellWifiFixInfoCallback, but only on success.
	 */
	public static interface WifiInfoListener {
		public void cellWifiFixNotification(boolean returnValue,
				String accessKey, double lat, double lnge, double altitude,
				double velocity, double heading, double accuracy,
				double verticalAccuracy, int errorCode);
	}

	public static interface UploadWifiInfoListener {
		public void wifiInfoNotification(WifiInfo[] wifiApinfo,
				boolean returnValue);

		public void getUploadResultsCallback(boolean returnValue, String key);
	}

	// wifiinfo callback
	public class WifiInfo {
		/**
		 * Scan time multiplied by 1000 in getWifiInfo, so that sendResponseForRawLocation can
		 * compare it with Date.getTime() milliseconds.
		 */
		double timestamp;

		/**
		 * At most 25 entries, in the order the scan reported them.
		 */
		ArrayList<WifiApInfo> wifiAp;
	};

	/**
	 * One scanned access point; rssi holds the scan's signalLevel value.
	 */
	public class WifiApInfo {
		String ssid;

		int rssi;

		String bssid;

		String channel;
	};

	/**
	 * Switches between converted and raw coordinates in both caches. Only a change of flag clears
	 * assistance data and rewrites the cached entries. The reply always reports the current flag,
	 * even when nothing changed.
	 */
	@PublicMethod
	public void setNeedFix(ServiceMessage msg) throws LSException, JSONException {
		JSONObject payload = msg.getJSONPayload();
		boolean tempNeedFix = payload.getBoolean("needFix");
		// Clearing assistance data comes before the flag update and the rewrite of the caches.
		if (tempNeedFix != needFix) {
			// Clear Assistance data in GPS engine
			clearGpsData(msg);
			
			// The flag is set before the loops, so any reader that runs during them already sees
			// the new mode.
			needFix = tempNeedFix;
			// Both the GPS location cache and the fixes held by non-GPS query entries are
			// converted, so the two caches stay in the same coordinate form.
			if (needFix == true) {
				List<LBSLocation> locations = LocationCache.getInstance().locations;
				if (locations != null) {
					for (LBSLocation location : locations) {
						fixLocation(location);
					}
				}
				List<QueryEntry> nonLocations = QueryCache.getInstance().nonGpsData;
				if (nonLocations != null) {
					for (QueryEntry entry : nonLocations) {
						fixLocation(entry.getFix());
					}
				}
			} else {
				// Restores the raw coordinates saved by fixLocation. Entries that were never
				// converted are left as they are.
				List<LBSLocation> locations = LocationCache.getInstance().locations;
				if (locations != null) {
					for (LBSLocation location : locations) {
						recoverLocation(location);
					}
				}
				List<QueryEntry> nonLocations = QueryCache.getInstance().nonGpsData;
				if (nonLocations != null) {
					for (QueryEntry entry : nonLocations) {
						recoverLocation(entry.getFix());
					}
				}
			}
		}
		JSONObject returnObj = new JSONObject();
		msg.respond(returnObj.put("needFix", needFix).toString());
	}

	/**
	 * Read-only counterpart of setNeedFix, answering with the same needFix JSON.
	 */
	@PublicMethod
	public void getNeedFix(ServiceMessage msg) throws LSException, JSONException {
		JSONObject returnObj = new JSONObject();
		msg.respond(returnObj.put("needFix", needFix).toString());
	}

	/**
	 * Converts one location in place and keeps the original coordinates as backup for
	 * recoverLocation. The isFixed check makes a second call a no-op, which protects the backup
	 * from being overwritten with already converted values.
	 */
	void fixLocation(LBSLocation location){
		if (location == null)
			return;
		if(!location.getCoords().isFixed) {
			Coordinates cor = location.getCoords();
			// getfixed4P takes longitude first and latitude second; its two results are passed to
			// the constructor in reverse order, element 1 first and then element 0.
			double[] fixedValues = GMapFix.getfixed4P(cor.getLongitude(),
					cor.getLatitude());
			// Altitude, accuracies, velocity and heading are copied unchanged; only the two
			// horizontal values are replaced.
			Coordinates fixedCor = new Coordinates(
					fixedValues[1],
					fixedValues[0],
					cor.getAltitude(), cor.getHorizontalAccuracy(),
					cor.getVerticalAccuracy(), cor.getVelocity(),
					cor.getHeading());
			fixedCor.isFixed = true;
			// The backup must be stored before the converted coordinates replace the current ones,
			// or the raw values would be lost.
			location.setCoordsBackup(cor);
			location.setCoords(fixedCor);
		}
	}
	
	/**
	 * Undoes fixLocation by restoring the backup and clearing it. It acts only on converted
	 * coordinates, whose backup fixLocation set.
	 */
	void recoverLocation(LBSLocation location){
		if (location == null)
			return;
		if (location.getCoords().isFixed){
			location.setCoords(location.getCoordsBackup());
			location.setCoordsBackup(null);
		}
	}
	
	/**
	 * Answers with lsVersion quoted through JSONObject.quote. A failure to respond is logged and
	 * not passed back to the caller.
	 */
	public void version(ServiceMessage request) {
		try {
			StringBuilder sb = new StringBuilder(8192);
			sb.append("{version:");
			sb.append(JSONObject.quote(lsVersion));
			sb.append("}");
			request.respond(sb.toString());
		} catch (LSException e) {
			logger.severe("", e);
		}
	}

	public ServiceLogger getLogger() {
		return logger;
	}

	/**
	 * Sets the single query listener, replacing any earlier one.
	 */
	public void addQueryListener(QueryListener l) {
		queryListener = l;

	}

	public void removeQueryListener() {
		queryListener = null;
	}

	public void addWifiInfoListener(WifiInfoListener l) {
		wifiInfoListener = l;
	}

	public void removeWifiInfoListener() {
		wifiInfoListener = null;
	}

	public void removeUploadWifiInfoListener() {
		wifiInfoListener = null;
	}

	/**
	 * Handles the wifi status subscription. Only connectionStateChanged events change wifiStatus:
	 * associated or ipConfigured mean ON, and every other connect state means OFF. Other status
	 * values, and replies with returnValue false, leave wifiStatus unchanged.
	 */
	public void getWifiStatusCallback(ServiceMessage msg) throws LSException,
			JSONException {
		logger.info("getWifiStatusCallback");
		JSONObject msgObj = msg.getJSONPayload();

		if (msg.getJSONPayload().getBoolean("returnValue")) {

			String status = msgObj.getString("status");

			if (status != null && status.compareTo("connectionStateChanged") == 0) {
				logger.info("connectionStateChanged");

				JSONObject networkInfo = msgObj.getJSONObject("networkInfo");
				String connectState = networkInfo.getString("connectState");
				logger.info("connectState is  " + connectState);
				// Example: connectState "ipConfigured" sets WIFI_ON, and "notAssociated" sets
				// WIFI_OFF.
				if (connectState != null
						&& (connectState.compareTo("associated") == 0 || connectState
								.compareTo("ipConfigured") == 0)) {
					logger.info("wifi status is ON ");
					wifiStatus = WIFI_ON;
				} else {
					logger.info("wifi status is OFF ");
					wifiStatus = WIFI_OFF;
				}
			}
		}

	}

	/**
	 * Turns an access point list reply into a WifiInfo. It returns null when returnValue is false
	 * or foundNetworks is empty. A missing networkInfo, apInfo or field throws JSONException to
	 * the caller.
	 */
	private WifiInfo getWifiInfo(ServiceMessage msg) throws LSException,
			JSONException {

		WifiInfo wInfo = null;
		JSONObject msgObj = msg.getJSONPayload();
		if (msg.getJSONPayload().getBoolean("returnValue")) {
			JSONArray foundNetworks = msgObj.getJSONArray("foundNetworks");

			double timeStamp = msgObj.getDouble("timestamp");
			logger.fine("getWifiInfo time" + timeStamp);
			// An empty scan returns null rather than an empty WifiInfo, so getWifiInfo() then
			// yields null.
			if (foundNetworks.length() > 0) {
				int length = foundNetworks.length();
				logger.info("wifi AP length is " + length);

				// Caps the list at 25 entries. A scan of 30 networks keeps entries 0 to 24 and
				// ignores the last five.
				if (length > 25)
					length = 25;

				wInfo = new WifiInfo();

				// Scaled by 1000 so that it can be compared with Date.getTime() in the 65000 ms
				// freshness check in sendResponseForRawLocation.
				wInfo.timestamp = timeStamp * 1000;
				wInfo.wifiAp = new ArrayList<WifiApInfo>(length);

				for (int i = 0; i < length; i++) {
					JSONObject networkInfo, apInfo;

					JSONObject obj = foundNetworks.getJSONObject(i);

					networkInfo = obj.getJSONObject("networkInfo");

					apInfo = obj.getJSONObject("apInfo");

					String ssid = networkInfo.getString("ssid");
					int rssi = networkInfo.getInt("signalLevel");

					String bssid = apInfo.getString("bssid");

					String channel = apInfo.getString("channel");

					WifiApInfo wiap = new WifiApInfo();
					wiap.bssid = bssid;
					wiap.channel = channel;
					wiap.ssid = ssid;
					wiap.rssi = rssi;

					wInfo.wifiAp.add(wiap);
				}
			} else
				return wInfo;

		} else {
			logger.warning("getWifiInfo returnValue false");
		}
		return wInfo;
	}

	/**
	 * Handles the upload result. On success it persists the returned pkey. On failure it tells
	 * UploadDataEngine, and the null key is then ignored by setPlatformKey.
	 */
	public void getUploadResultsCallback(ServiceMessage msg)
			throws LSException, JSONException {
		JSONObject payload = msg.getJSONPayload();
		logger.info("getUploadResultsCallback ");

		String pkey = null;
		boolean rValue = msg.getJSONPayload().getBoolean("returnValue");
		if (rValue)
			pkey = payload.optString("pkey");
		else
			UploadDataEngine.getInstance().uploadFailed();
		setPlatformKey(pkey);
	}
	
	/**
	 * Passes a GPS fix to the upload engine only while the engine runs and both background
	 * collection and the Google state are on. The preferences are reloaded on every call, and a
	 * store failure is logged and the fix dropped.
	 */
	public void informUploadEngineWithGPSFix(LBSLocation gpsFix) {
		try {
			if (UploadDataEngine.getInstance().isUploadEngineRunning()) {
				locationServicesPrefs = getLocationServicePrefsObject();
				if (locationServicesPrefs.getUseBackgroundDataCollection()
						&& locationServicesPrefs.getGoogleState()) {
					UploadDataEngine.getInstance()
							.updateUploadEngineWithLatestFix(gpsFix);
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning("informUploadEngineWithGPSFix" + e);
		}
	}

	/**
	 * Replaces the cached scan on each access point list update, including with null when the
	 * update has no networks or failed.
	 */
	public void getApListCallback(ServiceMessage msg) throws LSException,
			JSONException {
		logger.info("getApListCallback");
		wifiInfo = getWifiInfo(msg);

	}

	public WifiInfo getWifiInfo() {
		return wifiInfo;
	}

	/**
	 * optInt yields 0 for a missing percent, so a zero or absent level is never passed to the
	 * upload engine.
	 */
	public void batteryStatusResponse(ServiceMessage msg) throws LSException,
			JSONException {
		JSONObject payload = msg.getJSONPayload();

		int level = payload.optInt("percent");
		if (level != 0)
			UploadDataEngine.getInstance().setCurrentBatteryLevel(level);
	};

	/**
	 * A missing connected field counts as not charging.
	 */
	public void chargerStatusResponse(ServiceMessage msg) throws LSException,
			JSONException {
		JSONObject payload = msg.getJSONPayload();

		boolean isChargerConnected = payload.optBoolean("connected");
		UploadDataEngine.getInstance().setChargingStatus(isChargerConnected);
	};

	/**
	 * Forwards a cell-plus-wifi fix to wifiInfoListener. Unlike getCellFixCallback it does not
	 * persist pkey, and when returnValue is false it only logs, so the listener hears nothing.
	 */
	public void getcellWifiFixInfoCallback(ServiceMessage msg)
			throws LSException, JSONException {
		JSONObject payload = msg.getJSONPayload();

		logger.info("getcellWifiFixInfoCallback ");

		String pkey = null;

		boolean rValue = payload.getBoolean("returnValue");
		if (rValue) {

			pkey = payload.optString("pkey");

			// Latitude is read from the "late" field and longitude from "lnge"; optDouble gives
			// NaN when they are absent.
			double lat = payload.optDouble("late");

			double lnge = payload.optDouble("lnge");
			int accuracy = payload.optInt("accuracy");
			int altitude = payload.optInt("altitude");

			int velocity = payload.optInt("velocity");
			int heading = payload.optInt("heading");
			int verticalaccuracy = payload.optInt("verticalaccuracy");
			int errorCode = payload.optInt("status");
			logger.info("getcellWifiFixInfoCallback " + rValue);
			// Accuracy, altitude, velocity, heading and vertical accuracy arrive as ints and widen
			// to the listener's double parameters.
			if (wifiInfoListener != null) {
				wifiInfoListener.cellWifiFixNotification(rValue, pkey, lat,
						lnge, altitude, velocity, heading, accuracy,
						verticalaccuracy, errorCode);
			} else
				logger
						.info("getcellWifiFixInfoCallback wifiInfoListener is null");

		} else {
			logger.info("Error is getcellWifiFixInfoCallback " + rValue);
		}
	}

	/**
	 * Forwards a cell fix to queryListener and persists its pkey. A failed lookup is still
	 * reported, with zero coordinates, an empty key and the status as errorCode.
	 */
	public void getCellFixCallback(ServiceMessage msg) throws LSException,
			JSONException {
		logger.info("getCellFixCallback");
		JSONObject payload = msg.getJSONPayload();

		String pkey = null;
		boolean rValue = payload.getBoolean("returnValue");
		if (rValue) {

			pkey = payload.optString("pkey");

			double lat = payload.optDouble("late");

			double lnge = payload.optDouble("lnge");
			int accuracy = payload.optInt("accuracy");
			int altitude = payload.optInt("altitude");

			int velocity = payload.optInt("velocity");
			int heading = payload.optInt("heading");
			int verticalaccuracy = payload.optInt("verticalaccuracy");
			int errorCode = payload.optInt("status");
			logger.info(" getCellFixCallback " + rValue + " " + lnge + lat
					+ " " + altitude);
			if (queryListener != null) {
				queryListener.cellFixNotification(rValue, pkey, lat, lnge,
						altitude, velocity, heading, accuracy,
						verticalaccuracy, errorCode);
			} else
				logger.info("getCellFixCallback queryListener is null");
			// The key is saved whether or not a listener is registered.
			setPlatformKey(pkey);

		} else {

			int errorCode = payload.optInt("status");
			logger.info("Error is getCellFixCallback " + rValue + errorCode);
			if (queryListener != null) {
				// All numeric fields are zero on failure, so a listener has to check returnValue
				// or errorCode before using the coordinates.
				queryListener.cellFixNotification(rValue, "", 0, 0, 0, 0, 0,
						0, 0, errorCode);
			} else
				logger.info("getCellFixCallback queryListener is null");
		}
	}

	/**
	 * @param msg
	 *            ServiceMessage containing following JSON payload. It returns
	 *            the current position with one shot.
	 * <nl>
	 * <nl>{"parameters": {
	 *            <nl><tab>"maximumAge":{String}
	 *            <nl><tab>or "timeOut":{Double},
	 *            <nl><tab>"enableHighAccuracy":{String}
	 *            <nl>}
	 * </nl>
	 * @throws JSONException
	 * @throws LSException
	 */
	@PublicMethod
	public void getCurrentPosition(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException {
		// appId and hasAppId are instance fields shared with startTracking, so each call
		// overwrites the values of the one before. A null or empty id falls back to the maps
		// application id.
		appId = msg.getApplicationID();
		if (appId != null && appId.equals("") != true) {
			hasAppId = true;
		} else {
			// TODO: Change this to identify non-app based calls
			appId = "com.belraria.app.maps";
			hasAppId = false;
		}

		logger.info("getCurrentPosition called for appId " + appId);

		// Error 5 only when GPS and the Google state are both off; either one alone is enough to
		// continue.
		if (!locationServicesPrefs.getUseGps()
				&& locationServicesPrefs.getGoogleState() == false) {
			msg.respond("{\"errorCode\":5}");
			return;
		}
		// Checks run in order: auto locate, then white list, then black list, and otherwise a user
		// permission prompt. With auto locate on, even a black listed app gets a position.
		if (locationServicesPrefs.getAutoLocate()){
			LBSServiceImpl.getInstance().replyWithRequestedLocation(msg);
		} else if (LocationServicePolicyManager.isAppWhiteListed(appId)) {
			// This app is whilisted. Launch the request without questioning
			// user.
			LBSServiceImpl.getInstance().replyWithRequestedLocation(msg);
		} else if (LocationServicePolicyManager.isAppBlackListed(appId)) {
			// "SILENTLY" rejecting events from these apps. No user prompting.
			msg.respond("{\"errorCode\":" + ERROR_APP_TEMPORARILY_BLACK_LISTED
					+ "}");
			logger.info("Rejecting request from as isAppBlackListed" + appId);
		} else {
			LocationServicePolicyManager.requestUserPermission(appId, msg);
		}
	}

	/**
	 * @param msg
	 *            ServiceMessage asking for the address of a position. The
	 *            request is queued until the matching reverse geocoding
	 *            callback arrives in getReverceGeoAddress().
	 * @throws ActiveRecordException
	 * @throws LSException
	 * 
	 */
	@PublicMethod
	public void getReverseLocation(ServiceMessage msg) throws LSException,
			ActiveRecordException {

		// Queues a reverse-geocode request until getReverceGeoAddress receives its callback.
		// Without accepted terms of use it answers error 6 at once and queues nothing.
		if (!locationServicesPrefs.getIsTermsOfUseAccepted()) {
			logger
					.info("Rejecting the call to getReverseLocation since the T&C has not been accepted");
			msg.respond("{\"errorCode\":"
					+ ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED + "}");
			return;
		}
		// The queue is created on first use. It must hold the request before LBSServiceImpl is
		// called, so that the callback finds it.
		if(revLocationMsg == null)
			revLocationMsg = new ArrayList<ServiceMessage>();
		revLocationMsg.add(msg);
		// Example: requests A then B are queued; the first callback answers A and removes it, and
		// the second answers B.
		LBSServiceImpl.getInstance().getReverseLocation(msg);
	}

	/**
	 * @param msg
	 *            ServiceMessage containing following JSON payload. 
	 * <nl>
	 * <nl>{
	 *            <nl><tab>"returnValue":{boolean}
	 *            <nl><tab>"pkey":{String}
	 * 			  <nl><tab>"address":{String} 
	 * 			  <nl><tab>"country":{String} 
	 * 			  <nl><tab>"state":{String} 
	 * 			  <nl><tab>"city":{String} 
	 * 			  <nl><tab>"street":{String}  
	 * 			  <nl><tab>"subStreet":{String} 
	 * 			  <nl><tab>"zipCode":{String} 
	 *            <nl>}
	 * </nl>
	 * @throws JSONException
	 * @throws LSException
	 * 
	 */
	public void getReverceGeoAddress(ServiceMessage msg)
			throws JSONException, LSException {
		// A callback that arrives before any request was ever queued is ignored.
		if(revLocationMsg == null) {
			logger.warning("revLocationMsg is null ");
			return;
		}
		
		JSONObject payload = msg.getJSONPayload();
		
		logger.info("getReverceGeoAddress: " + payload);
	
		String street = null;
		String substreet = null;
		String city = null;
		String state = null;
		String zipcode = null;
		String country = null;
		String address = null;
		
		boolean returnValue = msg.getJSONPayload().getBoolean("returnValue");
		// The head of the queue is the request this callback answers, since requests and callbacks
		// are paired by order.
		ServiceMessage tempMsg = revLocationMsg.get(0);
		if (returnValue) {

			String pkey = payload.optString("pkey");
		
			address = payload.optString("address");
			 country = payload.optString("country"); 
			 state = payload.optString("state"); 
			 city = payload.optString("city"); 
			 street = payload.optString("street");  
			 substreet = payload.optString("subStreet"); 
			 zipcode = payload.optString("zipCode"); 
			 

			// The key is stored only when it differs from the cached one, which avoids a store
			// update on every lookup.
			if(pkey != null && !pkey.equals(getPlatformKey())){
				logger.info("pkey is "+ pkey);
				setPlatformKey(pkey);
			}
				// The response goes out before the entry is removed, so the next callback pairs
				// with the next request.
				if(tempMsg != null) {
					LBSServiceImpl.getInstance().sendResponseForRevLocation(tempMsg, address, country, state, city, street, substreet, zipcode,returnValue);
					revLocationMsg.remove(0);
				}
		} else {
			// A failed lookup answers error 1 and still removes the head, so later callbacks keep
			// their pairing.
			if(tempMsg != null){
					tempMsg.respond("{\"errorCode\":1}");
					revLocationMsg.remove(0);
			}
		}
	}

	/**
	 * Sends a raw fix to every getRawData subscriber, but only while auto locate is on; otherwise
	 * the fix is dropped for these subscribers.
	 */
	public void updateRawDataListners(LBSLocation fix) {
		if(locationServicesPrefs.getAutoLocate()){
			List<ServiceMessage> messages = this
			.getSubscribedMessages();
	
			for (ServiceMessage msg : messages) {
				if (msg.getMethod().equals("getRawData")) {
					// TODO: Book keeping on which timer flags to reset.
					sendResponseForRawLocation(fix, msg);
				}
			}
		}
}
	
	
	
	/**
	 * Builds one getRawData reply from the fix, the current cell list and the wifi scan, all under
	 * the instance lock. On a fix error only errorCode is sent. JSON or respond failures are
	 * caught and reported, not thrown.
	 */
	public void sendResponseForRawLocation(LBSLocation fix,ServiceMessage msg) {
		synchronized (this) {
		try {

			logger.info("In updateSmartListner update");

			CellStationID.CellList cellinf = LocationUtility
					.getLocationUtilityInterface().getCellList();
			WifiInfo wifiInfo = null;
			JSONObject replyJson = new JSONObject();

			// With wifi on, the latest scan is used whatever its age. With wifi off, the scan is
			// used only if it is under 65000 ms old.
			if (wifiStatus == WIFI_ON) {
				wifiInfo = this.getWifiInfo();
			} else {

				WifiInfo tempInfo = this.getWifiInfo();
				if (tempInfo != null) {
					double currenttime = new Date().getTime();

					logger.fine("getWifiInfo time" + currenttime + "  " 
							+ tempInfo.timestamp
							+ " "
							+ (currenttime - tempInfo.timestamp));
					// Example: a scan stamped 1000 s gives timestamp 1,000,000. At time 1,050,000
					// the age is 50,000, so the scan is used; at 1,070,000 the age is 70,000, so
					// it is left out.
					if ((currenttime - tempInfo.timestamp) < 65000) {
						wifiInfo = tempInfo;

					}
				}
			}
			// An error fix yields only errorCode, without timestamp, coordinates, cells or wifi.
			if (fix.hasError()) {

				replyJson.put("errorCode", fix.getErrorType());

			} else {

				replyJson.put("errorCode", 0);
				replyJson.put("timestamp", fix.getTimestamp());

				if (fix.hasCoords()) {
					Coordinates c = fix.getCoords();

					replyJson.put("latitude", c.getLatitude());
					replyJson.put("longitude", c.getLongitude());
					replyJson.put("horizAccuracy", c.getHorizontalAccuracy());
					replyJson.put("velocity", c.getVelocity());
					replyJson.put("heading", c.getHeading());
					replyJson.put("vertAccuracy", c.getVerticalAccuracy());
				}

				// radioType stays 0 when no cell list is present, and is omitted entirely when
				// both the cell list and the wifi scan are null.
				int radioType = 0;
				if (cellinf == null
						&& (wifiInfo == null)) {
					logger.info("cellinf and wifiinfo are NULL");
				} else {
					if (cellinf != null && cellinf.cellInfo != null) {
						JSONArray cellinfo = new JSONArray();

						// The radio type of the first cell stands for the whole reply. The list
						// must not be empty here, or get(0) throws.
						radioType = cellinf.cellInfo.get(0).radiotype;

						for (int i = 0; i < cellinf.cellInfo.size(); i++) {
							logger.fine("signal strength is " + i +" " +cellinf.cellInfo.get(i).signalStrength);
							JSONObject obj = new JSONObject();
							obj.put("rssi", cellinf.cellInfo.get(i).signalStrength);
							obj.put("mnc", cellinf.cellInfo.get(i).mnc);
							obj.put("cellId", cellinf.cellInfo.get(i).cellId);
							obj.put("lac", cellinf.cellInfo.get(i).lac);
							obj.put("mcc", cellinf.cellInfo.get(i).mcc);
							cellinfo.put(obj);
						}
						if(cellinfo != null)
							replyJson.put("cellinfo", cellinfo);
					} else {
						logger.info("cellinf is null");
					}
					replyJson.put("radioType", radioType);

					// Each access point becomes an object with ssid, rssi, bssid and channel, in
					// scan order.
					if (wifiInfo != null
							&& wifiInfo.wifiAp != null) {
						logger.info("In updateSmartListner wifiinfo not null");

						JSONArray wifilist = new JSONArray();

						for (int i = 0; i < wifiInfo.wifiAp
								.size(); i++) {
							JSONObject obj = new JSONObject();
							obj.put("ssid", wifiInfo.wifiAp
											.get(i).ssid);
							obj.put("rssi", wifiInfo.wifiAp
											.get(i).rssi);
							obj.put("bssid", wifiInfo.wifiAp
											.get(i).bssid);
							obj.put("channel", wifiInfo.wifiAp
											.get(i).channel);
							wifilist.put(obj);
						}

						replyJson.put("wifiinfo", wifilist);
					}
				}
			}

			// sending reply
			logger
					.info("=================Smart Reply=============================");

			logger
					.info(" New wifi cell info get the lat long for it To send "
							+ replyJson.toString());

			msg.respond(replyJson.toString());

			} catch (LSException e) {
				logger.severe("", e);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Sends a fix to every startTracking subscriber, limited to one update per subscriber every 10
	 * seconds. The time of the last send is stored as updatedAt in the subscription's payload
	 * object. A subscriber with no update yet, or a fix of type 1, is always sent at once.
	 */
	public void updateTrackingListnersWithFix(LBSLocation fix) {

		logger.fine("updateTrackingListnersWithFix");
		long currenttime = new Date().getTime();

		List<ServiceMessage> messages = this
				.getSubscribedMessages();
		for (ServiceMessage msg : messages) {
			try {
				JSONObject msgObj = msg.getJSONPayload();
				if (msg.getMethod().equals("startTracking")) {

					// updatedAt is 0 when no update has been sent, which makes the first fix go
					// through.
					long updatedAt = 0;
					if (msgObj != null) {
						// optLong returns 0 when the key is absent, which is the state before the
						// first send.
						updatedAt = msgObj.optLong("updatedAt");
						// Fix type 1 is a GPS fix
						if (updatedAt == 0 || fix.getFixType() == 1) {
							logger.fine("updateTrackingListnersWith First OR GPS with "
											+ fix.getFixType()
											+ fix.getCoords().getLongitude()
											+ fix.getCoords().getLatitude());
							LBSServiceImpl.getInstance()
									.sendResponseForLocation(fix, msg);

						} else {
							logger.fine("currentTime" + currenttime
									+ "updatedAt" + updatedAt + "    "
									+ (currenttime - updatedAt));

							// Example: updatedAt 100,000 and now 105,000 differ by 5,000, so the
							// fix is skipped; at 112,000 the difference is 12,000, so it is sent.
							if (currenttime - updatedAt < 10 * 1000) {

								logger
										.info("No Need to Update as already updated in 10 sec");

								continue;
							}
							logger.fine("updateTrackingListnersWith CELL WiFi"
									+ fix.getFixType()
									+ fix.getCoords().getLongitude()
									+ fix.getCoords().getLatitude());

							LBSServiceImpl.getInstance()
									.sendResponseForLocation(fix, msg);
						}
						// A fresh time is stored rather than currenttime, and it is written into
						// the object returned by getJSONPayload. The throttle depends on the next
						// call seeing this value.
						updatedAt = new Date().getTime();
						msgObj.put("updatedAt", updatedAt);
					} else {
							logger
									.info("updateTrackingListnersWithFix callbackParams are null");

					}
				}
			} catch (JSONException e) {
				logger.severe("", e);
			}

		}

	}

	/**
	 * Only subscribed requests are kept. They get no immediate reply and are answered later by
	 * updateRawDataListners; a request without subscribe gets returnValue false at once.
	 */
	public void getRawData(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException {
		JSONObject msgObj = msg.getJSONPayload();
		boolean subscribe = msgObj.optBoolean("subscribe");
		// Subscribed requests are answered from updateRawDataListners
		if (!subscribe) {
			msg.respond("{\"returnValue\":false}");
			return;
		}
	}

	/**
	 * Reads the shared preferences object, so it needs init to have loaded it.
	 */
	public boolean isTermsOfUseAccepted() {
		return locationServicesPrefs.getIsTermsOfUseAccepted();
	}

	public boolean isGoogleOn() {
		return locationServicesPrefs.getGoogleState();
	}

	/**
	 * @param msg
	 *            ServiceMessage containing following JSON payload.
	 *            <nl>
	 *            <nl>{"parameters": {
	 *            <nl><tab>"subscribe":{boolean}
	 *            <nl>}
	 *            </nl>
	 *            <tab> Note: <tab><tab><i>unlike</i> getReverseLocation() and
	 *            getCurrentPosition(), this places an active "tracking
	 *            session" between this app and the Location Service.
	 *            <nl>Requests without subscribe:true are rejected with error
	 *            code 2. When auto locate is off and the app is not white
	 *            listed, black listed apps are rejected and other apps wait
	 *            for the user's permission.
	 * @throws JSONException
	 * @throws LSException
	 */
	@PublicMethod
	public void startTracking(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException {

		// Opens a tracking session. A request without subscribe true is rejected with error 2
		// before any policy check. After that the same preference and policy order as
		// getCurrentPosition applies, and isEngineRunning is set whenever tracking starts
		// directly.
		JSONObject msgObj = msg.getJSONPayload();

		appId = msg.getApplicationID();

		// The default id is used for calls without one, and hasAppId records that the default was
		// used.
		if (appId != null && appId.equals("") != true) {
			hasAppId = true;
		} else {
			// TODO: Change this if we are able to identify non app based calls.
			appId = "com.belraria.app.maps";
			hasAppId = false;
		}

		// optBoolean treats a missing subscribe as false, so such requests fail with error 2.
		boolean subscribe = msgObj.optBoolean("subscribe");
		if (subscribe == false) {
			msg.respond("{\"errorCode\":2}");
			return;
		}
		logger.info("startTracking called for appId " + appId);

		if (!locationServicesPrefs.getUseGps()
				&& locationServicesPrefs.getGoogleState() == false) {
			msg.respond("{\"errorCode\":5}");
			return;
		}
		// isEngineRunning is set before LBSServiceImpl starts, so an exception inside
		// startTracking leaves the flag true.
		if (locationServicesPrefs.getAutoLocate()) {
			isEngineRunning = true;
			LBSServiceImpl.getInstance().startTracking(msg);
		}else if (LocationServicePolicyManager.isAppWhiteListed(appId)) {
			isEngineRunning = true;
			LBSServiceImpl.getInstance().startTracking(msg);

		} else if (LocationServicePolicyManager.isAppBlackListed(appId)) {
			// "SILENTLY" rejecting events from these apps. No user prompting.
			msg.respond("{\"errorCode\":" + ERROR_APP_TEMPORARILY_BLACK_LISTED
					+ "}");
			logger.info("Rejecting request from as isAppBlackListed " + appId);
		} else {
			LocationServicePolicyManager.requestUserPermission(appId, msg);
		}
	}

	/**
	 * Sends error 4 to every tracking subscriber. The subscriptions themselves stay registered.
	 */
	public void handleGPSNonRecoverableError() {
		logger.info("handleGPSNonRecoverableError");
		try {
			List<ServiceMessage> messages = this
					.getSubscribedMessages();
			for (ServiceMessage msg : messages) {
				if (msg.getMethod().equals("startTracking")) {
					msg.respond("{\"errorCode\":4}");
				}
			}
		} catch (LSException e) {
			logger.severe("", e);
		}
	}

	/**
	 * Runs when a subscription is cancelled: it updates the tracking state, sends errorCode 0, and
	 * only then lets the base class drop the message.
	 */
	@Override
	protected void cancelMessage(ServiceMessage msg) {
		logger.info("cancelMessage");
		try {
			removeTrackingListener(msg);
			// The reply goes out before super.cancelMessage, while the message is still active.
			msg.respond("{\"errorCode\":0}");
		} catch (LSException e) {
			logger.severe("", e);
		}
		super.cancelMessage(msg);
	}

	/**
	 * Returns true when some other tracking subscriber remains. If none remains, tracking stops
	 * and isEngineRunning clears; otherwise LBSServiceImpl decides by id whether anything it runs
	 * for the cancelled request must stop.
	 */
	public boolean removeTrackingListener(ServiceMessage cancelledMessage) {
		logger.info("removeTrackingListener");
		boolean foundSubscriberForTrackingMessages = false;
		List<ServiceMessage> messages = this
				.getSubscribedMessages();
		for (ServiceMessage msg : messages) {
			if (msg.getMethod().equals("startTracking")) {
				// The cancelled message may still be in the subscription list, so it is skipped by
				// comparing ids; any other tracking message ends the search.
				if (cancelledMessage.getId().compareTo(msg.getId()) != 0) {
					foundSubscriberForTrackingMessages = true;
					break;
				}
			}
		}
		if (!foundSubscriberForTrackingMessages) {
			logger.info("removeTrackingListener last listner");
			LBSServiceImpl.getInstance().stopTracking();

			isEngineRunning = false;
		} else {
			LBSServiceImpl.getInstance().checkIfNeedToStopTracking(
					cancelledMessage.getId());
		}
		return foundSubscriberForTrackingMessages;
	}

	/**
	 * Counts startTracking subscriptions. Several settings and reconnect handlers use it to decide
	 * whether tracking must restart or the engines must switch.
	 */
	public int getTrackingListenerCount() {

		int count = 0;
		List<ServiceMessage> messages = this
				.getSubscribedMessages();
		for (ServiceMessage msg : messages) {
			if (msg.getMethod().equals("startTracking")) {
				count = count + 1;
			}
		}
		logger.info("getTrackingListenerCount" + count);
		return count;
	}

	/**
	 * Stops tracking first, then tells each tracking subscriber with error 5. The subscriptions
	 * are not cancelled, and a failed respond for one subscriber does not stop the rest.
	 */
	public void stopLocationService() {
		logger.info("stopLocationService");
		LBSServiceImpl.getInstance().stopTracking();
		List<ServiceMessage> messages = this
				.getSubscribedMessages();

		for (ServiceMessage msg : messages) {
			if (msg.getMethod().equals("startTracking")) {
				try {
					msg.respond("{\"errorCode\":5}");
				} catch (LSException e) {
					logger.severe("", e);
				}
			}
		}
	}

	/**
	 * Asks the engine to clear all assistance data; setNeedFix calls it before switching
	 * coordinate modes.
	 */
	public void clearGpsData(ServiceMessage msg) {

		// Calls com.belraria.location to clear assistance data
		locationinterface.clearAssistanceData("all");
	}

	/**
	 * Calls com.belraria.location to start GPS logging
	 * 
	 * @param msg
	 */
	public void gpslogging(ServiceMessage msg) {

		// Logging is toggled only on a device. In a hosted environment the request does nothing,
		// and a missing enable field counts as false.
		try {
			if (ConfigRoot.isHosted() != true) {

				JSONObject payload = msg.getJSONPayload();
				locationinterface.gpsLogging(payload.optBoolean("enable"));
			}

		} catch (JSONException e) {
			logger.severe("", e);

		}

	}

	/**
	 * Used to register a global listener for MT-FIX.
	 * 
	 * @param msg
	 */
	public void mtfixNotification(ServiceMessage msg) {

		// Cache the subscriber.
		mtfixMsg = msg;
		// The subscriber is stored even when hosted; off host the IPC link is opened so that MT
		// fix notifications can arrive.
		if (ConfigRoot.isHosted()) {
			return;
		}
		getIpcInstance();
	}

	/**
	 * Used to respond to MT-FIX. We expect the user response and send it to GPS
	 * engine
	 * 
	 * @param msg
	 */
	public void mtfixResponse(ServiceMessage msg) {

		// Relays the user's answer to an MT fix request as a synchronous IPC command. A missing
		// response field is sent as an empty string, and hosted runs skip the send.
		try {
			JSONObject callbackParams = msg.getJSONPayload();
			String response = callbackParams.optString("response");

			if (ConfigRoot.isHosted() != true) {

				ipcHandler = getIpcInstance();
				String array[] = ipcHandler.sendSync(LOCATION_MTFIX_RESPONSE,
						new String[] { response });
				// Element 1 of the reply holds the status string, as setLocationPrivacy also
				// expects.
				if (array != null)
					logger.fine(array[1]);
			}
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}

	/**
	 * Returns all location preference settings.
	 */
	public void getLocationServicePrefs(ServiceMessage msg)
			throws LSException, JSONException, ActiveRecordException {
		// Builds the preference reply by hand, key by key. geotagPhotos and airportGreeting read
		// as true only when autoLocate is also true, matching their individual getters.
		StringBuilder jsonResponse = new StringBuilder();

		if (locationServicesPrefs.getAutoLocate() == true) {
			jsonResponse.append("{\"autoLocate\": true, \"useGps\": ");
		} else {
			jsonResponse.append("{\"autoLocate\": false, \"useGps\": ");
		}
		if (locationServicesPrefs.getUseGps() == true) {
			jsonResponse.append("true, \"useBackgroundDataCollection\": ");
		} else {
			jsonResponse.append("false, \"useBackgroundDataCollection\": ");
		}
		if (locationServicesPrefs.getUseBackgroundDataCollection() == true) {
			jsonResponse.append("true, \"geotagPhotos\": ");
		} else {
			jsonResponse.append("false, \"geotagPhotos\": ");
		}

		// Example: autoLocate false and geotagPhotos stored true yields "geotagPhotos": false.
		if (locationServicesPrefs.getAutoLocate() == true
				&& locationServicesPrefs.getGeotagPhotos() == true) {
			jsonResponse.append("true, \"isTermsOfUseAccepted\": ");
		} else {
			jsonResponse.append("false, \"isTermsOfUseAccepted\": ");
		}

		if (locationServicesPrefs.getIsTermsOfUseAccepted() == true) {
			jsonResponse.append("true, \"airportGreeting\": ");
		} else {
			jsonResponse.append("false, \"airportGreeting\": ");
		}

		if (locationServicesPrefs.getAutoLocate()
				&& locationServicesPrefs.getAirportGreeting() == true) {
			jsonResponse.append("true, \"useGoogle\": ");
		} else {
			jsonResponse.append("false, \"useGoogle\": ");
		}

		if (locationServicesPrefs.getGoogleState()) {
			jsonResponse.append("true}");
		} else {
			jsonResponse.append("false}");
		}

		msg.respond(jsonResponse.toString());
	}

	/**
	 * User has selected a check box for use use Location Services.
	 * setLocationServices implies all location pref related sub services
	 */
	public void setLocationServicePrefs(ServiceMessage msg)
			throws LSException, JSONException, ActiveRecordException {
		// Applies all five settings from one request. getBoolean throws JSONException when any key
		// is missing, before anything changes. Each setter writes only when its value differs from
		// the stored one.
		JSONObject returnObj = msg.getJSONPayload();

		boolean autoLocate = returnObj.getBoolean("autoLocate");
		boolean useGps = returnObj.getBoolean("useGps");
		boolean useBackgroundDataCollection = returnObj
				.getBoolean("useBackgroundDataCollection");
		boolean geotagPhotos = returnObj.getBoolean("geotagPhotos");
		boolean useGoogle = returnObj.getBoolean("useGoogle");

		// useGps comes after autoLocate and background collection, and useGoogle last, so a
		// useGoogle engine switch sees the already updated GPS setting.
		setGeotagPhotos(geotagPhotos);
		setAutoLocate(autoLocate);
		setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);
		setUseGps(useGps);
		setUseGoogle(useGoogle);

		// returnValue is false when the requested GPS state could not be applied, for example
		// because the privacy IPC command failed; the other settings stay applied.
		msg.respond("{\"returnValue\":" + (locationServicesPrefs.getUseGps() == useGps) + "}");
	}

	/**
	 * User has requested use of Google location services
	 */
	public void setUseGoogle(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		// Turning the Google state on requires accepted terms of use, or the reply is error 6.
		// Turning it off is always allowed.
		JSONObject returnObj = msg.getJSONPayload();

		boolean useGoogle = returnObj.getBoolean("useGoogle");

		if (locationServicesPrefs.getIsTermsOfUseAccepted() == false
				&& useGoogle == true) {
			msg.respond("{\"errorCode\":"
					+ ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED + "}");
			logger.info("Can't set Google to ON as TOC not accepted ");
			return;
		}

		// The equality check is repeated inside setUseGoogle(boolean), so calling it
		// unconditionally would give the same result.
		if (locationServicesPrefs.getGoogleState() != useGoogle) {
			logger.info("setGoogleState to " + useGoogle);
			setUseGoogle(useGoogle);
		}
		msg.respondTrue();
	}

	/**
	 * User has requested use of Auto Locate
	 */
	public void setAutoLocate(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		// Changes the stored flag only when it differs; the reply is true in both cases.
		JSONObject returnObj = msg.getJSONPayload();

		boolean autoLocate = returnObj.getBoolean("autoLocate");
		if (locationServicesPrefs.getAutoLocate() != autoLocate) {
			setAutoLocate(autoLocate);
		}
		msg.respondTrue();
	}
	
	/**
	 * Returns the Auto Locate setting
	 */
	public void getAutoLocate(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		// Unlike getGeotagPhotos, this reports the stored flag alone, without combining it with
		// other settings.
		if (locationServicesPrefs.getAutoLocate()) {
			msg.respond("{\"autoLocate\": true}");
		} else {
			msg.respond("{\"autoLocate\": false}");
		}
	}

	/**
	 * User has selected a check box for use use GPS
	 */
	public void setUseGps(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		// Applies the GPS setting and answers whether the stored state now matches the request.
		// Only a change to on that succeeded restarts GPS tracking, and only while tracking
		// subscribers exist.
		JSONObject returnObj = msg.getJSONPayload();

		boolean useGps = returnObj.getBoolean("useGps");

		// result is true only when the state changed and the privacy command succeeded; an
		// unchanged setting gives false and triggers no restart.
		boolean result = setUseGps(useGps);
		
		msg.respond("{\"returnValue\":" + (locationServicesPrefs.getUseGps() == useGps) + "}");
		
		// The response is sent before tracking restarts, so the caller does not wait for the
		// engine.
		if(useGps && result && getTrackingListenerCount()>0){
			// Re-start tracking sessions again 
			logger.info("setUseGps:Tracking Listners present start tracking agin");
			GPSDataEngine.getInstance().startTracking();
			return;
		}
	}
	
	/**
	 * Non-message accessor for other classes; it reads the shared preferences object.
	 */
	public boolean getGpsState(){
		return locationServicesPrefs.getUseGps();
	}

	public void getUseGps(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		if (locationServicesPrefs.getUseGps()) {
			msg.respond("{\"useGps\": true}");
		} else {
			msg.respond("{\"useGps\": false}");
		}
	}

	public void getUseLocationServices(ServiceMessage msg)
			throws LSException, JSONException, ActiveRecordException {
		// Reports location services as on only when autoLocate and geotagPhotos are both set.
		if (locationServicesPrefs.getAutoLocate()
				&& locationServicesPrefs.getGeotagPhotos() == true) {
			msg.respond("{\"useLocationServices\": true}");
		} else {
			msg.respond("{\"useLocationServices\": false}");
		}
	}

	public void setUseBackgroundDataCollection(ServiceMessage msg)
			throws LSException, JSONException, ActiveRecordException {
		// Enabling background collection is refused with error 6 only when the terms are not
		// accepted and the Google state is also off. Disabling is always accepted.
		JSONObject returnObj = msg.getJSONPayload();

		boolean useBackgroundDataCollection = returnObj
				.getBoolean("useBackgroundDataCollection");

		if (locationServicesPrefs.getIsTermsOfUseAccepted() == false
				&& locationServicesPrefs.getGoogleState() == false
				&& useBackgroundDataCollection == true) {
			msg.respond("{\"errorCode\":"
					+ ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED + "}");
			return;
		}
		setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);
		msg.respondTrue();

	}

	public void getUseBackgroundDataCollection(ServiceMessage msg)
			throws LSException, JSONException, ActiveRecordException {
		if (locationServicesPrefs.getUseBackgroundDataCollection()) {
			msg.respond("{\"useBackgroundDataCollection\": true}");
		} else {
			msg.respond("{\"useBackgroundDataCollection\": false}");
		}
	}

	/**
	 * Stores the flag as sent; it is not combined with autoLocate until read back through
	 * getGeotagPhotos.
	 */
	public void setGeotagPhotos(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		JSONObject returnObj = msg.getJSONPayload();

		boolean geotagPhotos = returnObj.getBoolean("geotagPhotos");

		setGeotagPhotos(geotagPhotos);
		msg.respondTrue();
	}

	public void getGeotagPhotos(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		// True only when autoLocate and geotagPhotos are both on.
		if (locationServicesPrefs.getAutoLocate()
				&& locationServicesPrefs.getGeotagPhotos()) {
			msg.respond("{\"geotagPhotos\": true}");
		} else {
			msg.respond("{\"geotagPhotos\": false}");
		}
	}

	/**
	 * Writes the flag and persists its field only on a change, avoiding a store update for a
	 * repeated value.
	 */
	private void setGeotagPhotos(boolean geotagPhotos)
			throws ActiveRecordException {
		if (locationServicesPrefs.getGeotagPhotos() != geotagPhotos) {
			locationServicesPrefs.setGeotagPhotos(geotagPhotos);
			locationServicesPrefs.update("geotagPhotos");
			logger.info("setting geotagPhotos to " + geotagPhotos);
		}
	}

	/**
	 * True only when autoLocate and airportGreeting are both on.
	 */
	public void getAirportGreeting(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		if (locationServicesPrefs.getAutoLocate()
				&& locationServicesPrefs.getAirportGreeting()) {
			msg.respond("{\"airportGreeting\": true}");
		} else {
			msg.respond("{\"airportGreeting\": false}");
		}
	}

	public void setAirportGreeting(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		JSONObject returnObj = msg.getJSONPayload();

		boolean airportGreeting = returnObj.getBoolean("airportGreeting");

		setAirportGreeting(airportGreeting);
		msg.respondTrue();
	}

	/**
	 * Stores the flag only on a change. The update names the field extraFlagsForFutureUse, so the
	 * value is persisted under that name.
	 */
	private void setAirportGreeting(boolean airportGreeting)
			throws ActiveRecordException {
		if (locationServicesPrefs.getAirportGreeting() != airportGreeting) {
			locationServicesPrefs.setAirportGreeting(airportGreeting);
			locationServicesPrefs.update("extraFlagsForFutureUse");
			logger.info("setting airportGreeting to " + airportGreeting);
		}
	}

	/**
	 * On a change it persists the flag and starts or stops UploadDataEngine. That engine toggle
	 * does not depend on the Google state, unlike the one in setUseGoogle(boolean).
	 */
	private void setUseBackgroundDataCollectionSetting(boolean doUpload)
			throws ActiveRecordException {
		if (locationServicesPrefs.getUseBackgroundDataCollection() != doUpload) {
			locationServicesPrefs.setUseBackgroundDataCollection(doUpload);
			locationServicesPrefs.update("useBackgroundDataCollection");
			logger.info("setUseBackgroundDataCollectionSetting to " + doUpload);

			if (doUpload)
				UploadDataEngine.getInstance().startEngine();
			else
				UploadDataEngine.getInstance().stopUploadEngine();
		}
	}

	/**
	 * Returns true only when the state changed. It persists the flag, switches the cell-wifi
	 * engine when tracking subscribers exist, and starts or stops the upload engine when
	 * background collection is on.
	 */
	private boolean setUseGoogle(boolean useGoogle)
			throws ActiveRecordException {
		if (locationServicesPrefs.getGoogleState() != useGoogle) {
			logger.info("setGoogleState to " + useGoogle);
			locationServicesPrefs.setUseGoogle(useGoogle);
			locationServicesPrefs.update("useGoogle");
			
			// The engine switch happens only while something is tracking; otherwise the new state
			// takes effect on the next tracking start.
			if(getTrackingListenerCount()>0){
				if(useGoogle){
					logger.info("setUseGoogle:Tracking Listners present start Google tracking again");
					LBSServiceImpl.getInstance().switchToGoogleCellWifiEngine();
				}else{
					logger.info("setUseGoogle:Tracking Listners present start Palm tracking again");
					LBSServiceImpl.getInstance().switchToPalmCellWifiEngine();
				}
			}
			// The upload engine follows the Google state only when background collection is
			// enabled; with collection off it is left alone.
			if (useGoogle) {
				if (locationServicesPrefs
						.getUseBackgroundDataCollection()) {
					logger.info("startUploadEngine");
					UploadDataEngine.getInstance().startEngine();
				}
			}else{
				if (locationServicesPrefs
						.getUseBackgroundDataCollection()) {
					logger.info("stopUploadEngine");
					UploadDataEngine.getInstance().stopUploadEngine();
				}
			}
			return true;
		}
		logger.info("setUseGoogle:already set to the same state" + useGoogle);

		return false;

	}

	/**
	 * Changes GPS by first sending the matching lock state over IPC; the preference is written
	 * only after that command succeeds. Returns false when the value is unchanged or the command
	 * failed, so the stored state and the modem never differ after a failed attempt.
	 */
	private boolean setUseGps(boolean useGps) throws ActiveRecordException {
		if (locationServicesPrefs.getUseGps() != useGps) {
			logger.info("setLocationPrivacy to " + useGps);
			boolean result = false;
			// On is sent as NOT_LOCKED and off as ALL_LOCKED.
			if (useGps) {
				result = setLocationPrivacy(NOT_LOCKED);
			}
			else
				result = setLocationPrivacy(ALL_LOCKED);
			if (result) {
				locationServicesPrefs.setUseGps(useGps);
				locationServicesPrefs.update("useGps");
				logger.info("setLocationPrivacy returned true");
				// With tracking subscribers and the Google state off, turning GPS on switches to
				// the local cell-wifi engine and turning it off stops it. With the Google state
				// on, no switch happens here.
				if(getTrackingListenerCount()>0){
					if(useGps){
						if(locationServicesPrefs.getGoogleState() == false){
								logger.info("GPS ON and Google OFF so turn on the CellWifi Engine");
							LBSServiceImpl.getInstance().switchToPalmCellWifiEngine();
						}
					}else
						if(locationServicesPrefs.getGoogleState() == false){
							LBSServiceImpl.getInstance().stopPalmCellEngine();
						}
				}
				return true;
			}
			logger.warning("setLocationPrivacy returned false");
			return false;
		}
		return false;
	}

	/**
	 * Persists the flag only on a change; auto locate bypasses the app policy checks in
	 * getCurrentPosition and startTracking.
	 */
	private void setAutoLocate(boolean autoLocate)
			throws ActiveRecordException {
		if (locationServicesPrefs.getAutoLocate() != autoLocate) {
			locationServicesPrefs.setAutoLocate(autoLocate);
			locationServicesPrefs.update("autoLocate");
			logger.info("setAutoLocate to " + autoLocate);
		}
	}

	/**
	 * Returns true when hosted, or when element 1 of the synchronous reply is "success". The
	 * command is sent even when hosted, and a null reply counts as failure.
	 */
	private boolean setLocationPrivacy(String locationPrivacy) {
		ipcHandler = getIpcInstance();
		String array[] = ipcHandler.sendSync(LOCATION_CMD_SETLOCATIONPRIVACY,
				new String[] { locationPrivacy });
		if (ConfigRoot.isHosted()) {
			return true;
		}
		if (array != null) {
			logger.fine(array[1]);
			if (array[1].equals("success")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the engine reports the unlocked state, meaning GPS is on. Hosted always
	 * counts as on, and a reply shorter than three elements or without a status counts as off.
	 */
	private boolean getLocationPrivacy() {
		logger.info("getLocationPrivacy");

		ipcHandler = getIpcInstance();
		String array[] = ipcHandler.sendSync(LOCATION_CMD_GETLOCATIONPRIVACY,
				new String[] {});
		if (ConfigRoot.isHosted()) {
			return true;
		}
		if (array != null) {
			if (array.length < 3 || array[1] == null) {

				return false;
			}
			// Both a "success" status and element 2 equal to NOT_LOCKED are needed; any other lock
			// state reads as GPS off.
			if (array[1].equals("success")) {
				if (array[2].equals(NOT_LOCKED)) {
					logger.info("getLocationPrivacy none");
					return true;
				}

			}

		}

		return false;
	}

	/**
	 * Handles the user's approval from the permission prompt. The pending request for that app is
	 * replayed as getCurrentPosition or startTracking, and the caller gets true even when nothing
	 * was pending.
	 */
	public void acceptLocationRequest(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
		JSONObject paramObj = msg.getJSONPayload();
		String requestedAppId = paramObj.getString("appId");
		
		logger.info("Location request was ACCEPTED by the user for appId " + requestedAppId);
		
		// The policy manager returns the stored request for that app id and records the
		// acceptance; null means no request was waiting.
		ServiceMessage originalPendingMsg = LocationServicePolicyManager.acceptLocationRequestAndRetrievePendingMessage(requestedAppId);
		if(originalPendingMsg != null)
		{
			// Pending requests with any other method name are taken from the policy manager
			// without a reply.
			if(originalPendingMsg.getMethod().equals("getCurrentPosition")) {
				LBSServiceImpl.getInstance().replyWithRequestedLocation(originalPendingMsg);
				logger.info("acceptLocationRequest: Calling getCurrentPosition for the original request for appId " + requestedAppId);
			} else if(originalPendingMsg.getMethod().equals("startTracking")) {
				LBSServiceImpl.getInstance().startTracking(originalPendingMsg);
				logger.info("acceptLocationRequest: Calling startTracking for the original request for appId " + requestedAppId);
			}
		} else {
			logger.warning("WARNING: acceptLocationRequest: No pending request found for " + requestedAppId);
		}
		msg.respondTrue();
	}
	
	/**
	 * Answers the waiting request with error 8 and the prompt caller with true, whether or not a
	 * request was waiting.
	 */
	public void rejectLocationRequest(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
		JSONObject paramObj = msg.getJSONPayload();
		String requestedAppId = paramObj.getString("appId");
		
		logger.info("Location request was REJECTED by the user for appId " + requestedAppId);
		
		ServiceMessage originalPendingMsg = LocationServicePolicyManager.rejectLocationRequestAndRetrievePendingMessage(requestedAppId);
		if(originalPendingMsg != null)
		{
			originalPendingMsg.respond("{\"errorCode\":"
					+ ERROR_APP_TEMPORARILY_BLACK_LISTED + "}");
			logger.info("Responding with permission error for appId " + requestedAppId);
		} else {
			logger.warning("WARNING: rejectLocationRequest: No pending request found for " + requestedAppId);
		}
		
		msg.respondTrue();
	}

	/**
	 * The user ignoring the prompt is handled the same way as a rejection.
	 */
	public void ignoreLocationRequest(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
	{
		// This is exactly the same as rejectLocationRequest
		rejectLocationRequest(msg);
	}
	
	/**
	 * Clears the terms and the Google state together in one update. When the caller is anything
	 * other than the preferences UI, including an unknown caller, GPS is also turned on.
	 */
	public void rejectTermsOfUse(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		String appId = msg.getApplicationID();
		int flag = 1;
		if (appId != null) {
			// compareTo is 0 only for an exact match with LOCATION_PREF_UI, and flag stays 1 when
			// the application id is null.
			flag = appId.compareTo(LOCATION_PREF_UI);
			logger.info("T&C was NOT ACCEPTED by the user" + appId + "  " + flag);
		}
		logger.info("T&C was NOT ACCEPTED by the user");

		// These preferences are written directly, so the engine switching and upload engine
		// handling in setUseGoogle(boolean) do not run here.
		locationServicesPrefs.setIsTermsOfUseAccepted(false);
		locationServicesPrefs.setUseGoogle(false);
		locationServicesPrefs.update("isTermsOfUseAccepted", "useGoogle");
		if (flag != 0) {
			setUseGps(true);
		}
		msg.respondTrue();
	}

	/**
	 * Stores the acceptance and turns the Google state on, then applies the optional background
	 * collection flag, which defaults to false. GPS is turned on unless the caller is the
	 * preferences UI.
	 */
	public void acceptTermsOfUse(ServiceMessage msg) throws LSException,
			JSONException, ActiveRecordException {
		JSONObject returnObj = msg.getJSONPayload();

		// When the flag is absent, background collection is switched off if it was on, because the
		// setter always applies the value.
		boolean useBackgroundDataCollection = returnObj.optBoolean(
				"useBackgroundDataCollection", false);
		String appId = msg.getApplicationID();
		int flag = 1;
		if (appId != null) {
			flag = appId.compareTo(LOCATION_PREF_UI);
			logger.info("T&C was NOT ACCEPTED by the user" + appId + "  "
					+ flag);
		}

		logger.info("T&C was ACCEPTED by the user");

		// Written directly like in rejectTermsOfUse, without the tracking engine switch.
		locationServicesPrefs.setIsTermsOfUseAccepted(true);
		locationServicesPrefs.setUseGoogle(true);
		locationServicesPrefs.update("isTermsOfUseAccepted", "useGoogle");
		setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);

		if (flag != 0) {
			setUseGps(true);
		}
		msg.respondTrue();
	}

	/**
	 * Replies true at once. The message matters later, when requestUserPermission finds it among
	 * the subscribed messages by method name.
	 */
	public void registerForLocationServiceNotifications(ServiceMessage msg)
			throws LSException {
		logger.info("registerForLocationServiceNotifications");
		msg.respondTrue();
	}

	/**
	 * Broadcasts a permission prompt to every registerForLocationServiceNotifications subscriber.
	 * With no subscribers the prompt reaches no one, and the pending request waits in the policy
	 * manager.
	 */
	public void requestUserPermission(
			SimpleMessage<LocationServicePolicyManager.UserPermissionRequest> msg)
			throws LSException, JSONException, ActiveRecordException {
		LocationServicePolicyManager.UserPermissionRequest payload = msg.getPayload();
		List<ServiceMessage> messages = this
				.getSubscribedMessages();

		for (ServiceMessage subscribedMsg : messages) {
			if (subscribedMsg.getMethod().equals(
					"registerForLocationServiceNotifications")) {
				subscribedMsg.respond(payload.toJSONString());
			}
		}
	}

	/**
	 * synchronize GPS state 
	 */
	private void syncGPSWithDatabase() {
		// Aligns the modem lock state with the stored GPS setting. Stored on with modem off sends
		// NOT_LOCKED, and stored off with modem on sends ALL_LOCKED; when they already agree
		// nothing is sent.
		boolean isGPSOn = getLocationPrivacy();
		boolean gpsSettingInDb = locationServicesPrefs.getUseGps();
		logger.info("gpsSettingInDb && isGPSOn " + gpsSettingInDb + "  "
				+ isGPSOn);
		if (gpsSettingInDb == true && isGPSOn == false) {
			logger.info("gpsSettingInDb && !isGPSOn");
			setLocationPrivacy(NOT_LOCKED);
		} else if (gpsSettingInDb == false && isGPSOn == true) {
			logger.info("!gpsSettingInDb && isGPSOn");
			setLocationPrivacy(ALL_LOCKED);
		}
	}

	/**
	 * Replies first, then reloads the preferences, which a restore may have changed, and pushes
	 * the restored GPS setting to the modem.
	 */
	public void restoreCompleted(ServiceMessage msg) throws ActiveRecordException, LSException {
		logger.info("restoreCompleted");
		msg.respondTrue();
		locationServicesPrefs = getLocationServicePrefsObject();
		syncGPSWithDatabase();
	}

	/**
	 * Static access to the shared IPC handler. Off host it reconnects when the handler reports no
	 * connection. It needs the singleton to exist and init to have created ipcHandler.
	 */
	public static PalmIPCHandling_DbusIPC_LBS getIpcInstance() {
		if (!instance.ipcHandler.ipcConnected) {
			if (!ConfigRoot.isHosted())
				instance.ipcHandler.ipcInit();
		}
		return instance.ipcHandler;
	}

	/**
	 * Enforces a single instance: the first construction registers itself, and any later one
	 * throws.
	 */
	public LocationService() throws Exception {
		if (LocationService.instance != null) {
			throw new Exception("Multiple instantiation not allowed");
		}
		LocationService.instance = this;
	}

	/**
	 * Lazily creates the instance when none exists yet; the constructor's exception is printed
	 * rather than thrown.
	 */
	public static LocationService getInstance() {
		if (instance == null) {
			try {
				instance = new LocationService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Persists a new platform key when it differs from the stored one, and keeps the cache in
	 * step. A null key is ignored, and a store failure is logged, leaving the cache as read.
	 */
	public void setPlatformKey(String pkey) {

		if (pkey == null)
			return;
		try {
			locationServicesPrefs = getLocationServicePrefsObject();
			this.pkey = locationServicesPrefs.getPkey();
			// Compares with the freshly loaded stored key rather than the old cache, so a change
			// made elsewhere in the store is noticed.
			if (this.pkey == null || pkey.compareTo(this.pkey) != 0) {
				logger.info("setPlatformKey as different");
				locationServicesPrefs.setPkey(pkey);
				locationServicesPrefs.update("pkey");
				this.pkey = pkey;
			}
		} catch (ActiveRecordException e) {
			logger.warning("setPlatformKey", e);
		}
	}

	/**
	 * Loads the key from the store on first use and caches it. It returns null when the store has
	 * none or the load fails.
	 */
	public String getPlatformKey() {
		if (pkey == null) {
			try {
				this.pkey = getLocationServicePrefsObject().getPkey();
			} catch (ActiveRecordException e) {
				logger.warning("getPlatformKey", e);
			}
		}
		return pkey;
	}

	/**
	 * Starts the service. It registers handlers, opens the bus subscriptions, builds the IPC
	 * handler, loads the preferences, starts the upload engine if allowed, and syncs GPS state. If
	 * the preferences fail to load, the service quits.
	 */
	@Override
	public void init() {

		logger.info("in init");
		// Handlers are registered before super.init so that they exist once the base thread
		// starts.
		registerCategory("/", this);

		super.init();

		sendMessage("luna://com.belraria.connectionmanager/getstatus",
				"{\"subscribe\": true}", "checkConnectionStatus");

		// The handler must exist before syncGPSWithDatabase, which sends IPC through
		// getIpcInstance later in init.
		ipcHandler = new PalmIPCHandling_DbusIPC_LBS(this);

		wifiStatusReceipt = sendMessage("luna://com.belraria.wifi/getstatus",
				"{\"subscribe\":true}", "getWifiStatusCallback");

		getApListStatusReceipt = sendMessage("luna://com.belraria.wifi/getaplist",
				"{\"subscribe\":true}", "getApListCallback");

		sendMessage(
				"luna://com.belraria.data.carriernetworksettings/getGpsSettings",
				"{\"subscribe\": true}", "setCarrierSetting");

		sendMessage("luna://com.belraria.data.carriernetworksettings/getCarrierName", "{}",
			"getCarrierName");

		isTelephonyReadyReceipt = sendMessage(
			"luna://com.belraria.telephony/isTelephonyReady",
			"{\"subscribe\":true}", "isTelephonyReadyCallback");

		
		// Gives the policy manager this instance before any request can reach it.
		LocationServicePolicyManager.setServiceInstance(this);
		

		try {
			locationServicesPrefs = getLocationServicePrefsObject();
			// The upload engine starts only when background collection and the Google state are
			// both on, the same rule used in informUploadEngineWithGPSFix.
			if (locationServicesPrefs
					.getUseBackgroundDataCollection()
					&& locationServicesPrefs.getGoogleState()) {
				UploadDataEngine.getInstance().startEngine();
			} else
				logger
						.info("Can't do the upload as user hasen't turned it on yet");
			syncGPSWithDatabase();
		} catch (ActiveRecordException e) {
			logger.warning("LOCATION SERVICE FAILED TO START" + e);
			// Without loaded preferences every request handler would fail, so the service stops.
			quit();
		}
	}

	/**
	 * Runs the base cleanup, then cancels the subscriptions whose receipts were kept and clears
	 * those references.
	 */
	@Override
	protected void cleanup() {
		super.cleanup();
		if (wifiStatusReceipt != null) {
			wifiStatusReceipt.cancel();
			wifiStatusReceipt = null;
		}
		if (getApListStatusReceipt != null) {
			getApListStatusReceipt.cancel();
			getApListStatusReceipt = null;
		}
		if (isTelephonyReadyReceipt != null) {
			isTelephonyReadyReceipt.cancel();
			isTelephonyReadyReceipt = null;
		}
	}

	/**
	 * Handles IPC replies. A reconnect restarts GPS tracking if any subscriber is tracking. Other
	 * messages, including a disconnect after its log line, have their command and arguments
	 * forwarded to the engine.
	 */
	public void IpcRelayResponse(Message<?> received) {

		if (received instanceof TextIpcMessage) {
			TextIpcMessage msg = (TextIpcMessage) received;
			logger.finest(".getType() is " + msg.getType());
			if (msg.getType() == PalmIpcMessage.Type.ConnectMessage) {
				logger
						.info("IpcRelayResponse(): TIL Connection came back - Re-init sequence triggered...");
				
				if (getTrackingListenerCount() > 0) {
					logger.info("Tracking Listners present start tracking agin");
					GPSDataEngine.getInstance().startTracking();
				}
				return;
			}
			if (msg.getType() == PalmIpcMessage.Type.DisconnectMessage) {
				logger
						.info("IpcRelayResponse(): TIL Connection dropped...sit and spin");
			}
			String cmdAndArgs[] = msg.getMessageArgs();
			if (cmdAndArgs != null) {
				// Splits the command from its arguments: ["cmd", "a", "b"] becomes
				// TextNotification("cmd", ["a", "b"]). An empty array would make the new array
				// length negative.
				String args[] = new String[cmdAndArgs.length - 1];
				for (int i = 0; i < args.length; i++) {
					args[i] = cmdAndArgs[i + 1];
				}
				locationinterface.TextNotification(cmdAndArgs[0], args);

			}

		} else {
			logger
					.warning("IpcRelayResponse() received message but it is of an unknown class type!");
		}
	}

	/**
	 * Handles both payload shapes of the telephony readiness feed: an extended block on success
	 * and a macroEventTelReady block otherwise. The phone counts as on only when both power and
	 * registration are true; a missing block leaves both false.
	 */
	public void isTelephonyReadyCallback(ServiceMessage msg)
			throws JSONException {
		JSONObject payload = msg.getJSONPayload();
		boolean isON = false;
		boolean isRegistered = false;

		// A missing returnValue counts as false, which selects the macroEventTelReady branch.
		boolean rValue = payload.optBoolean("returnValue", false);
		if (rValue) {
			JSONObject extended = payload.optJSONObject("extended");
			if (extended != null) {
				isRegistered = extended.getBoolean("networkRegistered");
				isON = extended.getBoolean("power");
			} else {
				// Check for errorCode/errorString and act appropriately
				String errorText = payload.optString("errorText", null);
				if (errorText != null) {
					logger
							.warning("telephony callback returned error: "
									+ errorText);
				}
			}
		} else {
			JSONObject macroEventTelReady = payload
					.optJSONObject("macroEventTelReady");
			if (macroEventTelReady != null) {
				isON = macroEventTelReady.getBoolean("power");
				isRegistered = macroEventTelReady.getBoolean("registered");
			}
		}

		if (isON && isRegistered) {
			logger.fine("isTelephonyReadyCallback: Phone Is ON");
			phoneStatus = PHONE_ON;
		} else {
			phoneStatus = PHONE_OFF;
		}

	}

	/**
	 * Dispatches IPC notifications by the command in element 0: GPS fixes go to the engine, MT fix
	 * requests go to the registered subscriber, and flight mode and modem reset update the reset
	 * flag and restart tracking. Unknown commands are ignored.
	 */
	public void IpcRelayNotification(Message<?> received) {

		if (received instanceof TextIpcMessage) {
			TextIpcMessage msg = (TextIpcMessage) received;
			if (msg.getType() == PalmIpcMessage.Type.ConnectMessage) {
				logger
						.info("IpcRelayNotification(): TIL Connection came back - Re-init sequence triggered...");
				return;
			}
			if (msg.getType() == PalmIpcMessage.Type.DisconnectMessage) {
				logger
						.info("IpcRelayNotification(): TIL Connection dropped...sit and spin");
			}
			String cmdAndArgs[] = msg.getMessageArgs();
			if (cmdAndArgs != null) {
				logger.finest("cmdAndArgs[0] is " + cmdAndArgs[0]);
				// GPS fix notifications are forwarded with the command split off, as in
				// IpcRelayResponse. The MT fix branch reads elements 1 to 4 and passes element 4
				// as the client name type.
				if (cmdAndArgs[0].equals(Location.GPS_FIX_NOTIFICATION)) {
					String args[] = new String[cmdAndArgs.length - 1];
					for (int i = 0; i < args.length; i++) {
						args[i] = cmdAndArgs[i + 1];
					}
					locationinterface.TextNotification(cmdAndArgs[0], args);
				} else if (cmdAndArgs[0].equals(LOCATION_MTFIX_NOTIFICATION)) {
					// 0. POSMgrPrivacyLockingIPCEventType
					// ("tel.gpsmtfixrequestnotification")
					// 1. POSMgrPrivacyLockingType as matched to
					// POS-MgrPrivacyLockingType enum
					// 2. POSMgrPrivacyLockingClientNameEncoding as matched to
					// PosClientNameEncoding enum
					// 3. POSMgrMtFixNotifiedClientName as decoded per the type
					// of encoding
					handleMtfixNotification(cmdAndArgs[1], cmdAndArgs[2],
							cmdAndArgs[3], cmdAndArgs[4]);
				} else if (cmdAndArgs[0].equals(FLIGHT_MODE_NOTIFICATION)) {
					// Every argument is scanned. Any "disabled" value while a modem reset is
					// pending clears the flag and restarts tracking if subscribers remain.
					String args[] = new String[cmdAndArgs.length - 1];
					for (int i = 0; i < args.length; i++) {
						args[i] = cmdAndArgs[i + 1];

						if ((args[i].equals("disabled")) == true
								&& (this.isModemResetHappened == true)) {
							logger.info("Recovered from modem reset");
							isModemResetHappened = false;
							if (getTrackingListenerCount() > 0) {
								logger
										.info("Tracking Listners present start tracking again");
								GPSDataEngine.getInstance().startTracking();
							}
						}
						logger
								.info("arg FLIGHT_MODE_NOTIFICATION" + args[i]);
					}
				} else if (cmdAndArgs[0].equals(MODEM_RESET_NOTIFICATION)) {
					// Only records the reset; recovery waits for a flight mode notification
					// carrying "disabled".
					this.isModemResetHappened = true;
					logger.info("Modem Got Reset");

				}

			}
		} else {
			logger
					.warning("IpcRelayNotification() received message but it is of an unknown class type!");
		}
	}

	/**
	 * Sends an MT fix request to the cached subscriber as JSON with type, decoded client name and
	 * client name type. Without a subscriber the notification is dropped, and a respond failure is
	 * logged.
	 */
	public void handleMtfixNotification(
			String posMgrPrivacyLockingType,
			String posMgrPrivacyLockingClientNameEncoding,
			String posMgrMtFixNotifiedClientName, String clientNameType) {
		if (mtfixMsg != null) {
			StringBuilder jsonResponse = new StringBuilder(1024);
			jsonResponse.append("{\"returnValue\":true,");

			jsonResponse.append("\"type\":");
			jsonResponse.append(JSONObject.quote(posMgrPrivacyLockingType));

			jsonResponse.append(",\"clientname\":");
			// The client name arrives encoded; TILString.decodeString turns it into text using the
			// encoding argument before quoting.
			jsonResponse.append(JSONObject.quote(TILString.decodeString(
					posMgrPrivacyLockingClientNameEncoding,
					posMgrMtFixNotifiedClientName)));

			jsonResponse.append(",\"clientnametype\":");
			jsonResponse.append(JSONObject.quote(clientNameType));

			jsonResponse.append("}");

			try {
				mtfixMsg.respond(jsonResponse.toString());
			} catch (LSException e) {

				logger.severe("", e);
			}

		}

	}
	
	/**
	 * A missing returnValue counts as success. A missing shortName becomes "No Carrier", and the
	 * name goes to both the query and the upload engine.
	 */
	public void getCarrierName(ServiceMessage msg)
	throws JSONException, LSException {
		JSONObject payload = msg.getJSONPayload();
		boolean rValue = payload.optBoolean("returnValue", true);
		String carrName;
		if (rValue){
			carrName = payload.optString("shortName", "No Carrier");
			QueryDataEngine.getInstance().setCarrierName(carrName);
			UploadDataEngine.getInstance().setCarrierName(carrName);
			logger.info("carrName" + carrName);
		}
	}


	/**
	 * Applies carrier GPS settings when returnValue is true or absent. Missing fields become
	 * isCdma false, msAssistedAllowed 1 and a null app list before they reach
	 * GPSDataEngine.setPolicy.
	 */
	public void setCarrierSetting(ServiceMessage msg)
			throws JSONException, LSException {
		JSONObject payload = msg.getJSONPayload();

		boolean rValue = payload.optBoolean("returnValue", true);
		
		
		logger.info("setCarrierSetting" +rValue +payload.toString());
		if (rValue) {
			this.isCDMA = payload.optBoolean("isCdma");
			int isMs_AssistedAllowed = payload.optInt("msAssistedAllowed", 1);
			String apps = payload.optString("msAllowedApps", null);
			
			GPSDataEngine.getInstance().setPolicy(isMs_AssistedAllowed, apps);
			logger.info("isMs_AssistedAllowed" + isMs_AssistedAllowed);
			logger.info("apps" + apps);
		}
	}

	/**
	 * Maps connection manager status onto currentConnectionState and passes it to GPSDataEngine.
	 * Payloads without isInternetConnectionAvailable change nothing.
	 */
	public void checkConnectionStatus(ServiceMessage msg)
			throws JSONException, LSException {
		JSONObject payload = msg.getJSONPayload();
		
		boolean rValue = payload.optBoolean("returnValue", true);
		if (rValue != true) {
			return;
		}
		if (payload.has("isInternetConnectionAvailable")) {
			LocationService.isConnected = payload
					.getBoolean("isInternetConnectionAvailable");
			boolean isWifiConnected = false;
			JSONObject wifiPayload = payload.optJSONObject("wifi");
			if (wifiPayload != null) {
				String conn = wifiPayload.optString("state");
				isWifiConnected = conn.equalsIgnoreCase("connected");
			}

			boolean isWanConnected = false;
			JSONObject wanPayload = payload.optJSONObject("wan");
			if (wanPayload != null) {
				String conn = wanPayload.optString("state");
				isWanConnected = conn.equalsIgnoreCase("connected");
			}

			// No internet gives NO_CONNECTION. Internet with neither wifi nor wan reported as
			// connected matches no branch, so the previous state is kept and sent again.
			if (isConnected == false) {
				currentConnectionState = NO_CONNECTION;
			} else if (!isWifiConnected && isWanConnected) {
				currentConnectionState = ONLY_WAN;
			} else if (isWifiConnected && !isWanConnected) {
				currentConnectionState = ONLY_WIFI;
			} else if (isWifiConnected && isWanConnected) {
				currentConnectionState = WIFI_AND_WAN;
			}

			GPSDataEngine.getInstance().setConnectionState(currentConnectionState);
		}
		logger.info("checkConnectionStatus: " + currentConnectionState);
	}
	
	/**
	 * Reloads the preferences record and stores it in the shared static field before returning it,
	 * so every later reader uses the fresh copy.
	 */
	public static LocationServicesPrefs getLocationServicePrefsObject()
			throws ActiveRecordException {
		locationServicesPrefs = LocationServicesPrefs.get(LocationServicesPrefs.class);
		return locationServicesPrefs;
	}

}
