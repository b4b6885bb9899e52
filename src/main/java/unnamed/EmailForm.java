/*
 * Shows an email compose form with recipient, subject and body fields, and offers the recent
 * values of each for reuse. It can also attach a sketch or insert a link to the current location.
 * The constructor builds and shows the form. runLoop then polls App.commandSource every 200 ms and
 * returns false when the application should stop and true when the form is left. On send it
 * records the fields in the recent lists, then passes them with the optional sketch to
 * frcClient.sendEmail. A location link is built only after ensureLocation has made sure a location
 * device is configured.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class EmailForm extends Form
{
    /**
     * The static commands are created once, when the class is initialised, so their labels use the
     * language that App.langIndex held at that moment.
     */
    private final static Command    recentToCommand    = new Command (LocaleStrings.selectRecentTo [App.langIndex], Command.SCREEN,   1);
    private final static Command    recentSubjectCommand    = new Command (LocaleStrings.selectRecentSubject [App.langIndex], Command.SCREEN,   1);
    private final static Command    recentBodyCommand = new Command (LocaleStrings.selectRecentSubject [App.langIndex], Command.SCREEN,   1);
    private final static Command    sendCommand      = new Command (LocaleStrings.sendButton [App.langIndex], Command.SCREEN,   2);
    private final static Command    snapSketchCommand      = new Command (LocaleStrings.addSnapSketch [App.langIndex], Command.SCREEN,   3);
    private final Command    insertLinkCommand
        = new Command (LocaleStrings.imHereOption [App.langIndex], Command.SCREEN,   4);
    private final static Command    cancelCommand      = new Command (LocaleStrings.cancel [App.langIndex], Command.SCREEN,   5);
    private final static Command    exitCommand      = new Command (LocaleStrings.exit [App.langIndex], Command.EXIT,   6);
    private TextField        emailField;
    private TextField        subjectField;
    private TextField        messageField;
    /**
     * Shows the attachment status; its text changes once a sketch has been picked.
     */
    private StringItem       hintItem;
    private String           defaultEmail;
    /**
     * Null means no attachment; it is cleared after each send.
     */
    private DrawingBoard     sketch = null;
    /**
     * Stays empty until fetchLocation gets a position, and then holds the last link it built.
     */
    private String           mapLink         = "";

    public EmailForm (String contactEmail) throws Exception
    {
        super ("IMHere");
        // A contact name without '@' gets a fixed mail domain added, so "bob" becomes "bob@"
        // followed by that domain; an address that already contains '@' is used as it is.
        defaultEmail
            = contactEmail.indexOf ('@') == -1
              ? contactEmail + "@yahoo.com"
              : contactEmail;

        addCommand (sendCommand);
        emailField   = new TextField (LocaleStrings.emailTo   [App.langIndex], defaultEmail, 100, TextField.EMAILADDR);
        subjectField = new TextField (LocaleStrings.subject [App.langIndex],   "", 200, TextField.ANY);

        // The hyperlink items send their default command to App.commandSource, the same queue that
        // runLoop polls, so choosing one acts like a menu command.
        StringItem lookupItem = new StringItem ("", LocaleStrings.selectRecentTo [App.langIndex],
                                                Item.HYPERLINK);
        lookupItem.setDefaultCommand (recentToCommand);
        lookupItem.setItemCommandListener (App.commandSource);

        StringItem recallItem = new StringItem ("", LocaleStrings.selectRecentSubject [App.langIndex],
                                                Item.HYPERLINK);
        recallItem.setDefaultCommand (recentSubjectCommand);
        recallItem.setItemCommandListener (App.commandSource);
        StringItem pickItem = new StringItem ("",
                                              LocaleStrings.selectRecentBody [App.langIndex],
                                              Item.HYPERLINK);
        pickItem.setDefaultCommand (recentBodyCommand);
        pickItem.setItemCommandListener (App.commandSource);
        messageField
            = new TextField (LocaleStrings.body [App.langIndex],
                             "", 500, TextField.ANY);

        // Each recent-value link is placed directly after the field it fills.
        append (emailField);
        append (lookupItem);
        append (subjectField);
        append (recallItem);
        append (messageField);
        append (pickItem);
        addCommand (snapSketchCommand);
        hintItem = new StringItem (LocaleStrings.attachment [App.langIndex],
                                   LocaleStrings.addPhoto [App.langIndex]);
        append (hintItem);
        addCommand (insertLinkCommand);        
        addCommand (cancelCommand);
        addCommand (exitCommand);
        setCommandListener (App.commandSource);
        // The form shows itself while it is being built, so callers only need to call runLoop.
        App.show (this);
    }

    public final boolean runLoop() throws Exception
    {
        AppStarter controller = App.commandSource;

        while (true)
        {
            Command cmd = controller.takePendingCommand();

            // A run state of 0 or a confirmed exit returns false, telling the caller to stop the
            // application.
            if (App.runState.value == 0 || App.requireConfirm (cmd == exitCommand))
                return false;

            if (cmd == cancelCommand)
                return true;

            if (cmd == sendCommand)
            {
                // The field values are recorded in the recent lists before the email is sent.
                App.account.recentTo.add (emailField.getString());
                App.account.recentSubjects.add (subjectField.getString());
                App.account.recentBodies.add (messageField.getString());
                App.frcClient.sendEmail (emailField.getString(),
                                         subjectField.getString(),
                                         messageField.getString(), sketch);
                // Clears the attachment so that a later send does not attach the same sketch
                // again.
                sketch = null;
                return true;
            }

            if (cmd == recentToCommand)
            {
                // Picker result 0 stops the application; 2 replaces the field with the chosen
                // entry; any other result leaves the field unchanged.
                ItemMenuScreen menu = new ItemMenuScreen (App.account.recentTo);
                int mode = menu.waitForChoice();

                if (mode == 0) return false;

                if (mode == 2)
                    emailField.setString (menu.getChosenText());

                App.show (this);
            }

            if (cmd == recentSubjectCommand)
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
                // Result 0 stops the application; 2 means mapLink has just been built; 1 means no
                // position, and nothing is inserted.
                int ok = ensureLocation (this);

                if (ok == 0)
                {
                    return false;
                }
                else if (ok == 2)
                {
                    // A caret at 0 is treated as "insert at the end": for a body of 12 characters
                    // the link goes in at 12, so it can never be inserted at the very start of
                    // non-empty text.
                    int cursor = messageField.getCaretPosition();
                    if (cursor == 0)
                        cursor = messageField.size();

                    // Inserts an HTML anchor whose target and visible text are both mapLink.
                    messageField.insert ("I am here: <a href='" + mapLink +
                                         "'>" + mapLink + "</a>", cursor);
                }

                App.show (this);
            }

            if (cmd == recentBodyCommand)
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

            if (cmd == snapSketchCommand)
            {
                SketchCanvas sketchCanvas = new SketchCanvas (App.commandSource, false);
                boolean ok = sketchCanvas.runLoop();
                App.show (this);
                if (!ok) return false;

                // Whatever the editor returns replaces the current attachment; the hint text
                // changes only when that result is not null.
                sketch = sketchCanvas.result;

                if (sketch != null)
                    hintItem.setText (LocaleStrings.snapSketch [App.langIndex]);
            }

            Thread.sleep (200);
        }
    }

    /**
     * Returns 0 to stop the application, 1 when no position is available and 2 when mapLink has
     * been refreshed. If no device is configured, it first opens the settings form and then tries
     * anyway. A device still set to none makes fetchLocation fail, giving 1.
     */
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

    /**
     * Returns true only when a device is configured and it reports a point. banner controls
     * whether the user is alerted when the device gives no point.
     */
    private boolean fetchLocation (boolean banner)
    {
        boolean found = false;

        if (App.settings.locationDevice != 0)
        {
            GeoPoint pos = App.locationService.getPoint();
            if (pos != null)
            {
                // The link carries the URL-encoded account email and the latitude and longitude as
                // query parameters.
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
