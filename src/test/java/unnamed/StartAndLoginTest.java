/*
 * Drives the whole app headless, in one ordered test, through Midlet's helper calls: the
 * first-start map, a language switch and back, then a login made after the stub servers are
 * stopped, so it must fail back to the form. Once the login has failed, it checks that the account
 * round-trips through save and load, and that the recent-address list's byte-limited write keeps
 * the stream aligned. It ends by exiting with confirmation and waiting for runState to reach 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** The app starts headless, shows the first-start map, then the login form; a login that no server answers fails back to the form. */
public class StartAndLoginTest
{
    /**
     * Runs even if the test fails partway, so the headless app does not outlive the class.
     */
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    @Test
    public void firstStartShowsMapThenLoginErrorThenExitKeepsAccount() throws Exception
    {
        Midlet.start(true);
        Midlet.await(MapCanvas.class);
        Thread.sleep(2000);  /* the first tiles arrive */
        Midlet.command("Back");
        LoginForm english = Midlet.await(LoginForm.class);
        Midlet.choose("Language", 4);
        // The language choice brings up a new LoginForm, so comparing by identity tells when the
        // replacement is showing.
        while (Midlet.await(LoginForm.class) == english)
        {
            Thread.sleep(100);
        }
        Midlet.choose("Taal", 0);  /* the form came back in Dutch */
        Thread.sleep(1000);
        Midlet.command("Maps!");
        Midlet.await(MapCanvas.class);
        Midlet.command("Back");
        // Kept so that the form shown after the failed login can be told apart by identity.
        LoginForm failed = Midlet.await(LoginForm.class);

        Midlet.type("email or Messenger ID", "alice@example.com");
        Midlet.type("password", "alice123");
        Midlet.choose("network", 1);
        Midlet.stop();  /* from now on no server answers */
        Midlet.command("Connect");
        Midlet.awaitText("Login error: ");
        Thread.sleep(500);
        Midlet.dismissMessages();
        while (Midlet.await(LoginForm.class) == failed)
        {
            Thread.sleep(100);
        }
        // The typed address must still be in the form that replaces the failed one.
        assertEquals("alice@example.com", Midlet.item(TextField.class, "email or Messenger ID").getString());

        // Changes the live account, saves it, and loads into a fresh Account to check that each
        // field survives.
        App.account.favourites.addElement("See you at 8");
        App.account.recentTo.add("bob@example.com");
        App.account.save();
        Account stored = new Account();
        stored.load();
        assertFalse(stored.needsSetup);
        assertEquals("alice@example.com", stored.email);
        assertEquals("alice123", stored.password);
        assertEquals(1, stored.network);
        assertEquals("See you at 8", stored.favourites.elementAt(0));
        // Index 1, because an earlier entry sits at 0; the writeTo comment below shows it is an
        // empty string.
        assertEquals("bob@example.com", stored.recentTo.get(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        stored.recentTo.writeTo(out, bytes, 60);  /* room for "" but not for bob's address */
        out.writeUTF("next");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // One entry comes back, and "next" still reads after it, so the cut-short list did not
        // misalign the stream.
        assertEquals(1, stored.recentTo.readFrom(in));
        assertEquals("next", in.readUTF());

        Midlet.command("Exit");
        Midlet.answer(true);
        // Polls at most 100 times at 100 ms, about ten seconds, for the app to reach run state 0.
        for (int i = 0; i < 100 && App.runState.value != 0; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(0, App.runState.value);
    }
}
