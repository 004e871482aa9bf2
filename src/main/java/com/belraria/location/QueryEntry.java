/*
 * Extends CellWifiLocationInfo with a flag telling whether a location was delivered for this cell
 * and Wi-Fi observation. setCellFix stores the delivered location, corrects it through
 * LocationService when needFix is set, gives it fix type 4 and sets the flag. isNewCellWifiInfo
 * decides whether another observation differs from this one: the cell check runs first, and the
 * Wi-Fi check only when the cell check finds no difference.
 */
package com.belraria.location;

public class QueryEntry extends CellWifiLocationInfo {

    private boolean isRequestedCellFixAvailable = false;
    
    public QueryEntry(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
    {
        
        super(cellinf, wifiinfo);
        
    }
    
    public QueryEntry()
    {
        
        super();
        
    }
    
    protected void setCellFix(LBSLocation fix)
    {
        logger.fine("setCellFix");
        this.location = fix;
        if (this.location != null) {
    
            if (LocationService.getInstance().needFix) {
                LocationService.getInstance().fixLocation(this.location);
            }
    
            location.setFixType(4);
        }
        // Set even for a null fix, so after this a matching cell no longer counts as new.
        this.isRequestedCellFixAvailable = true;
    }
  
        
    public  boolean isNewCellWifiInfo(CellStationID.CellList cellinfo, LocationService.WifiInfo wifiinfo ){
        boolean isNew = isNewCellInfo(cellinfo);
        if (isNew) {
            return isNew;
        }
        
        isNew = isNewWifiInfo(wifiinfo);
        
        
        logger.info("isNewCellWifiInfo" + isNew);
        return isNew;
    }
    
    boolean isNewCellInfo( CellStationID.CellList celllist)
    {
        
            
        if (celllist == null  
                || celllist.cellInfo == null || celllist.cellInfo.size() == 0) {
            
            // An observation without cells is never new by cell, leaving the decision to the Wi-Fi
            // check.
            return false;
        }
    
        if (cachedcellinfo == null  
                || cachedcellinfo.cellInfo == null || cachedcellinfo.cellInfo.size() == 0) {
            logger.info("cachedcellinfo is null");
            return true;
        }
        
        // the active cell is expected as the first entry of the cell list
        if ( celllist.cellInfo.get(0).cellId != cachedcellinfo.cellInfo.get(0).cellId ||
                celllist.cellInfo.get(0).mnc != cachedcellinfo.cellInfo.get(0).mnc ||
                celllist.cellInfo.get(0).mcc != cachedcellinfo.cellInfo.get(0).mcc ||
                this.isRequestedCellFixAvailable == false ) {
            // Reached when the first cells differ in id, mnc or mcc, or when no fix has been
            // stored yet, so an unanswered entry counts as new even for an identical cell.
            return true;
        }
        
        return false;
    }


    public boolean isFixAvailable() {
        return isRequestedCellFixAvailable;
    }


    public void setFixAvailable(boolean isRequestedfix) {
        this.isRequestedCellFixAvailable = isRequestedfix;
    }
    
}
