// Stand-in for the platform's ConfigRoot: isHosted() is true when the service runs without a device
// (setting location.hosted, default false, so the modem stand-in is used).
package com.belraria.oasis.boot;

public class ConfigRoot {
    public static boolean isHosted() {
        return Boolean.getBoolean("location.hosted");
    }
}
