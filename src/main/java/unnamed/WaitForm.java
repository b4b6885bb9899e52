/*
 * Shows a progress gauge, an optional hint line and a Cancel command, and remembers the screen
 * that was current before it. commandAction sets choice to 1 when Cancel is pressed, and the
 * waiting code reads that through getChoice. close blocks in the gauge's waitFor and then shows
 * the remembered screen again; refresh does the same.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** A "please wait" form: shown at once, kept up at least minMillis, then the previous screen comes back. */
public final class WaitForm extends Form implements CommandListener
{
    private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.CANCEL, 1);
    private final ProgressGauge gauge;
    private final Displayable previous;
    /**
     * Written in commandAction and read through getChoice; volatile, so a reader on another thread
     * sees the change.
     */
    private volatile int choice = 0;

    public WaitForm(String text, int minMillis, String hint)
    {
        super("IMHere");
        gauge = new ProgressGauge(text, minMillis);
        append(gauge);
        if (hint != null)
        {
            append(new StringItem("", hint));
        }
        addCommand(cancelCommand);
        setCommandListener(this);
        // Taken before App.show(this), so it holds the earlier screen and not this form.
        previous = App.display.getCurrent();
        App.show(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == cancelCommand)
        {
            choice = 1;
        }
    }

    /** Greater than 0 once the user cancelled. */
    public final int getChoice()
    {
        return choice;
    }

    public final void close()
    {
        // Blocks on the gauge first, so the form cannot close before the time the gauge was given
        // as minMillis.
        gauge.waitFor();
        // With no screen current at construction, the form stays shown after close.
        if (previous != null)
        {
            App.show(previous);
        }
    }

    public final void refresh()
    {
        close();
    }
}
