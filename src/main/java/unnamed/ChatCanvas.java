/*
 * Runs the chat screen: it shows the conversation through a full-screen ChatLog and drives the
 * chat session from a polling loop. run() wakes every 200 ms, takes one pending command from the
 * controller and the last key recorded by keyPressed/keyRepeated, and opens modal sub-screens for
 * typing, favourites, location, maps or sketches. It also calls the client's housekeeping methods
 * each pass. Text reaches the log through appendText, which only flags a repaint; flushPaint does
 * the repaint from the loop. run() returns false when the application should stop and true when
 * the user only leaves the chat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ChatCanvas extends Canvas
{
    /**
     * Supplies commands to run(), which takes at most one pending command per pass.
     */
    private final AppStarter         myController;
    private final Command            cmdSend;
    private final Command            cmdFavourite;
    private final Command            cmdSnapSketch;
    private final Command            cmdBack;
    private final Command            cmdImHere;
    private final Command            cmdMaps;
    private final Command            cmdCloseSession;
    private final Command            cmdExit;
    private final ChatLog            chatLog;
    private InputForm       inputForm;
    /**
     * 9999 means no key is waiting; key callbacks set the field and pollKey reads and clears it
     * under the same lock.
     */
    private volatile int    pendingKey      = 9999;
    /**
     * Starts true so that the first flushPaint repaints; it is read and written only while holding
     * the chatLog monitor.
     */
    private boolean repaintPending  = true;

    public ChatCanvas (AppStarter cmdDispatcher) throws Exception
    {
        myController = cmdDispatcher;
        cmdSend  = new Command (LocaleStrings.sendMessage [App.langIndex], Command.OK,   1);
        cmdFavourite   = new Command (LocaleStrings.sendFavouriteMessage [App.langIndex], Command.SCREEN, 2);
        cmdSnapSketch     = new Command (LocaleStrings.snapSketch  [App.langIndex], Command.SCREEN, 3);
        cmdBack = new Command (LocaleStrings.back [App.langIndex], Command.SCREEN, 4);
        cmdImHere   = new Command (LocaleStrings.imHereOption [App.langIndex], Command.SCREEN, 5);
        cmdMaps = new Command (LocaleStrings.mapsMenuItem [App.langIndex], Command.SCREEN, 6);
        cmdCloseSession = new Command (LocaleStrings.closeSession [App.langIndex], Command.SCREEN, 7);
        cmdExit    = new Command (LocaleStrings.exit [App.langIndex], Command.EXIT,   8);
        chatLog       = new ChatLog (0, 0, App.screenWidth, App.screenHeight, "");

        // Registers this canvas with the client so that client code can reach the chat screen.
        App.frcClient.chatCanvas = this;
        this.setCommandListener (cmdDispatcher);
        addCommand (cmdSend);        
        addCommand (cmdCloseSession);
        addCommand (cmdBack);
        addCommand (cmdFavourite);
        addCommand (cmdSnapSketch);
        addCommand (cmdImHere);
        addCommand (cmdMaps);
        addCommand (cmdExit);
        appendText (LocaleStrings.seeMenuForSending[App.langIndex]);
        inputForm = new InputForm (cmdDispatcher, 0);
        this.setCommandListener (cmdDispatcher);
    }

    /**
     * Clears the history and puts the menu hint back; an exception from appendText is swallowed,
     * so reset never throws.
     */
    public final void reset()
    {
        chatLog.reset();

        try
        {
            appendText (LocaleStrings.seeMenuForSending [App.langIndex]);
        }
        catch (Exception x) {}
    }

    /**
     * Turns auto-scroll back on and jumps to the newest lines; it does not repaint by itself.
     */
    public final void refresh()
    {
        chatLog.scrollToEnd();
    }

    /**
     * Keeps only the latest key, so a press that arrives before the loop polls replaces the
     * earlier one.
     */
    public final synchronized void keyPressed (int c)
    {
        pendingKey = c;
    }

    public final synchronized void keyRepeated (int c)
    {
        pendingKey = c;
    }

    /**
     * Any exception from getGameAction yields 0, which none of the key tests in run() match.
     */
    private int getAction (int key)
    {
        int act = 0;
        try
        {
            act = getGameAction (key);
        }
        catch (Exception ex) {}
        return act;
    }

    /**
     * Reads and clears the pending key in one locked step, converting the key code to a game
     * action; returns 9999 when no key is waiting.
     */
    private synchronized int pollKey()
    {
        if (pendingKey == 9999)
            return 9999;
        int act = getAction (pendingKey);
        pendingKey = 9999;
        return act;
    }

    public final boolean run() throws Exception
    {
        repaint();

        while (true)
        {
            // Each command is compared by identity, so a command this screen does not know about
            // falls through every branch.
            Command cmd = myController.takePendingCommand();
            int keyPress;
            keyPress = pollKey();

            // Confirm quit request
            if (App.requireConfirm (cmd == cmdExit)) return false;

            // A run state of 0 ends the loop with false, as a confirmed exit does.
            if (App.runState.value == 0) return false;

            // Exit
            if (cmd == cmdCloseSession)
            {
                App.frcClient.closeSession();
                return true;
            }

            // A missing session id is treated as a finished chat and returns to the caller.
            if (App.frcClient.sessionId == null) return true;

            // Back
            if (cmd == cmdBack)
                return true;

            // Send message
            if (cmd == cmdSend || keyPress == Canvas.FIRE)
            {
                App.show (inputForm);
                inputForm.clearText();
                // The input form runs modally: mode 0 stops the application, mode 2 sends the
                // typed text, and any other value just comes back to the chat.
                int mode = inputForm.runLoop();
                App.show (this);

                if (mode == 0)
                    return false;
                else if (mode == 2)
                    sendText (inputForm.getText());
            }

            // Send URL
            if (cmd == cmdFavourite)
            {
                FavouritesCanvas urlChoice
                    = new FavouritesCanvas (App.commandSource, App.account);
                // Mode 0 stops the application; mode 1 sends the chosen favourite message.
                int mode = urlChoice.runSelection();
                App.show (this);

                if (mode == 0)
                    return false;
                else if (mode == 1)
                    sendText (urlChoice.getSelectedMessage());
            }

            // IMHere
            if (cmd == cmdImHere)
            {
                int ok = App.ensureLocation (this);

                if (ok == 0)
                {
                    return false;
                }
                else if (ok == 2)
                {
                    appendText (">>IMHere: \uFFFF" + 
                             LocaleStrings.locationSentToBuddies [App.langIndex] + 
                             " " + 
                             ((char) 0xFFFE));
                }
                App.show (this);
            }

            if (cmd == cmdMaps)
            {
                MapCanvas mapCanvas
                    = new MapCanvas (App.commandSource);
                boolean ok = mapCanvas.awaitChoice();
                if (!ok) return false;
                App.show (this);
            }

            if (cmd == cmdSnapSketch)
            {
                // Tells the other side that a drawing is in progress before the sketch editor
                // opens.
                App.frcClient.sendMessage (LocaleStrings.drawingInProgress [App.langIndex]);

                SketchCanvas sketchCanvas =
                        new SketchCanvas (App.commandSource, true);
                boolean ok = sketchCanvas.runLoop();
                App.show (this);
                if (!ok) return false;

                DrawingBoard picked = sketchCanvas.result;
                // A null result means nothing was chosen, so nothing is sent; a non-null error
                // string from sendPhoto is shown as an alert.
                if (picked != null)
                {
                    WaitForm wait =
                            new WaitForm (LocaleStrings.sendingPhoto [App.langIndex], 0, null);
                    String err = App.frcClient.sendPhoto (picked);
                    wait.close();
                    if (err != null)
                        App.alert (LocaleStrings.cannotSendPhotoPrefix [App.langIndex] + err);
                    wait.close();
                }
            }

            // Scroll up
            if (keyPress == Canvas.UP)
            {
                // scrollUp turns auto-scroll off; the DOWN key below turns it on again through
                // scrollToEnd.
                chatLog.scrollUp();
                repaint();
            }

            // Scroll down to the end
            if (keyPress == Canvas.DOWN)
            {
                chatLog.scrollToEnd();
                repaint();
            }

            // Client housekeeping runs once per pass, that is about every 200 ms plus the time the
            // pass itself takes.
            App.frcClient.updateState();
            App.frcClient.checkTimeouts();
            App.frcClient.processInvite();

            // A false result from the photo queue ends the chat loop with false.
            if (!App.frcClient.processPhotoQueue()) return false;

            flushPaint();

            Thread.sleep (200);
        }
    }

    /**
     * Uses the same monitor as ChatLog's synchronized methods, so a flag set by appendText on
     * another thread is either seen here or kept for the next pass.
     */
    final void flushPaint()
    {
        synchronized (chatLog)
        {
            if (repaintPending) repaint();
            repaintPending = false;
        }
    }

    /**
     * Echoes the message locally with the text highlighted, for example ">>" + the iSay string + "
     * " + highlight + "hi" + " " + normal, and then sends it. Because the echo comes first, the
     * line stays in the log even if sendMessage throws.
     */
    private void sendText (String texto) throws Exception
    {
        appendText (">>" +
                 LocaleStrings.iSay [App.langIndex] +
                 " " +
                 ((char) 0xFFFF) +
                 texto +
                 " " +
                 ((char) 0xFFFE));
        App.frcClient.sendMessage (texto);
    }

    public final void appendText (String newText) throws Exception
    {
        // ChatLog.setText lays the text out as new lines after the existing ones, and the oldest
        // lines drop off past 35.
        chatLog.setText (newText);
        synchronized (chatLog)
        {
            repaintPending = true;
        }
    }

    public final void paint (Graphics g)
    {
        chatLog.paint (g);
    }
}
