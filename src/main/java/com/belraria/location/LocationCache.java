/*
 * Keeps up to ten recent fixes, newest first, plus listeners waiting for a fix, behind one shared
 * instance. addFix corrects a fix through LocationService when needFix is set, pushes it to the
 * front and offers it to listeners: each whose accuracy limit it meets gets it and is removed,
 * then LocationService's tracking and raw-data listeners are updated. getMatchingPosition searches
 * stored fixes by accuracy and age, and updateMachingListnerWithBestFix answers the listener for a
 * message id with the best stored fix or a timeout error.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;
import java.util.Date;

public class LocationCache {

    /**
     * With ten fixes stored, each new one evicts the oldest at the end of the list.
     */
    private static final int MAX_QUEUE_SIZE = 10;

    private ZoneLogger logger;
    
    /**
     * Created by addFix just before its first add; null until then, which every reader checks.
     */
    ArrayList<LBSLocation>locations;
    protected ArrayList<LBSLocationListener>positionOservers = new  ArrayList<LBSLocationListener>();
    private static LocationCache instance = null;
    /**
     * Read at construction, so LocationService must be available before the first getInstance
     * here; the logger builds on its logger.
     */
    private LocationService locationserviceinstance = LocationService.getInstance();
    
    private LocationCache()
    {
        logger = new ZoneLogger(locationserviceinstance.getLogger(),LocationCache.class.getName());
    }


	public static LocationCache getInstance(){
        if(instance == null)
        {
            instance = new LocationCache();        
                
        }
        return instance;
    }

    public void addPositionListener(LBSLocationListener listener)
    {
        
        synchronized (this) 
        {
            logger.finest("isEngineRunning true");
            positionOservers.add(listener); 
            
        }
            
    }
    
    public void removePositionListener(LBSLocationListener listener)
    {
        synchronized (this) {
            positionOservers.remove(listener);
        }
        
    }
    
    /**
     * Compares accuracy with horizontal accuracy and maximumAge with age in milliseconds; a
     * maximumAge of 0 returns null at once.
     */
    public synchronized LBSLocation  getMatchingPosition(int accuracy, double responseTime, double maximumAge ){

        logger.fine("getMachingPosition");
        
        LBSLocation match = null;
        
        if (locations == null || locations.size() == 0 || maximumAge == 0) {
            return match;
        }
        double currentTime = new Date().getTime();
        
        // requestedAccuracy narrows to each match's accuracy, so the result is the most accurate
        // fix within both limits (the oldest of equals). A fix with NOT_SET accuracy passes any
        // non-negative limit.
        double requestedAccuracy = accuracy;
        for (LBSLocation o : locations) {
            if (o != null && o.hasCoords()) {
                logger.fine("location age is in millisec" 
                        + (currentTime - o.getTimestamp()));
                // Example: limit 50, stored accuracies 30, 20, 25 newest first, all young enough:
                // 30 matches and lowers the limit to 30, 20 lowers it to 20, 25 fails, so the fix
                // with 20 is returned.
                if ((requestedAccuracy >= o.getCoords().getHorizontalAccuracy())
                        && (maximumAge >= currentTime - o.getTimestamp())) {
                    match = o;
                    requestedAccuracy = o.getCoords()
                            .getHorizontalAccuracy();
                    logger.fine("getMachingPosition" + requestedAccuracy);
                }
            }
        }
        return match;
      
    }
    
    /**
     * Returns null on both paths; addFix ignores the result.
     */
    private LBSLocation updateListnersWithMatchingFix(LBSLocation fix){
    
    double accuracy = Coordinates.NOT_SET;
    
    logger.finest("updateListnersWithMatchingFix");

    //get best fix for non TRACKING listners
    if(fix!=  null && fix.hasCoords()) {

        Coordinates tempCoords = fix.getCoords();
        if (tempCoords != null) {
            accuracy = tempCoords.getHorizontalAccuracy();
        }
    }
    
    
    // accuracy is also NOT_SET when the fix carries NOT_SET accuracy. Such a fix reaches no
    // listener, tracking ones included.
    logger.fine("accuracy is " + accuracy);
    
    // no usable coordinates in this fix
    if (accuracy == Coordinates.NOT_SET) {

        return null;
    }
      

    // Served listeners are collected and removed after the loop, since removing inside the
    // for-each would throw ConcurrentModificationException.
    ArrayList<LBSLocationListener> toBeRemoved = new ArrayList<LBSLocationListener>();
    
    for (LBSLocationListener  o : positionOservers) {
        if(o != null){
            // Served when the fix's accuracy is at or below the listener's limit: a fix of 20
            // reaches a listener asking for 50 but not one asking for 10.
            if ( (accuracy <= o.getAccuracy()) ) {
                logger.info("Not a TRACKING_REQUEST ");
                o.update(fix);
                toBeRemoved.add(o);
                
            }
        
        }
    }
    for (LBSLocationListener listner : toBeRemoved) {
        // Runs inside addFix's lock on this; the nested lock in removePositionListener is
        // reentrant.
        removePositionListener(listner);
    }
        
   //get best fix for TRACKING_REQUEST
    
    locationserviceinstance.updateTrackingListnersWithFix(fix);
    
    // Fixes of type 1 also go to the raw-data listeners.
    if(fix.getFixType() == 1){
        locationserviceinstance.updateRawDataListners(fix);
    }
    
    
    return null;    

}

    /**
     * Returns the last stored fix, in newest-first order, within the listener's accuracy and
     * maximum age; if none qualifies but some stored fix has coordinates, it falls back to the
     * newest stored fix, so null comes only when no stored fix has coordinates.
     */
    private LBSLocation getBestMachAvailable(LBSLocationListener listner){


    LBSLocation match = null;

    if (locations == null) {
        return match;
    }

    double currentTime = new Date().getTime();

    for (LBSLocation o : locations) {
        if (o != null && o.hasCoords()) {
            double requestedAccuracy = listner.getAccuracy();
            double requestedMaxAge = listner.getMaximumAge();

            if ((requestedAccuracy >= o.getCoords()
                    .getHorizontalAccuracy())
                    && (requestedMaxAge >= currentTime
                            - o.getTimestamp())) {
                match = o;
                requestedAccuracy = o.getCoords()
                        .getHorizontalAccuracy();
                requestedMaxAge = o.getTimestamp();
            }

            // Return most recent fix
            if (match == null) {
                match = getRecentFix();
            }

        }
    }

    return match;

}

    private LBSLocation getErrorLocation(int type){

    return new LBSLocation(true, type);

}
    
    protected void updateMachingListnerWithBestFix(String messageid) {
    
    
    LBSLocationListener listener = null;
    
    logger.info("updateMachingListnerWithBestFix");
    LBSLocation location = null;
    for (LBSLocationListener o :  positionOservers) {
        // messageid must be non-null, since equals is called on it; the first listener with that
        // id is answered.
        if (o != null && messageid.equals(o.getSvsMessageId()) ) {
            listener = o;
            location = getBestMachAvailable(listener);
            break;
        }
    }
    
    // no listener waits for this message
    if (listener == null) {
        return;
    }
    
    // Nothing usable is stored, so the listener gets an error result with ERROR_TIMEOUT instead.
    if (location == null) {
        logger.info("location null");
        location = getErrorLocation(LBSLocation.ERROR_TIMEOUT);
    }
    logger.finest("location update");
    listener.update(location);
    // Only single-fix listeners are dropped after an answer; other types stay registered.
    if(listener.getType() == LBSLocationListener.SINGLE_FIX_REQUEST){
        logger.finest("LBSConstants.SINGLE_FIX_REQUEST");
        removePositionListener(listener);
    }
    
}
    
    private LBSLocation getRecentFix(){
        
    // A non-null list always holds at least one fix, since addFix creates it right before adding,
    // so index 0 exists.
    if (locations != null) {
        return locations.get(0);

    }
    
    return null;

}
    
    protected synchronized void addFix(LBSLocation fix)
    {
        
        if(locationserviceinstance.needFix){
            locationserviceinstance.fixLocation(fix);
        }
    
        if (locations == null) {
            locations = new ArrayList<LBSLocation>();
        }
        // With ten stored, index 9 is removed and the new fix then goes in at index 0.
        if (locations.size() >= MAX_QUEUE_SIZE) {
            locations.remove(locations.size() - 1);
        }
        locations.add(0, fix);     
        
        // Listeners are notified while the lock on this is still held.
        updateListnersWithMatchingFix(fix);

    }
    
    public int size(){
        return (locations == null) ?  0 : locations.size();
    }


    public ArrayList<LBSLocationListener> getPositionOservers() {
        return positionOservers;
    }
    
 }
