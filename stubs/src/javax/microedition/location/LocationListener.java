/* Stand-in for JSR-179 (no package serves it): only the members IMHere calls. */
package javax.microedition.location;

public interface LocationListener
{
    public void locationUpdated(LocationProvider provider, Location location);
    public void providerStateChanged(LocationProvider provider, int newState);
}
