/* Stand-in for JSR-179 (no package serves it): only the members IMHere calls. */
package javax.microedition.location;

public class Coordinates
{
    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude, float altitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }
}
