/*
 * Location source built on the JSR-179 location API. A listener keeps the most recent update that
 * has qualified coordinates, guarded by locationLock. getPoint turns that update into a GeoPoint,
 * or returns null before the first such update. update resets the provider and removes the
 * listener, so later updates no longer change the stored location.
 */
package unnamed;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public final class JsrLocationService implements Locator {
    private LocationProvider lp;
    
    private Location lastLocation = null;

    private Object locationLock = new Object();

    public JsrLocationService() throws Exception {
        System.out.println("LocationImplJSR179");
        Criteria cr = new Criteria();
        // With an empty Criteria, any available provider may be chosen.
        lp = LocationProvider.getInstance(cr);
        System.out.println("lp.getState()=" + lp.getState());
        LocationListener locationListener = new LocationListener() {
           public final void locationUpdated(LocationProvider provider, Location location) {
              synchronized (locationLock) {
                  if (location != null && location.getQualifiedCoordinates() != null) {
                      lastLocation = location;
                  }
              }
           }

           public final void providerStateChanged(LocationProvider provider, int newState) {
              System.out.println("providerStateChanged");
           }
        };
        // Passing -1 for interval, timeout and maximum age selects the provider's defaults.
        lp.setLocationListener(locationListener, -1, -1, -1);
    }

    public final void update() {
        lp.reset();
        lp.setLocationListener(null, -1, -1, -1);
    }

    public final GeoPoint getPoint() {
        synchronized (locationLock) {
            if (lastLocation == null) {
                return null;
            }
            Coordinates c = lastLocation.getQualifiedCoordinates();
            return new GeoPoint(c.getLatitude(), c.getLongitude());
        }
    }
}
