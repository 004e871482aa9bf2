package com.belraria.location;

/**
 * All values come straight from the constructor with no range checks; only the public isFixed flag
 * can change afterwards.
 */
public class Coordinates
{
    private double latitude = NOT_SET;
    private double longitude = NOT_SET;
    private double altitude = NOT_SET;

    private double horizAccuracy = NOT_SET;
    private double vertAccuracy = NOT_SET;
    private double velocity = NOT_SET;
    private double heading = NOT_SET;

    /**
     * Marks an absent value. A real reading of -1.0 looks the same, and callers test horizontal
     * accuracy against it.
     */
    static final double NOT_SET = -1.0;
    
    public boolean isFixed = false;

    Coordinates(double latitude, double longitude, double altitude, double horizAccuracy, double vertAccuracy, double velocity, double heading)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;

        this.horizAccuracy = horizAccuracy;
        this.vertAccuracy = vertAccuracy;
        this.velocity = velocity;
        this.heading = heading;
    }


    /**
     * This overloads Object.equals rather than overriding it, so collections still compare by
     * identity. isFixed is ignored, NaN fields never compare equal, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(Coordinates coords)
    {
        if (this.longitude != coords.longitude || this.latitude != coords.latitude || this.altitude != coords.altitude || this.heading != coords.heading
                || this.velocity != coords.velocity || this.horizAccuracy != coords.horizAccuracy || this.vertAccuracy != coords.vertAccuracy)
        {
            return false;
        }
        return true;
    }


    /**
     * Latitude
     * 
     * @return latitude
     */
    public double getLatitude()
    {
        return this.latitude;
    }


    /**
     * Longitude
     * 
     * @return longitude
     */
    public double getLongitude()
    {
        return this.longitude;
    }


    /**
     * Altitude
     * 
     * @return altitude
     */
    public double getAltitude()
    {
        return this.altitude;
    }


    /**
     * Horizontal accuracy
     * 
     * @return horizontal accuracy
     */
    public double getHorizontalAccuracy()
    {
        return horizAccuracy;
    }


    /**
     * Vertical accuracy
     * 
     * @return vertical accuracy
     */
    public double getVerticalAccuracy()
    {
        return vertAccuracy;
    }


    /**
     * Velocity
     * 
     * @return velocity
     */
    public double getVelocity()
    {
        return velocity;
    }


    /**
     * position heading
     * 
     * @return position heading
     */
    public double getHeading()
    {
        return heading;
    }

}
