/*
 * Remembers up to five recent cell and Wi-Fi observations, newest first, each as a QueryEntry that
 * can later carry the location found for it, behind one shared instance. isNewCellWiFiInfo reports
 * whether an observation differs from every stored one, and addCellWiFiInfo records one at the
 * front. setLocation always attaches its location to the newest entry, so it must follow the
 * addCellWiFiInfo for the same observation. getMatchingCellWifiLocation returns a stored location
 * whose observation matches the given one.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;

public class QueryCache {
    
    private static final int MAX_CACHE_SIZE = 5;

    private ZoneLogger logger;
    
    ArrayList<QueryEntry>nonGpsData;
    
    private static QueryCache instance = null;
    
    private QueryCache()
    {
        logger = new ZoneLogger(LocationService.getInstance().getLogger(),QueryCache.class.getName());
    }
    
    public static synchronized QueryCache getInstance() {

        if (instance == null) {
            instance = new QueryCache();       
                
        }
        return instance;
    }
    
    public void addCellWiFiInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
    {
        if (nonGpsData == null) {
            nonGpsData = new ArrayList<QueryEntry>();
        }
        // At five entries the oldest is dropped before the new one goes to the front.
        if (nonGpsData.size() >= MAX_CACHE_SIZE) {
            nonGpsData.remove(nonGpsData.size()-1);
        }

        
        QueryEntry cellWifiInfo = new QueryEntry(cellinf, wifiinfo);
        logger.info("addCellWiFiInfo");
        
        // add to the top of the list
        nonGpsData.add(0, cellWifiInfo);
        
    }
    
    public boolean isNewCellWiFiInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo){
        
        if (nonGpsData == null || nonGpsData.size() == 0) {
            
            // With nothing cached, any input counts as new unless both cell and Wi-Fi data are
            // null.
            if(cellinf == null && wifiinfo == null){
                return false;
            }
            
            return true;
        }
        boolean isNew = true;
        for(int i=0; i< nonGpsData.size(); i++){
            QueryEntry curr = nonGpsData.get(i);
            if (curr != null) {
                // Stops with false at the first entry whose observation matches; true is returned
                // only when no entry matches.
                isNew = curr.isNewCellWifiInfo(cellinf, wifiinfo);
                if (!isNew) {
                    return isNew;
                }
            }
        }
        
        logger.info("isNewCellWiFiInfo" + isNew);
        return isNew;
    }
    
    public void setLocation(LBSLocation location) {
        
        if (LocationService.getInstance().needFix) {
            LocationService.getInstance().fixLocation(location);
        }
        
        
        if (nonGpsData == null) {
            // there shd be reuest first it shdnt be null
            logger.warning("setLocation nonGpsData is null");
            return;
        }
        // get recent entry
        QueryEntry cellWifiInfo = nonGpsData.get(0);
        // nonGpsData is created only in addCellWiFiInfo right before an add, so index 0 exists
        // once it is non-null.
        if (cellWifiInfo != null) {
            cellWifiInfo.setCellFix(location);
        } else {
            logger.warning("getOldestEntryWithNoLocation returns null");
        }
        
    }
    
    // get location for the same tower as presently in the query entry
    public LBSLocation getMatchingCellWifiLocation(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo) {
        
        if(nonGpsData == null){
            return null;
        }
        
        boolean isNew = true;
        LBSLocation location = null;
        // Scans every entry and keeps the fix of the last match, the oldest in newest-first order;
        // that fix is null if no location was stored for the entry yet.
        for(int i=0; i< nonGpsData.size(); i++){
            QueryEntry curr = nonGpsData.get(i);
            if (curr != null) {
                isNew = curr.isNewCellWifiInfo(cellinf, wifiinfo);
                if (!isNew) {
                    location = curr.getFix();
                }
            }
        }
        
        logger.info("getMatchingCellWifiLocation" + location);
        return location;            
    }

}
