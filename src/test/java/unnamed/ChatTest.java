/*
 * Runs one conversation between the app and a peer session on the same bridge. It covers the
 * peer's status icon changing from 2 to 0 when the peer logs in, an invitation that is accepted,
 * messages with emoticons in both directions, recent and favourite messages, the favourites list's
 * scrolling while entries are deleted, and the end of the session. Each step waits on a screen, a
 * chat line or a bridge line before the next one starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** Alice (the app) and Bob (a second client of the stand-in bridge): presence, invitation, chat both ways, leaving. */
public class ChatTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    private static void awaitStatus(ContactItem contact, int icon) throws Exception
    {
        Midlet.until(() -> contact.statusIcon == icon);
        Thread.sleep(500);  /* the list is rebuilt */
    }

    private static void awaitChat(ChatCanvas chat, String text) throws Exception
    {
        Midlet.until(() -> Midlet.chatText(chat).contains(text));
    }

    @Test
    public void inviteChatAndLeave() throws Exception
    {
        Midlet.login("alice@example.com", "alice123");
        ContactItem bobItem = App.contactList.findContact("bob@example.com");
        // Before the peer logs in, the contact shows icon 2; after the login it must change to 0.
        assertEquals(2, bobItem.statusIcon);
        Peer bob = new Peer("bob@example.com", "bob123");
        awaitStatus(bobItem, 0);

        Midlet.command("Open group");
        Midlet.key(Canvas.UP);
        Midlet.command("Invite");
        bob.pollFor("eRNG alice@example.com Alice");
        bob.poll("ns\u007falice@example.com");
        ChatCanvas chat = Midlet.await(ChatCanvas.class);
        awaitChat(chat, "Bob joins");

        Midlet.command("Send message");
        Midlet.await(InputForm.class);
        Midlet.type("Message...", "hi :)");
        Midlet.command("Send!");
        Midlet.await(ChatCanvas.class);
        // The chat view shows the smiley as a special character. The bridge line carries the text
        // length, 5 for "hi :)", followed by the text and a trailing space.
        awaitChat(chat, ">>I say: \uffffhi \ufffd");
        bob.pollFor("eMSG alice@example.com 5 :hi :) ");

        bob.poll("msgu\u007fhello ;)");
        // Long sender addresses are shortened in the chat view, and ";)" is shown as another
        // emoticon character.
        awaitChat(chat, ">>bob@example....: \uffffhello \ufffa");

        Midlet.command("Send message");
        Midlet.await(InputForm.class);
        Midlet.command("Emoticons");
        Midlet.await(GridPicker.class);
        // FIRE picks the grid's selected emoticon, which must be ":)".
        Midlet.key(Canvas.FIRE);
        Midlet.await(InputForm.class);
        assertEquals(":)", Midlet.item(TextField.class, "Message...").getString());
        Midlet.command("Add to favourites");
        Thread.sleep(1500);  /* "Message has been added" closes by itself */
        Midlet.link("Select recent subject");
        Midlet.await(ItemMenuScreen.class);
        // Two steps down select the earlier "hi :)" in the recent-subjects menu.
        Midlet.key(Canvas.DOWN);
        Midlet.key(Canvas.DOWN);
        Midlet.command("Select");
        Midlet.await(InputForm.class);
        assertEquals("hi :)", Midlet.item(TextField.class, "Message...").getString());
        Midlet.command("Cancel");
        Midlet.await(ChatCanvas.class);

        // Adding rows + 1 entries to the ":)" favourite added above gives rows + 2 entries, one
        // row more than the view can hold even after one deletion. For example, 16 rows give 18
        // entries, then 17 after the first Delete and 16 after the second.
        int rows = App.screenHeight / new ListItem("").crossLength;  /* the list's rows that fit */
        for (int i = 0; i <= rows; i++)
        {
            App.account.favourites.addElement("favourite " + i);
        }
        Midlet.command("Send favourite message");
        ScrollList favourites = (ScrollList) Midlet.field(Midlet.await(FavouritesCanvas.class), "itemList");
        Method fits = ScrollList.class.getDeclaredMethod("fitsInView");
        fits.setAccessible(true);
        // rows + 1 steps down move the selection to the last entry, below the first screenful.
        for (int i = 0; i <= rows; i++)
        {
            Midlet.key(Canvas.DOWN);
        }
        Midlet.command("Delete ");  /* the list still overflows: the selection stays in view */
        Midlet.until(() -> favourites.getItemCount() == rows + 1 && (Boolean) fits.invoke(favourites));
        Midlet.command("Delete ");  /* now it fits: shown from its first entry */
        Midlet.until(() -> favourites.getItemCount() == rows && (Integer) Midlet.field(favourites, "firstVisible") == 0);
        // Moves back to the first entry, the ":)" favourite. Back then sends it, and the bridge
        // line must show length 2.
        while (favourites.selectedIndex > 0)
        {
            Midlet.key(Canvas.UP);
        }
        Midlet.command("Back");
        Midlet.await(ChatCanvas.class);
        bob.pollFor("eMSG alice@example.com 2 ::)");
        Midlet.key(Canvas.UP);

        Midlet.command("Back");
        Midlet.await(ContactListCanvas.class);
        Midlet.command("Back to chat");
        Midlet.await(ChatCanvas.class);
        bob.poll("msgu\u007fagain");
        awaitChat(chat, "\uffffagain");

        // The peer leaves and then rejoins. Closing the session must send BYE, and exiting after
        // confirming must send FLN.
        bob.poll("cs");
        awaitChat(chat, "Bob has left.");
        bob.poll("ns\u007falice@example.com");
        Thread.sleep(4000);  /* Bob is back in the session */
        Midlet.command("Close session");
        bob.pollFor("2 BYE alice@example.com ");
        Midlet.await(ContactListCanvas.class);
        Midlet.command("Exit");
        Midlet.answer(true);
        bob.pollFor("2 FLN alice@example.com ");
    }
}
