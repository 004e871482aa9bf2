/*
 * An ActiveRecord whose fields hold the user's location settings, with plain getters and setters.
 * useGps starts on and the other switches start off, and the airport greeting is packed into the
 * spare integer flags.
 */
package com.belraria.location.data;

import com.belraria.oasis.activerecord.ActiveRecord;

/**
 * The stored location preferences: one record, each field a column. The airport greeting is bit 0
 * of extraFlagsForFutureUse.
 */
public class LocationServicesPrefs extends ActiveRecord {
    /**
     * Mask for bit 0; the greeting accessors leave every other bit of extraFlagsForFutureUse
     * unchanged.
     */
    private static final int AIRPORT_GREETING = 1;

    private boolean autoLocate = false;
    private boolean useGps = true;
    private boolean useBackgroundDataCollection = false;
    private boolean geotagPhotos = false;
    private boolean useGoogle = false;
    private boolean isTermsOfUseAccepted = false;
    /**
     * Starts at 0, so the airport greeting reads false until it is set.
     */
    private int extraFlagsForFutureUse = 0;
    private String pkey = null;

    public boolean getAutoLocate() {
        return autoLocate;
    }

    public void setAutoLocate(boolean autoLocate) {
        this.autoLocate = autoLocate;
    }

    public boolean getUseGps() {
        return useGps;
    }

    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    public boolean getUseBackgroundDataCollection() {
        return useBackgroundDataCollection;
    }

    public void setUseBackgroundDataCollection(boolean useBackgroundDataCollection) {
        this.useBackgroundDataCollection = useBackgroundDataCollection;
    }

    public boolean getGeotagPhotos() {
        return geotagPhotos;
    }

    public void setGeotagPhotos(boolean geotagPhotos) {
        this.geotagPhotos = geotagPhotos;
    }

    public boolean getGoogleState() {
        return useGoogle;
    }

    public void setUseGoogle(boolean useGoogle) {
        this.useGoogle = useGoogle;
    }

    public boolean getIsTermsOfUseAccepted() {
        return isTermsOfUseAccepted;
    }

    public void setIsTermsOfUseAccepted(boolean isTermsOfUseAccepted) {
        this.isTermsOfUseAccepted = isTermsOfUseAccepted;
    }

    /**
     * Any value with bit 0 set, such as 3, reads as true.
     */
    public boolean getAirportGreeting() {
        return (extraFlagsForFutureUse & AIRPORT_GREETING) != 0;
    }

    public void setAirportGreeting(boolean airportGreeting) {
        // Setting with flags 6 gives 6 | 1 = 7; clearing 7 gives 7 & ~1 = 6, so only bit 0 ever
        // changes.
        if (airportGreeting) {
            extraFlagsForFutureUse |= AIRPORT_GREETING;
        } else {
            extraFlagsForFutureUse &= ~AIRPORT_GREETING;
        }
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }
}
