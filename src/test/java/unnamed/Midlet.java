package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import stubs.BridgeServer;

/** Test helper: runs the MIDlet headless in MicroEmulator and works its screens as a user would. */
final class Midlet
{
    /**
     * Shared with Peer, which reads its port to reach the same server.
     */
    static BridgeServer server;

    /** Starts the stand-in server (when asked) as the JVM's HTTP proxy, then the MIDlet. */
    static void start(boolean withServer) throws Exception
    {
        int port = 1;  /* nothing listens there: every request is refused at once */
        if (withServer)
        {
            // The port is read back from the server rather than fixed, and the proxy settings
            // below use it.
            server = new BridgeServer(0, new File("stubs/data"), new File("target/outbox"));
            port = server.port();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] { "--appclassloader", "system", "com.funrungames.eMSNLite.Main.MSN" });
    }

    /** Starts the app with the server, passes the first-start map and logs in; answers the contact list. */
    static ContactListCanvas login(String email, String password) throws Exception
    {
        start(true);
        await(MapCanvas.class);
        command("Back");
        await(LoginForm.class);
        type("email or Messenger ID", email);
        type("password", password);
        command("Connect");
        return await(ContactListCanvas.class);
    }

    /** The lines the chat screen shows. */
    static String chatText(ChatCanvas chat) throws Exception
    {
        // chatLog and ChatLog.lines are private; the tests search the text that toString gives for
        // the lines.
        Field log = ChatCanvas.class.getDeclaredField("chatLog");
        log.setAccessible(true);
        Field lines = ChatLog.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return lines.get(log.get(chat)).toString();
    }

    /** How many pixels that are not white the canvas paints. */
    static int ink(Canvas canvas) throws Exception
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(App.screenWidth, App.screenHeight);
        canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas, image.getGraphics());
        int[] rgb = new int[App.screenWidth * App.screenHeight];
        image.getRGB(rgb, 0, App.screenWidth, 0, 0, App.screenWidth, App.screenHeight);
        int ink = 0;
        for (int pixel : rgb)
        {
            // Alpha is masked off, so every colour other than pure white 0xFFFFFF counts, whatever
            // its transparency.
            ink += ((pixel & 0xFFFFFF) == 0xFFFFFF) ? 0 : 1;
        }
        return ink;
    }

    /** Waits until the contact shows online and the contact list has been rebuilt for it. */
    static void awaitOnline(String email) throws Exception
    {
        // Icon 0 is the online status; the half second lets the list rebuild for it.
        until(() -> App.contactList.findContact(email).statusIcon == 0);
        Thread.sleep(500);
    }

    /** Whether the map's centre lies in the tile of (lat, lon). */
    static boolean centredOn(double lat, double lon) throws Exception
    {
        // Compares tiles only, so any point in the same tile at the current zoom counts as
        // centred.
        TileCoordinate at = new TileCoordinate(lat, lon, App.settings.zoomLevel);
        return App.settings.viewport.tileX == at.tileX && App.settings.viewport.tileY == at.tileY;
    }

    /** The tiles the map cache holds. */
    static java.util.Hashtable tiles() throws Exception
    {
        return (java.util.Hashtable) field(App.settings, "tiles");
    }

    /** A private field of the app's object, as the screen shows it. */
    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField sees only the object's own class, so the field must be declared there,
        // not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void stop()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    static Displayable current()
    {
        // Null until the MIDlet has set up its display.
        return App.display == null ? null : App.display.getCurrent();
    }

    /** Waits up to 20 s for a screen of that type (other than the one given) to be shown. */
    static <T> T await(Class<T> type) throws Exception
    {
        // 200 rounds of 100 ms give about 20 s.
        for (int i = 0; i < 200; i++)
        {
            Displayable d = current();
            if (type.isInstance(d))
            {
                // A screen only counts if it is still current 150 ms later, so one shown just
                // briefly is passed over.
                Thread.sleep(150);
                if (d == current())
                {
                    return type.cast(d);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown; current is " + current());
    }

    /** Waits up to 25 s for the condition. */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception
    {
        // 250 rounds of 100 ms give about 25 s; the condition is checked before the first sleep.
        for (int i = 0; i < 250; i++, Thread.sleep(100))
        {
            if (condition.call())
            {
                return;
            }
        }
        throw new AssertionError("condition never met");
    }

    /** Waits for a form showing a text that contains the given one. */
    static Form awaitText(String text) throws Exception
    {
        // 200 rounds of 100 ms, about 20 s; only item labels and StringItem texts are searched.
        for (int i = 0; i < 200; i++)
        {
            if (current() instanceof Form && text(((Form) current())).contains(text))
            {
                return (Form) current();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no form says " + text + "; current is " + current());
    }

    static String text(Form form)
    {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            // Every item adds its label (a missing one reads as "null"); only StringItems add
            // their text too.
            all.append(item.getLabel()).append(' ');
            if (item instanceof StringItem)
            {
                all.append(((StringItem) item).getText()).append('\n');
            }
        }
        return all.toString();
    }

    /** Selects the command with that label on the current screen, as its soft key would. */
    static void command(String label) throws Exception
    {
        Displayable d = current();
        // getCommands and getCommandListener are private MicroEmulator methods, so they are
        // reached through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        // Retries for about 3 s (30 × 100 ms) while the screen may still be adding its commands.
        for (int i = 0; i < 30; i++, Thread.sleep(100))
        {
            for (Object c : (Vector<?>) commands.invoke(d))
            {
                if (((Command) c).getLabel().equals(label))
                {
                    ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    return;
                }
                // Collects every label seen, once per retry, for the error message.
                labels.append(((Command) c).getLabel()).append(", ");
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + labels);
    }

    /** Follows the hyperlink item that shows this text. */
    static void link(String text) throws Exception
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText()))
            {
                // Item keeps its default command and listener in private fields, reached through
                // reflection.
                Field command = Item.class.getDeclaredField("defaultCommand");
                command.setAccessible(true);
                Field listener = Item.class.getDeclaredField("commandListener");
                listener.setAccessible(true);
                ((ItemCommandListener) listener.get(form.get(i))).commandAction((Command) command.get(form.get(i)), form.get(i));
                return;
            }
        }
        throw new AssertionError("no link " + text);
    }

    /**
     * Returns the first item of that type with exactly this label; the current screen must be a
     * Form.
     */
    static <T extends Item> T item(Class<T> type, String label)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (type.isInstance(form.get(i)) && label.equals(form.get(i).getLabel()))
            {
                return type.cast(form.get(i));
            }
        }
        throw new AssertionError("no " + label + " on " + form);
    }

    static void type(String label, String text)
    {
        item(TextField.class, label).setString(text);
    }

    static void choose(String label, int index)
    {
        item(ChoiceGroup.class, label).setSelectedIndex(index, true);
    }

    /** Presses a key on the current canvas: a game action (Canvas.UP...) or a key code (Canvas.KEY_NUM1...). */
    static void key(int keyOrAction) throws Exception
    {
        Canvas canvas = (Canvas) current();
        // Key codes start at KEY_NUM0 (48), while game actions such as UP (1) or FIRE (8) are
        // small and must first be mapped to this device's key code.
        int code = keyOrAction >= Canvas.KEY_NUM0 ? keyOrAction : canvas.getKeyCode(keyOrAction);
        // getMethod finds public methods only, so the canvas must declare keyPressed public;
        // keyReleased may be absent.
        Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        pressed.invoke(canvas, code);
        Thread.sleep(400);
        try
        {
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        }
        catch (NoSuchMethodException e) { }
    }

    /** Presses Ok on the messages shown (the map's network errors among them) until none has been up for a second. */
    static void dismissMessages() throws Exception
    {
        // Each round waits 300 ms; four rounds without a message (1.2 s) end it, and 100 rounds
        // (30 s) bound it.
        for (int i = 0, quiet = 0; i < 100 && quiet < 4; i++)
        {
            Thread.sleep(300);
            quiet++;
            if (current() instanceof MessageForm)
            {
                // The Ok label in the app's current language.
                command(LocaleStrings.ok[App.langIndex]);
                quiet = 0;
            }
        }
    }

    /** Answers the "are you sure" question on screen. */
    static void answer(boolean yes) throws Exception
    {
        // The question screen must appear within about 20 s.
        await(QuestionForm.class);
        command(yes ? LocaleStrings.yes[App.langIndex] : LocaleStrings.no[App.langIndex]);
    }
}
