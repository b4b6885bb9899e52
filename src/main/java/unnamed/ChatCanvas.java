package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ChatCanvas extends Canvas
{
    private final AppStarter         myController;
    private final Command            cmdRefresh;
    private final Command            cmdSearch;
    private final Command            cmdSettings;
    private final Command            cmdBack;
    private final Command            cmdInfo;
    private final Command            cmdRetry;
    private final Command            cmdExit;
    private final Command            cmdQuit;
    private final ChatLog            chatLog;
    private InputForm       screenState;
    private volatile int    pendingKey      = 9999;
    private boolean repaintPending  = true;

    public ChatCanvas (AppStarter cmdDispatcher) throws Exception
    {
        myController = cmdDispatcher;
        cmdRefresh  = new Command (LocaleStrings.refreshCmd [App.langIndex], Command.OK,   1);
        cmdSearch   = new Command (LocaleStrings.searchCmd [App.langIndex], Command.SCREEN, 2);
        cmdSettings     = new Command (LocaleStrings.settingsCmd  [App.langIndex], Command.SCREEN, 3);
        cmdBack = new Command (LocaleStrings.backCmd [App.langIndex], Command.SCREEN, 4);
        cmdInfo   = new Command (LocaleStrings.infoCmd [App.langIndex], Command.SCREEN, 5);
        cmdRetry = new Command (LocaleStrings.retryCmd [App.langIndex], Command.SCREEN, 6);
        cmdExit = new Command (LocaleStrings.exitCmd [App.langIndex], Command.SCREEN, 7);
        cmdQuit    = new Command (LocaleStrings.quitCmd [App.langIndex], Command.EXIT,   8);
        chatLog       = new ChatLog (0, 0, App.screenWidth, App.screenHeight, "");

        App.mailer.currentCanvas = this;
        this.setCommandListener (cmdDispatcher);
        addCommand (cmdRefresh);        
        addCommand (cmdExit);
        addCommand (cmdBack);
        addCommand (cmdSearch);
        addCommand (cmdSettings);
        addCommand (cmdInfo);
        addCommand (cmdRetry);
        addCommand (cmdQuit);
        append2 (LocaleStrings.chatHeader[App.langIndex]);
        screenState = new InputForm (cmdDispatcher, 0);
        this.setCommandListener (cmdDispatcher);
    }

    public final void reset()
    {
        chatLog.reset();

        try
        {
            append2 (LocaleStrings.chatHeader [App.langIndex]);
        }
        catch (Exception x) {}
    }

    public final void refresh()
    {
        chatLog.scrollToEnd();
    }

    public final void keyPressed (int c)
    {
        pendingKey = c;
    }

    public final void keyRepeated (int c)
    {
        pendingKey = c;
    }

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

    private int pollKey()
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
            Command cmd = myController.takePendingCommand();
            int keyPress;
            keyPress = pollKey();

            // Confirm quit request
            if (App.requireConfirm (cmd == cmdQuit)) return false;

            if (App.session.state == 0) return false;

            // Exit
            if (cmd == cmdExit)
            {
                App.mailer.closeScreen();
                return true;
            }

            if (App.mailer.pendingScreen == null) return true;

            // Back
            if (cmd == cmdBack)
                return true;

            // Send message
            if (cmd == cmdRefresh || keyPress == Canvas.FIRE)
            {
                App.show (screenState);
                screenState.clearText();
                int mode = screenState.runLoop();
                App.show (this);

                if (mode == 0)
                    return false;
                else if (mode == 2)
                    sendText (screenState.getText());
            }

            // Send URL
            if (cmd == cmdSearch)
            {
                UrlListCanvas urlChoice
                    = new UrlListCanvas (App.commandSource, App.account);
                int mode = urlChoice.runSelection();
                App.show (this);

                if (mode == 0)
                    return false;
                else if (mode == 1)
                    sendText (urlChoice.getSelectedUrl());
            }

            // IMHere
            if (cmd == cmdInfo)
            {
                int ok = App.ensureLocation (this);

                if (ok == 0)
                {
                    return false;
                }
                else if (ok == 2)
                {
                    append2 (">>IMHere: \uFFFF" + 
                             LocaleStrings.imHereText [App.langIndex] + 
                             " " + 
                             ((char) 0xFFFE));
                }
                App.show (this);
            }

            if (cmd == cmdRetry)
            {
                ConfirmScreen close
                    = new ConfirmScreen (App.commandSource);
                boolean ok = close.run();
                if (!ok) return false;
                App.show (this);
            }

            if (cmd == cmdSettings)
            {
                App.mailer.showStatus (LocaleStrings.mapStatus [App.langIndex]);

                MapCanvas2 mapUI =
                        new MapCanvas2 (App.commandSource, true);
                boolean ok = mapUI.runLoop();
                App.show (this);
                if (!ok) return false;

                DrawingBoard picked = mapUI.result;
                if (picked != null)
                {
                    WaitForm wait =
                            new WaitForm (LocaleStrings.exportWaitTitle [App.langIndex], 0, null);
                    String err = App.mailer.exportBoard (picked);
                    wait.close();
                    if (err != null)
                        App.alert (LocaleStrings.exportErrorPrefix [App.langIndex] + err);
                    wait.close();
                }
            }

            // Scroll up
            if (keyPress == Canvas.UP)
            {
                chatLog.scrollUp();
                repaint();
            }

            // Scroll down to the end
            if (keyPress == Canvas.DOWN)
            {
                chatLog.scrollToEnd();
                repaint();
            }

            App.mailer.prepareFrame();
            App.mailer.updateFrame();
            App.mailer.pollEvents();

            if (!App.mailer.isRunning()) return false;

            flushPaint();

            Thread.sleep (200);
        }
    }

    private void flushPaint()
    {
        synchronized (chatLog)
        {
            if (repaintPending) repaint();
            repaintPending = false;
        }
    }

    private void sendText (String texto) throws Exception
    {
        append2 (">>" +
                 LocaleStrings.sentLabel [App.langIndex] +
                 " " +
                 ((char) 0xFFFF) +
                 texto +
                 " " +
                 ((char) 0xFFFE));
        App.mailer.showStatus (texto);
    }

    public final void append2 (String newText) throws Exception
    {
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
