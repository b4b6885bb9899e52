/*
 * Walks the contact list from a fresh start that opens on the map screen. It covers a wrong and
 * then a right password, deleting and re-adding a contact, an add that fails, inviting the only
 * online contact and that invitation being declined, and finally the server going away. For the
 * last part it stops the server and calls the private pollServer through reflection until the
 * lost-connection message appears.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Test;

/** The contact list against the stand-in bridge: a refused login, delete and add, online filter, a declined invitation, a lost server. */
public class ContactsTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    @Test
    public void contactListJobs() throws Exception
    {
        Midlet.start(true);
        Midlet.await(MapCanvas.class);
        Midlet.command("Back");
        LoginForm refused = Midlet.await(LoginForm.class);
        Midlet.type("email or Messenger ID", "alice@example.com");
        Midlet.type("password", "wrong");
        Midlet.command("Connect");
        Midlet.awaitText("Login error: Wrong e-mail address or password");
        Midlet.dismissMessages();
        // Waits until a new LoginForm replaces the refused one, so the next password goes into the
        // form now shown.
        while (Midlet.await(LoginForm.class) == refused)
        {
            Thread.sleep(100);
        }
        Midlet.type("password", "alice123");
        Midlet.command("Connect");
        assertTrue(Midlet.ink(Midlet.await(ContactListCanvas.class)) > 0);  /* the one group is shown */

        Midlet.command("Open group");
        Midlet.command("Delete contact");
        Midlet.answer(true);
        // The deleted contact is re-added below by the same address, and the app must show its
        // display name.
        Midlet.until(() -> App.contactList.findContact("carol@example.com") == null);

        Midlet.command("Add contact");
        Midlet.await(TextInputForm.class);
        Midlet.type("Input email address of new contact", "carol@example.com");
        Midlet.command("Ok");
        Midlet.awaitText("Adding new contact: Carol C.");
        Midlet.dismissMessages();
        Midlet.until(() -> App.contactList.findContact("carol@example.com") != null);
        Midlet.await(ContactListCanvas.class);
        Midlet.command("Add contact");
        Midlet.await(TextInputForm.class);
        // An address the bridge does not know must bring the failure message.
        Midlet.type("Input email address of new contact", "nobody@example.com");
        Midlet.command("Ok");
        Midlet.awaitText("Adding new contact failed");
        Midlet.dismissMessages();

        Peer bob = new Peer("bob@example.com", "bob123");
        Midlet.awaitOnline("bob@example.com");
        Midlet.await(ContactListCanvas.class);
        Midlet.command("Show online contacts");
        Midlet.command("Invite");  /* only Bob is listed */
        bob.pollFor("eRNG alice@example.com");
        // The peer declines with "is". The app still opens the chat screen, which is closed again
        // below.
        bob.poll("is\u007falice@example.com");
        Midlet.awaitText("Invitation failed");
        Midlet.dismissMessages();
        Midlet.await(ChatCanvas.class);
        Midlet.command("Close session");
        Midlet.await(ContactListCanvas.class);

        Midlet.stop();  /* the server goes away: six polls fail */
        Method poll = FrcClient.class.getDeclaredMethod("pollServer");
        poll.setAccessible(true);
        // Seven direct calls take the failure count past the six failed polls without waiting for
        // the client's own polling.
        for (int i = 0; i < 7; i++)
        {
            poll.invoke(App.frcClient);
        }
        Midlet.awaitText("Error: Connection with server lost. Try again later.");
    }
}
