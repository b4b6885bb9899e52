package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The position of the chosen location device: none, built-in (JSR-179) or a Bluetooth GPS sending NMEA sentences. */
public final class LocationService implements Runnable
{
    private Locator builtIn = null;
    private StreamConnection gps = null;
    private volatile GeoPoint gpsPoint = null;
    /**
     * start() sets this to null. A thread that finishes opening its connection afterwards sees it
     * is no longer the reader and closes the connection itself.
     */
    private Thread reader = null;  /* the thread that may store its connection in gps */

    public LocationService()
    {
        restart();
    }

    /** Opens the device that the settings name, after closing the one in use. */
    public final synchronized void restart()
    {
        // This lets go of the old device first, so at most one device is open.
        start();
        if (App.settings.locationDevice == 1)
        {
            try
            {
                builtIn = new JsrLocationService();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (App.settings.locationDevice == 2 && App.settings.serviceUrl.length() > 0)
        {
            reader = new Thread(this);
            reader.start();
        }
    }

    /** Lets go of the device in use: AppStarter calls it once the session is over. */
    public final synchronized void start()
    {
        reader = null;
        if (builtIn != null)
        {
            builtIn.update();
            builtIn = null;
        }
        if (gps != null)
        {
            StreamConnection connection = gps;
            gps = null;
            try
            {
                connection.close();
            }
            catch (Exception e) { }
        }
        gpsPoint = null;
    }

    /** The last fix, or null while there is none. */
    public final GeoPoint getPoint()
    {
        // The field is read once into a local, so a concurrent start() that sets it to null cannot
        // cause a null dereference here.
        Locator device = builtIn;
        return (device != null) ? device.getPoint() : gpsPoint;
    }

    /** Reads the Bluetooth GPS line by line until it goes away or is let go. */
    public final void run()
    {
        StreamConnection connection = null;
        try
        {
            connection = (StreamConnection) Connector.open(App.settings.serviceUrl);
            synchronized (this)
            {
                // This runs under the same lock as start(), so a connection is either stored where
                // start() can close it, or closed here.
                if (reader != Thread.currentThread())
                {
                    connection.close();
                    return;
                }
                gps = connection;
            }
            InputStream in = connection.openInputStream();
            StringBuffer line = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1)
            {
                if (ch == '\n' || ch == '\r')
                {
                    if (line.length() > 0)
                    {
                        handleSentence(line.toString());
                        line.setLength(0);
                    }
                }
                else
                {
                    line.append((char) ch);
                }
            }
            // The end of the stream takes the same path as a read failure, so a GPS that goes away
            // is let go and reported.
            throw new Exception("end of stream");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The connection is let go only if it is still the one in use. A failure caused by
            // start() closing it stays silent.
            if (connection != null && gps == connection)
            {
                start();
                App.alert(LocaleStrings.bluetoothConnectionLost[App.langIndex]);
            }
        }
    }

    /** Takes a GGA or RMC sentence with a good checksum; one without a fix clears the position. */
    final void handleSentence(String sentence)
    {
        int star = sentence.indexOf('*');
        if (!sentence.startsWith("$") || star == -1)
        {
            return;
        }
        int sum = 0;
        // The checksum is the XOR of every character between '$' and '*'. It is compared with the
        // hex digits after '*'. A checksum that does not parse clears the position through the
        // catch.
        for (int i = 1; i < star; i++)
        {
            sum ^= sentence.charAt(i);
        }
        try
        {
            if (Integer.parseInt(sentence.substring(star + 1).trim(), 16) != sum)
            {
                return;
            }
            DelimitedTokenizer fields = new DelimitedTokenizer(sentence.substring(0, star), ",");
            String type = fields.next();
            fields.next();  /* time */
            boolean fix;
            // The fields are RMC: type, time, status, lat, N/S, lon, E/W. GGA: type, time, lat,
            // N/S, lon, E/W, quality.
            if (type.endsWith("RMC"))
            {
                fix = fields.next().equals("A");
            }
            else if (type.endsWith("GGA"))
            {
                fix = true;
            }
            else
            {
                return;
            }
            double lat = degrees(fields.next(), fields.next(), "S");
            double lon = degrees(fields.next(), fields.next(), "W");
            if (type.endsWith("GGA"))
            {
                // A GGA quality of "0" means no fix.
                fix = !fields.next().equals("0");
            }
            gpsPoint = fix ? new GeoPoint(lat, lon) : null;
        }
        catch (Exception e)
        {
            gpsPoint = null;
        }
    }

    /** NMEA "dddmm.mmmm" and its hemisphere to signed degrees. */
    private static double degrees(String value, String hemisphere, String negative) throws Exception
    {
        if (value.length() == 0)
        {
            // An empty field gives 0 rather than an error.
            return 0;
        }
        double raw = Double.parseDouble(value);
        int whole = (int) (raw / 100);
        // For example, "4807.038" is 48 + 7.038 / 60 = 48.1173 degrees.
        double result = whole + (raw - whole * 100) / 60.0;
        return hemisphere.equals(negative) ? -result : result;
    }
}
