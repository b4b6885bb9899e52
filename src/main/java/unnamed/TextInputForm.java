/*
 * Shows a form with one text field and OK, Cancel and Exit commands, remembers the screen that was
 * current before it, and switches to itself at construction. waitForInput then polls the app-wide
 * command source every 100 ms until one of these commands arrives or the app stops. It restores
 * the earlier screen whatever the answer was.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Asks for one line of text: waitForInput answers 0 exit, 1 cancel, 2 ok (the text is appended to the buffer), then shows the previous screen again. */
public final class TextInputForm extends Form
{
    private final Command okCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
    private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.CANCEL, 2);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 3);
    private final TextField field;
    private final Displayable previous;

    public TextInputForm(String title, String text, int maxSize, int constraints)
    {
        super("IMHere");
        field = new TextField(title, text, maxSize, constraints);
        append(field);
        addCommand(okCommand);
        addCommand(cancelCommand);
        addCommand(exitCommand);
        // Commands go to the shared App.commandSource rather than to this form, which is why
        // awaitAnswer reads them with takePendingCommand.
        setCommandListener(App.commandSource);
        // Taken before App.show(this); afterwards the current screen would be this form itself.
        previous = App.display.getCurrent();
        App.show(this);
    }

    public final int waitForInput(StringBuffer result) throws Exception
    {
        int answer = awaitAnswer(result);
        App.show(previous);
        return answer;
    }

    private int awaitAnswer(StringBuffer result) throws Exception
    {
        while (true)
        {
            Command c = App.commandSource.takePendingCommand();
            // Answers 0 when requireConfirm returns true for the exit flag, or when runState.value
            // is 0, so the loop also ends when the app is shutting down.
            if (App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                return 0;
            }
            if (c == cancelCommand)
            {
                return 1;
            }
            if (c == okCommand)
            {
                // The text is appended, not assigned, so a caller that wants only the typed text
                // must pass an empty buffer.
                result.append(field.getString());
                return 2;
            }
            // Any other command, or none, leads to another poll after 100 ms.
            Thread.sleep(100);
        }
    }
}
