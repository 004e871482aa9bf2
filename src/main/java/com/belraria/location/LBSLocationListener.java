/*
 * Holds one waiting request's message and its limits; LocationCache reads the accuracy and maximum
 * age to judge fixes, then hands a chosen fix to update, which answers the request through
 * LBSServiceImpl.
 */
package com.belraria.location;

import com.belraria.luna.service.ServiceMessage;

/**
 * One single-fix request waiting in LocationCache for a fix that meets its accuracy (meters) and
 * maximum age (milliseconds).
 */
public class LBSLocationListener {

    public static final int SINGLE_FIX_REQUEST = 0;

    private final ServiceMessage msg;

    private final int accuracy;

    private final double maximumAge;

    public LBSLocationListener(ServiceMessage msg, int accuracy, double maximumAge) {
        this.msg = msg;
        this.accuracy = accuracy;
        this.maximumAge = maximumAge;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public double getMaximumAge() {
        return maximumAge;
    }

    public String getSvsMessageId() {
        return msg.getId();
    }

    public int getType() {
        return SINGLE_FIX_REQUEST;
    }

    /**
     * Replies to the held message with the fix, or with its error code when the fix carries an
     * error.
     */
    public void update(LBSLocation fix) {
        LBSServiceImpl.getInstance().sendResponseForLocation(fix, msg);
    }
}
