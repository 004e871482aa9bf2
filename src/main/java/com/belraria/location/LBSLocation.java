/*
 * Holds one location result: optional coordinates and cell station ID, a fix type, an error flag
 * with its code, and a creation time. Both constructors stamp the time in epoch milliseconds, kept
 * as a double that LocationCache compares against the current time for age checks. Coordinates and
 * cell ID are set through protected setters from inside the package, while coordsBackup can be set
 * publicly.
 */
package com.belraria.location;

import java.util.Date;

public class LBSLocation {

    private int fixType;
    private Coordinates coords;
    private CellStationID cellID;
    private double timestamp;
    
    private Coordinates coordsBackup;
    
    public Coordinates getCoordsBackup() {
        return coordsBackup;
    }


    public void setCoordsBackup(Coordinates coordsBackup) {
        this.coordsBackup = coordsBackup;
    }


    /**
     * Set only by the two-argument constructor; the no-argument one leaves hasError false and
     * errorType 0.
     */
    private boolean hasError;
    private int errorType;
    /**
     * ERROR_TIMEOUT is what LocationCache hands a waiting listener when no stored fix is
     * available.
     */
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_UNKNOWN = 3;
    
    public LBSLocation(){
        // default constructor
        timestamp = new Date().getTime();
    }
    
    public LBSLocation(boolean hasError, int errorType){
        this.hasError = hasError;
        this.errorType = errorType;
        this.timestamp = new Date().getTime();
    }


    public boolean hasError() {
        return hasError;
    }


    public int getErrorType() {
        return errorType;
    }


    public int getFixType() {
        return fixType;
    }


    public void setFixType(int fixType) {
        this.fixType = fixType;
    }


    public double getTimestamp(){
        return timestamp;
    }
    /**
     * Check if position has coordinates
     * 
     * @return true if position has valid coordinates 
     */
    public boolean hasCoords()
    {
        if (coords != null)
            return true;

        return false;
    }


    /**
     * Get position coordinates
     * 
     * @return coordinates
     */
    public Coordinates getCoords() throws IllegalArgumentException
    {
        if ((coords == null) && cellID != null) {
        	if (cellID.isOk()) { 
        	}
        }

        // Null when no coordinates were set.
        return coords;
    }


    protected void setCoords(Coordinates coords)
    {
        this.coords = coords;
    }


    /**
     * Get Cellular ID
     * 
     * @return cell ID
     */
    public CellStationID getCellID()
    {
        return cellID;
    }


    protected void setCellID(CellStationID stationID)
    {
        this.cellID = stationID;
    }
}
