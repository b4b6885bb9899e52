/*
 * Contract for an object that can be updated and asked for a GeoPoint.
 */
package unnamed;

public interface Locator
{
	public void update();
	public GeoPoint getPoint();
}
