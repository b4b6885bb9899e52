/*
 * Plain latitude/longitude pair, printed as "lat,lon".
 */
package unnamed;

public final class GeoPoint
{
	public double lat;
	public double lon;

	public GeoPoint(double lat, double lon) { this.lat = lat; this.lon = lon; }
	public String toString() { return "" + lat + "," + lon; }
}
