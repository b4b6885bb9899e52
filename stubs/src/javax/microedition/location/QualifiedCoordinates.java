/* Stand-in for JSR-179 (no package serves it): only the members IMHere calls. */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates
{
    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy)
    {
        super(latitude, longitude, altitude);
    }
}
