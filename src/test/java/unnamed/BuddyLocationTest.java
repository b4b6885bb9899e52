/*
 * Drives the app through the built-in location API. It sends its own position into a chat,
 * receives the peer's position first with a question and then silently, looks that position up on
 * the map, and puts a location link into an e-mail. No position exists until the imhere.location
 * property is set, so the first attempt must show the not-ready message. The last check reads the
 * mail files written to target/outbox.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The built-in location (JSR-179 stand-in) and buddies' locations: I am here, notify or not, where is buddy, the e-mail link. */
public class BuddyLocationTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    @Test
    public void locationJobs() throws Exception
    {
        // Set first, before login starts the app.
        System.setProperty("microedition.location.version", "1.0");
        Midlet.login("alice@example.com", "alice123");
        Peer bob = new Peer("bob@example.com", "bob123");
        Midlet.awaitOnline("bob@example.com");
        Midlet.command("Show online contacts");
        Midlet.command("Invite");
        bob.pollFor("eRNG alice@example.com");
        bob.poll("ns\u007falice@example.com");
        Midlet.await(ChatCanvas.class);

        // With no location device chosen yet, the IMHere command opens Settings instead of
        // sending.
        Midlet.command("IMHere (send my location to buddies)");
        Midlet.await(SettingsForm.class);
        Midlet.choose("Select location device", 1);
        Midlet.command("Ok");
        Midlet.awaitText("Location device not ready yet");
        Midlet.dismissMessages();
        // The property is set only after the not-ready message, which checks that the app picks up
        // a position that appears later.
        System.setProperty("imhere.location", "48.8584,2.2945");
        Midlet.until(() -> App.locationService.getPoint() != null);
        Midlet.await(ChatCanvas.class);
        Midlet.command("IMHere (send my location to buddies)");
        bob.pollFor("email=alice%40example%2ecom&lat=48.8584&long=2.2945");

        // The peer sends its own link. Under the default notify setting the app asks first, and
        // Yes opens the map centred on 51.5, -0.12.
        bob.poll("msgu\u007fI am here: http://www.vendor.example/imhereloc.php?email=bob@example.com&lat=51.5&long=-0.12");
        Midlet.awaitText("bob@example.com has sent his/her location");
        Midlet.command("Yes");
        Midlet.await(MapCanvas.class);
        Midlet.until(() -> Midlet.centredOn(51.5, -0.12));
        Midlet.command("Back");
        Midlet.await(ChatCanvas.class);

        Midlet.command("Maps!");
        Midlet.await(MapCanvas.class);
        Midlet.command("Settings");
        Midlet.await(SettingsForm.class);
        // With receiving turned on, the next link updates the stored contact without asking; the
        // check polls the stored latitude for 51.6.
        Midlet.choose("Receive location from buddies", 1);
        Midlet.command("Ok");
        Midlet.await(MapCanvas.class);
        Midlet.command("Back");
        Midlet.await(ChatCanvas.class);
        bob.poll("msgu\u007fI am here: http://www.vendor.example/imhereloc.php?email=bob@example.com&lat=51.6&long=-0.2");
        Midlet.until(() -> ((Place) App.settings.contacts.get("bob@example.com")).lat == 51.6);

        Midlet.command("Back");
        Midlet.await(ContactListCanvas.class);
        // The map must centre on the last stored place, 51.6, -0.2, and not on the first one.
        Midlet.command("Where is buddy?");
        Midlet.await(MapCanvas.class);
        Midlet.until(() -> Midlet.centredOn(51.6, -0.2));
        Midlet.command("Back");
        Midlet.await(ContactListCanvas.class);

        Midlet.command("Email");
        Midlet.await(EmailForm.class);
        // In the e-mail body the location is written as an HTML anchor rather than as the bare
        // link used in chat.
        Midlet.command("IMHere (send my location to buddies)");
        Midlet.until(() -> Midlet.item(TextField.class, "Body").getString().contains(
                "I am here: <a href='http://www.locator.example/imhereloc.php?email=alice%40example%2ecom&lat=48.8584&long=2.2945'>"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.DOWN));  /* as the window's Down key */
        Midlet.command("Send!");
        Midlet.await(ContactListCanvas.class);
        // Any file in target/outbox that holds the anchor counts; the check repeats until one
        // appears.
        Midlet.until(() -> {
            for (File mail : new File("target/outbox").listFiles())
            {
                if (new String(Files.readAllBytes(mail.toPath()), "UTF-8").contains("I am here: <a href='http://www.locator.example/"))
                    return true;
            }
            return false;
        });
    }
}
