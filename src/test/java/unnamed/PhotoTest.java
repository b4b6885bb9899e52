/*
 * Logs the app in, brings a second user online through Peer, and checks photo exchange over the
 * local BridgeServer. First a sketch is mailed, and target/outbox must then hold one .txt mail and
 * a .png of the same name. Then, in a chat, the app sends a sketch that is fetched back scaled,
 * and the peer posts its own drawing, which the app accepts. Finally a second login by the same
 * user makes the next upload fail. All steps share one logged-in session and must run in this
 * order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** Drawings sent as photos in a chat (both ways, and a refused upload) and by e-mail into the stand-in's outbox. */
public class PhotoTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    /** Draws one rectangle on the Snap&Sketch screen. */
    private static void drawRectangle() throws Exception
    {
        // KEY_NUM3 switches to the rectangle tool; the FIRE presses walk it through the handle
        // stages that SketchTest counts as 1, 2 and 3.
        Midlet.await(SketchCanvas.class);
        Midlet.key(Canvas.KEY_NUM3);
        Midlet.key(Canvas.FIRE);
        Midlet.key(Canvas.RIGHT);
        Midlet.key(Canvas.DOWN);
        Midlet.key(Canvas.FIRE);
        Midlet.key(Canvas.FIRE);
    }

    @Test
    public void photosAndMail() throws Exception
    {
        // Old mail is removed first so the outbox holds exactly one .txt after the send below.
        File outbox = new File("target/outbox");
        for (File old : outbox.isDirectory() ? outbox.listFiles() : new File[0])
        {
            old.delete();
        }
        Midlet.login("alice@example.com", "alice123");
        Peer bob = new Peer("bob@example.com", "bob123");
        Midlet.awaitOnline("bob@example.com");
        Midlet.command("Show online contacts");

        Midlet.command("Email");
        Midlet.await(EmailForm.class);
        Midlet.type("Subject", "Hello");
        Midlet.type("Body", "See the drawing");
        Midlet.command("Add Snap&Sketch");
        drawRectangle();
        Midlet.command("Ok");
        // Answering no skips storing the picture and returns to the mail form.
        Midlet.answer(false);  /* not stored */
        Midlet.await(EmailForm.class);
        Midlet.command("Send!");
        Midlet.await(ContactListCanvas.class);
        File[] mails = outbox.listFiles((dir, name) -> name.endsWith(".txt"));
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        assertTrue(mail, mail.contains("To: bob@example.com\nSubject: Hello\n"));
        assertTrue(mail, mail.contains("See the drawing"));
        assertTrue(new File(outbox, mails[0].getName().replace(".txt", ".png")).isFile());
        Midlet.command("Email");
        Midlet.await(EmailForm.class);
        // The recipient is cleared so the value checked below can only come from the recent list.
        Midlet.type("Email to", "");
        Midlet.link("Select recent to");
        Midlet.await(ItemMenuScreen.class);
        Midlet.key(Canvas.DOWN);
        Midlet.command("Select");
        Midlet.await(EmailForm.class);
        assertEquals("bob@example.com", Midlet.item(TextField.class, "Email to").getString());
        Midlet.command("Cancel");
        Midlet.await(ContactListCanvas.class);

        Midlet.command("Invite");
        // Waits until the Invite reaches the peer's polls; the peer then answers with an ns
        // command naming the app's user, and that opens the chat.
        bob.pollFor("eRNG alice@example.com");
        bob.poll("ns\u007falice@example.com");
        Midlet.await(ChatCanvas.class);
        Midlet.command("Snap&Sketch");
        drawRectangle();
        Midlet.command("Send!");
        Midlet.answer(false);
        String sent = bob.pollFor("&frc=frc1");
        // The id lies between the 19-character marker imherephoto.php?id= and &frc=frc1, so
        // indexOf + 19 is its first character.
        String id = sent.substring(sent.indexOf("imherephoto.php?id=") + 19, sent.indexOf("&frc=frc1"));
        // Asked for width 40 and height 400, the returned image must be exactly 40 wide.
        assertEquals(40, ImageIO.read(new URL("http://127.0.0.1:" + Midlet.server.port()
                + "/frc_bridge/frc_bridge?cmd=getphoto&id=" + id + "&width=40&height=400").openConnection(Proxy.NO_PROXY).getInputStream()).getWidth());

        ByteArrayOutputStream drawing = new ByteArrayOutputStream();
        new DrawingBoard(60, 50).writeTo(new DataOutputStream(drawing));
        // The answer is split on spaces: word 1 is the photo id and word 2 the frc value, both put
        // into the link below.
        String posted = bob.post("postphoto2", drawing.toByteArray());
        bob.poll("msgu\u007fI have sent you a photo. You can view it at http://www.vendor.example/imherephoto.php?id="
                + posted.split(" ")[1] + "&frc=" + posted.split(" ")[2]);
        Midlet.awaitText("bob@example.com has sent you a photo, pick it up?");
        Midlet.command("Yes");
        Midlet.await(ImageCheckForm.class);
        Midlet.command("Ok");
        Midlet.await(ChatCanvas.class);

        new Peer("alice@example.com", "alice123");  /* alice logs in elsewhere: this session's uploads are refused */
        Midlet.command("Snap&Sketch");
        drawRectangle();
        Midlet.command("Send!");
        Midlet.answer(false);
        Midlet.awaitText("Not able to send photo: session");
    }
}
