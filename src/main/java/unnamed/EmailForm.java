package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class EmailForm extends Form
{
    private final static Command    lookupCommand    = new Command (LocaleStrings.selectRecentTo [App.langIndex], Command.SCREEN,   1);
    private final static Command    recallCommand    = new Command (LocaleStrings.selectRecentSubject [App.langIndex], Command.SCREEN,   1);
    private final static Command    recallCommandAlt = new Command (LocaleStrings.selectRecentSubject [App.langIndex], Command.SCREEN,   1);
    private final static Command    saveCommand      = new Command (LocaleStrings.sendButton [App.langIndex], Command.SCREEN,   2);
    private final static Command    sendCommand      = new Command (LocaleStrings.addSnapSketch [App.langIndex], Command.SCREEN,   3);
    private final Command    insertLinkCommand
        = new Command (LocaleStrings.imHereOption [App.langIndex], Command.SCREEN,   4);
    private final static Command    exitCommand      = new Command (LocaleStrings.cancel [App.langIndex], Command.SCREEN,   5);
    private final static Command    quitCommand      = new Command (LocaleStrings.exit [App.langIndex], Command.EXIT,   6);
    private TextField        emailField;
    private TextField        subjectField;
    private TextField        messageField;
    private StringItem       hintItem;
    private String           defaultEmail;
    private DrawingBoard     selectedContact = null;
    private String           mapLink         = "";

    public EmailForm (String contactEmail) throws Exception
    {
        super ("IMHere");
        defaultEmail
            = contactEmail.indexOf ('@') == -1
              ? contactEmail + "@yahoo.com"
              : contactEmail;

        addCommand (saveCommand);
        emailField   = new TextField (LocaleStrings.emailTo   [App.langIndex], defaultEmail, 100, TextField.EMAILADDR);
        subjectField = new TextField (LocaleStrings.subject [App.langIndex],   "", 200, TextField.ANY);

        StringItem lookupItem = new StringItem ("", LocaleStrings.selectRecentTo [App.langIndex],
                                                Item.HYPERLINK);
        lookupItem.setDefaultCommand (lookupCommand);
        lookupItem.setItemCommandListener (App.commandSource);

        StringItem recallItem = new StringItem ("", LocaleStrings.selectRecentSubject [App.langIndex],
                                                Item.HYPERLINK);
        recallItem.setDefaultCommand (recallCommand);
        recallItem.setItemCommandListener (App.commandSource);
        StringItem pickItem = new StringItem ("",
                                              LocaleStrings.selectRecentBody [App.langIndex],
                                              Item.HYPERLINK);
        pickItem.setDefaultCommand (recallCommandAlt);
        pickItem.setItemCommandListener (App.commandSource);
        messageField
            = new TextField (LocaleStrings.body [App.langIndex],
                             "", 500, TextField.ANY);

        append (emailField);
        append (lookupItem);
        append (subjectField);
        append (recallItem);
        append (messageField);
        append (pickItem);
        addCommand (sendCommand);
        hintItem = new StringItem (LocaleStrings.attachment [App.langIndex],
                                   LocaleStrings.addPhoto [App.langIndex]);
        append (hintItem);
        addCommand (insertLinkCommand);        
        addCommand (exitCommand);
        addCommand (quitCommand);
        setCommandListener (App.commandSource);
        App.show (this);
    }

    public final boolean runLoop() throws Exception
    {
        AppStarter controller = App.commandSource;

        while (true)
        {
            Command cmd = controller.takePendingCommand();

            if (App.runState.value == 0 || App.requireConfirm (cmd == quitCommand))
                return false;

            if (cmd == exitCommand)
                return true;

            if (cmd == saveCommand)
            {
                App.account.recentTo.add (emailField.getString());
                App.account.recentSubjects.add (subjectField.getString());
                App.account.recentBodies.add (messageField.getString());
                App.frcClient.sendEmail (emailField.getString(),
                                         subjectField.getString(),
                                         messageField.getString(), selectedContact);
                selectedContact = null;
                return true;
            }

            if (cmd == lookupCommand)
            {
                ItemMenuScreen menu = new ItemMenuScreen (App.account.recentTo);
                int mode = menu.waitForChoice();

                if (mode == 0) return false;

                if (mode == 2)
                    emailField.setString (menu.getChosenText());

                App.show (this);
            }

            if (cmd == recallCommand)
            {
                ItemMenuScreen menu = new ItemMenuScreen (App.account.recentSubjects);
                int mode = menu.waitForChoice();

                if (mode == 0) return false;

                if (mode == 2)
                    subjectField.setString (menu.getChosenText());

                App.show (this);
            }

            if (cmd == insertLinkCommand)
            {
                int ok = ensureLocation (this);

                if (ok == 0)
                {
                    return false;
                }
                else if (ok == 2)
                {
                    int cursor = messageField.getCaretPosition();
                    if (cursor == 0)
                        cursor = messageField.size();

                    messageField.insert ("I am here: <a href='" + mapLink +
                                         "'>" + mapLink + "</a>", cursor);
                }

                App.show (this);
            }

            if (cmd == recallCommandAlt)
            {
                ItemMenuScreen menu = new ItemMenuScreen(App.account.recentBodies);
                int mode = menu.waitForChoice();

                if (mode == 0) return false;

                if (mode == 2)
                {
                    messageField.setString (menu.getChosenText());
                }

                App.show (this);
            }

            if (cmd == sendCommand)
            {
                SketchCanvas mapUI = new SketchCanvas (App.commandSource, false);
                boolean ok = mapUI.runLoop();
                App.show (this);
                if (!ok) return false;

                selectedContact = mapUI.result;

                if (selectedContact != null)
                    hintItem.setText (LocaleStrings.snapSketch [App.langIndex]);
            }

            Thread.sleep (200);
        }
    }

    private int ensureLocation (Displayable resumeScreen)
    throws Exception
    {
        if (App.settings.locationDevice == 0)
        {
            SettingsForm sp = new SettingsForm (App.commandSource);
            if (sp.showAndWait() == 0)
                return 0;
            App.show (resumeScreen);
        }

        boolean haveLoc = fetchLocation (true);
        if (haveLoc) return 2;

        return 1;
    }

    private boolean fetchLocation (boolean banner)
    {
        boolean found = false;

        if (App.settings.locationDevice != 0)
        {
            GeoPoint pos = App.locationService.getPoint();
            if (pos != null)
            {
                mapLink = "http://www.locator.example/imhereloc.php" + 
                    "?email=" + App.urlEncode(App.account.email) +
                    "&lat=" + pos.lat +
                    "&long=" + pos.lon;
                found = true;
            }
            else if (banner)
            {
                App.alert (LocaleStrings.locationDeviceNotReady [App.langIndex]);
            }
        }

        return found;
    }
}
