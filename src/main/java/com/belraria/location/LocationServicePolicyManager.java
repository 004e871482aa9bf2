package com.belraria.location;

import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides which apps get positions without asking the user. An app waits with one request for the
 * user's answer; accepting white-lists it, rejecting black-lists it, for the life of the service.
 */
public class LocationServicePolicyManager {

    private static LocationService service = null;

    private static Map<String, ServiceMessage> pendingMessages = new HashMap<String, ServiceMessage>();

    private static Set<String> whiteList = new HashSet<String>();

    private static Set<String> blackList = new HashSet<String>();

    public static void setServiceInstance(LocationService locationService) {
        service = locationService;
        pendingMessages = new HashMap<String, ServiceMessage>();
        whiteList = new HashSet<String>();
        blackList = new HashSet<String>();
    }

    public static boolean isAppWhiteListed(String appId) {
        return whiteList.contains(appId);
    }

    public static boolean isAppBlackListed(String appId) {
        return blackList.contains(appId);
    }

    /**
     * Keeps msg until the user answers and tells the service's notification subscribers; an app
     * that already waits gets ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE.
     */
    public static void requestUserPermission(String appId, ServiceMessage msg)
            throws LSException, JSONException, ActiveRecordException {
        if (pendingMessages.containsKey(appId)) {
            msg.respond("{\"errorCode\":" + LocationService.ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE + "}");
            return;
        }
        pendingMessages.put(appId, msg);
        service.requestUserPermission(new SimpleMessage<UserPermissionRequest>(
                new UserPermissionRequest(appId, msg.getMethod())));
    }

    public static ServiceMessage acceptLocationRequestAndRetrievePendingMessage(String appId) {
        blackList.remove(appId);
        whiteList.add(appId);
        return pendingMessages.remove(appId);
    }

    public static ServiceMessage rejectLocationRequestAndRetrievePendingMessage(String appId) {
        whiteList.remove(appId);
        blackList.add(appId);
        return pendingMessages.remove(appId);
    }

    /**
     * What the user is asked: which app wants a position, and through which method.
     */
    public static class UserPermissionRequest {
        private final String appId;

        private final String method;

        public UserPermissionRequest(String appId, String method) {
            this.appId = appId;
            this.method = method;
        }

        public String toJSONString() {
            return new JSONObject().put("appId", appId).put("method", method).toString();
        }
    }
}
