/*
 * Stand-in for JSR-179's built-in location device (no package serves it): only the members IMHere calls.
 * The device's position is the JVM property imhere.location ("lat,lon"); while it is unset there is no fix.
 */
package javax.microedition.location;

public class LocationProvider implements Runnable
{
    public static final int AVAILABLE = 1;
    private volatile LocationListener listener = null;
    private volatile int intervalMillis = 1000;

    protected LocationProvider()
    {
    }

    /**
     * The criteria are ignored; this stub always returns a new provider.
     */
    public static LocationProvider getInstance(Criteria criteria)
    {
        return new LocationProvider();
    }

    public int getState()
    {
        return AVAILABLE;
    }

    /**
     * JSR-179 reads interval 0 as provider state updates only. This stub instead polls every
     * second for any interval of 0 or less, and it ignores timeout and maxAge.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge)
    {
        boolean start = this.listener == null && listener != null;
        this.listener = listener;
        intervalMillis = interval > 0 ? interval * 1000 : 1000;
        if (start)
        {
            Thread thread = new Thread(this, "jsr179-stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void reset()
    {
    }

    public void run()
    {
        LocationListener current;
        while ((current = listener) != null)
        {
            String value = System.getProperty("imhere.location");
            if (value != null && value.indexOf(',') > 0)
            {
                int comma = value.indexOf(',');
                QualifiedCoordinates at = new QualifiedCoordinates(Double.parseDouble(value.substring(0, comma).trim()),
                        Double.parseDouble(value.substring(comma + 1).trim()), 0, 10, 10);
                current.locationUpdated(this, new Location(at));
            }
            try
            {
                Thread.sleep(intervalMillis);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
