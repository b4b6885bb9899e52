/* Stand-in for JSR-179 (no package serves it): only the members IMHere calls. */
package javax.microedition.location;

public class Location
{
    private final QualifiedCoordinates coordinates;

    protected Location(QualifiedCoordinates coordinates)
    {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates()
    {
        return coordinates;
    }
}
