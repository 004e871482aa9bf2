package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * The cells and wifi access points that one network query was made with, and the fix it brought.
 */
public class CellWifiLocationInfo {

    protected LBSLocation location;

    protected CellStationID.CellList cachedcellinfo;

    protected LocationService.WifiInfo cachedwifiinfo;

    protected ZoneLogger logger;

    public CellWifiLocationInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo) {
        this();
        cachedcellinfo = cellinf;
        cachedwifiinfo = wifiinfo;
    }

    public CellWifiLocationInfo() {
        logger = new ZoneLogger(LocationService.getInstance().getLogger(), getClass().getName());
    }

    public LBSLocation getFix() {
        return location;
    }

    /**
     * A missing or empty incoming list is not new; with nothing cached it is new; else it is new
     * when the access points differ.
     */
    boolean isNewWifiInfo(LocationService.WifiInfo wifiinfo) {
        if (wifiinfo == null || wifiinfo.wifiAp == null || wifiinfo.wifiAp.size() == 0) {
            return false;
        }
        if (cachedwifiinfo == null || cachedwifiinfo.wifiAp == null || cachedwifiinfo.wifiAp.size() == 0) {
            return true;
        }
        return !bssids(wifiinfo).equals(bssids(cachedwifiinfo));
    }

    private static Set<String> bssids(LocationService.WifiInfo wifiinfo) {
        Set<String> bssids = new HashSet<String>();
        for (LocationService.WifiApInfo ap : wifiinfo.wifiAp) {
            bssids.add(ap.bssid);
        }
        return bssids;
    }
}
