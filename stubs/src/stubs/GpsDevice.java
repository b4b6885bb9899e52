/*
 * Stand-in for a Bluetooth GPS receiver (a device): on BlueCove's emulator stack it publishes a serial-port
 * service (UUID 0x1101, named "IMHere GPS") and writes NMEA GGA and RMC sentences once a second for the position
 * it is given, until it is stopped. Lines on standard input steer it: "lat lon" moves it, "nofix" loses the fix,
 * "fix" finds it again. With --no-service it is a plain discoverable device that offers no serial port.
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost stubs.GpsDevice [--no-service] lat lon
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsDevice
{
    private static volatile double latitude;
    private static volatile double longitude;
    private static volatile boolean fix = true;

    public static void main(String[] args) throws Exception
    {
        boolean service = !args[0].equals("--no-service");
        int first = service ? 0 : 1;
        latitude = Double.parseDouble(args[first]);
        longitude = Double.parseDouble(args[first + 1]);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = null;
        if (service)
        {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=IMHere GPS");
        }
        System.out.println("gps ready " + LocalDevice.getLocalDevice().getBluetoothAddress());
        System.out.flush();
        Thread steering = new Thread()
        {
            public void run()
            {
                steer();
            }
        };
        steering.setDaemon(true);
        steering.start();
        while (notifier != null)
        {
            final StreamConnection connection = notifier.acceptAndOpen();
            new Thread()
            {
                public void run()
                {
                    send(connection);
                }
            }.start();
        }
        steering.join();
    }

    private static void steer()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;)
            {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("nofix") || words[0].equals("fix"))
                {
                    fix = words[0].equals("fix");
                }
                else if (words.length == 2)
                {
                    latitude = Double.parseDouble(words[0]);
                    longitude = Double.parseDouble(words[1]);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }

    private static void send(StreamConnection connection)
    {
        try
        {
            OutputStream out = connection.openOutputStream();
            while (true)
            {
                out.write((sentences(latitude, longitude, fix)).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
            System.out.println("gps connection closed: " + e);
        }
    }

    /** A GGA and an RMC sentence for the position, each with its checksum. */
    static String sentences(double lat, double lon, boolean fix)
    {
        String ns = lat < 0 ? "S" : "N";
        String ew = lon < 0 ? "W" : "E";
        String la = nmea(Math.abs(lat), 2);
        String lo = nmea(Math.abs(lon), 3);
        return withChecksum("GPGGA,120000.00," + la + "," + ns + "," + lo + "," + ew + "," + (fix ? "1" : "0") + ",08,0.9,10.0,M,0.0,M,,")
                + withChecksum("GPRMC,120000.00," + (fix ? "A" : "V") + "," + la + "," + ns + "," + lo + "," + ew + ",0.0,0.0,101226,,,A");
    }

    private static String nmea(double degrees, int width)
    {
        int whole = (int) degrees;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (degrees - whole) * 60);
    }

    private static String withChecksum(String body)
    {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
        {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
    }
}
