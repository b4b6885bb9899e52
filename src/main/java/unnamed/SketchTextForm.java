/*
 * Shows a text entry form holding up to 1000 characters with a tip line below it. waitForInput
 * polls App.commandSource every 100 ms until a command decides the outcome. Done stores the
 * field's text and cancel leaves text null; both return true. A confirmed exit, or runState.value
 * of 0, returns false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SketchTextForm extends Form
{
    private final Command doneCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
    private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.SCREEN, 4);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 5);
    private TextField messageField;
    public String text = null;

    public SketchTextForm()
    {
        super("IMHere");
        messageField = new TextField(LocaleStrings.text[App.langIndex], "", 1000, TextField.ANY);
        addCommand(doneCommand);
        addCommand(cancelCommand);
        addCommand(exitCommand);
        this.append(messageField);
        this.append(new StringItem(LocaleStrings.tip[App.langIndex], LocaleStrings.changeFontTip[App.langIndex]));
        setCommandListener(App.commandSource);
        App.show(this);
    }

    /** Returns false if user aborts this form */
    public final boolean waitForInput() throws Exception
    {
        AppStarter sourceListener = App.commandSource;
        for(;;)
        {
            Command c = sourceListener.takePendingCommand();
            if(App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                return false;
            }
            else if(c == cancelCommand)
            {
                // Setting null on cancel also clears any text left from an earlier done.
                text = null;
                return true;
            }
            else if(c == doneCommand)
            {
                text = messageField.getString();
                return true;
            }
            // While logged in, the client is serviced between polls, so network state keeps
            // updating while the user types.
            if( App.loggedIn )
            {
                App.frcClient.updateState();
                App.frcClient.checkTimeouts();
                App.frcClient.processInvite();
            }
            Thread.sleep(100);
        }
    }
}
