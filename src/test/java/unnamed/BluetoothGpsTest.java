/*
 * Runs one end-to-end scenario under BlueCove's emulator. The app picks a location device with
 * none present, then one without the GPS service, then a working one. It then reads the device's
 * position, centres and tracks the map, keeps the map still once tracking is off, and sends its
 * location in chat, both on demand and on the keep-alive timer. Finally the device is lost. Both
 * device processes are kept in static fields so that stop can destroy them after the test, whether
 * it passed or not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.AfterClass;
import org.junit.Test;

/** The Bluetooth GPS (BlueCove's emulator and the GPS stand-in): device search, where am I, track me, I am here, losing it. */
public class BluetoothGpsTest
{
    /**
     * The device started with --no-service, which the app must reject.
     */
    private static Process plain;
    private static Process gps;

    @AfterClass
    public static void stop()
    {
        // Either process may still be null if the test failed before starting it.
        for (Process p : new Process[] { plain, gps })
        {
            if (p != null)
            {
                p.destroy();
            }
        }
        Midlet.stop();
    }

    /** Searches, then checks the device with that address, as a user picks it by name. */
    private static void searchAndPick(String address) throws Exception
    {
        DeviceSearchForm search = Midlet.await(DeviceSearchForm.class);
        Midlet.command("Search");
        // Waits both for the form to be current again and for state 2, so the list holds every
        // device that was found.
        Midlet.until(() -> Midlet.current() == search && (Integer) Midlet.field(search, "state") == 2);  /* the inquiry is over */
        assertTrue(indexOf(search.getDeviceChoice(), address) != -1);
        search.getDeviceChoice().setSelectedIndex(indexOf(search.getDeviceChoice(), address), true);
        Midlet.command("Back");
    }

    private static int indexOf(ChoiceGroup choice, String address)
    {
        for (int i = 0; i < choice.size(); i++)
        {
            // Entries end with the device address, so matching the suffix finds the one device
            // whatever name comes before it.
            if (choice.getString(i).endsWith(address))
            {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void bluetoothGpsJobs() throws Exception
    {
        // No device process runs yet, so the first search below must report that no devices were
        // found.
        Bluetooth.startEmulator();
        Midlet.login("alice@example.com", "alice123");
        Midlet.command("Maps!");
        Midlet.await(MapCanvas.class);
        Midlet.command("Settings");
        Midlet.await(SettingsForm.class);
        Midlet.choose("Select location device", 1);
        Midlet.command("Ok");
        Midlet.await(DeviceSearchForm.class);
        Midlet.command("Search");
        Midlet.awaitText("No devices found");
        Midlet.dismissMessages();
        // With --no-service the device offers no GPS service, so the app must refuse it and leave
        // serviceUrl empty.
        plain = Bluetooth.gps("--no-service", "0", "0");
        searchAndPick(Bluetooth.lastAddress);
        Midlet.awaitText("Device is not GPS compatible");
        Midlet.dismissMessages();
        Midlet.await(MapCanvas.class);
        assertEquals("", App.settings.serviceUrl);

        // This device starts at 52.37, 4.89. Turning on sending the location also leads to the
        // device search, and afterwards mode must be 2.
        gps = Bluetooth.gps("52.37", "4.89");
        Midlet.command("Settings");
        Midlet.await(SettingsForm.class);
        Midlet.choose("Send my location to buddies", 1);
        Midlet.command("Ok");
        searchAndPick(Bluetooth.lastAddress);
        Midlet.await(MapCanvas.class);
        assertTrue(App.settings.serviceUrl, App.settings.serviceUrl.startsWith("btspp://"));
        assertEquals(2, App.settings.mode);
        // getPoint stays null until the device's first fix reaches the app.
        Midlet.until(() -> App.locationService.getPoint() != null);
        assertEquals(52.37, App.locationService.getPoint().lat, 0.0001);
        assertEquals(4.89, App.locationService.getPoint().lon, 0.0001);

        Midlet.command("Where am I?");
        Midlet.until(() -> Midlet.centredOn(52.37, 4.89));
        Midlet.command("Track me");
        Bluetooth.steer(gps, "52.52 13.40");
        Midlet.until(() -> Midlet.centredOn(52.52, 13.40));
        Midlet.command("Disable track me");
        // After tracking is disabled, the fix is dropped and then restored at the old position.
        // The 1.5-second wait gives the map time to move, and it must still show 52.52, 13.40.
        Bluetooth.steer(gps, "nofix");
        Midlet.until(() -> App.locationService.getPoint() == null);
        Bluetooth.steer(gps, "52.37 4.89");
        Bluetooth.steer(gps, "fix");
        Midlet.until(() -> App.locationService.getPoint() != null);
        Thread.sleep(1500);
        assertTrue(Midlet.centredOn(52.52, 13.40));
        Midlet.command("Back");

        Peer bob = new Peer("bob@example.com", "bob123");
        Midlet.awaitOnline("bob@example.com");
        Midlet.await(ContactListCanvas.class);
        Midlet.command("Show online contacts");
        Midlet.command("Invite");
        bob.pollFor("eRNG alice@example.com");
        bob.poll("ns\u007falice@example.com");
        ChatCanvas chat = Midlet.await(ChatCanvas.class);
        bob.pollFor("I am here: http://www.vendor.example/imhereloc.php?email=alice%40example%2ecom&lat=52.37&long=4.89");

        Midlet.command("IMHere (send my location to buddies)");
        Midlet.until(() -> Midlet.chatText(chat).contains(">>IMHere: \uffffLocation"));
        bob.pollFor("I am here:");

        // With mode 3 and lastKeepAlive set 61 seconds back, the next keep-alive sends a location
        // right away. The following 4 seconds must bring no second one.
        App.settings.mode = 3;  /* each 60 s in a chat: the last one went a minute ago */
        java.lang.reflect.Field last = FrcClient.class.getDeclaredField("lastKeepAlive");
        last.setAccessible(true);
        last.setInt(App.frcClient, App.elapsedMillis() - 61000);
        Midlet.until(() -> bob.poll().contains("I am here:"));
        Thread.sleep(4000);
        assertFalse(bob.poll().contains("I am here:"));

        // Killing the device process must show the lost-connection message and clear the point.
        gps.destroy();
        Midlet.awaitText("Connection with Bluetooth device lost");
        assertNull(App.locationService.getPoint());
    }
}
