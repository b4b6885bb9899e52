/*
 * Shows one image with OK and Exit, plus Again in mode 1, and polls the shared command source
 * until an answer comes. Exit and closing of the app both answer 0.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Shows a picture. Mode 1 (camera): 0 exit, 2 use it, 3 again (CameraCanvas goes on snapping for any answer but 0, 1
 * and 2). Mode 0 (received photo): 0 exit, else 1.
 */
public final class ImageCheckForm extends Form
{
    private final Command okCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
    private final Command againCommand = new Command(LocaleStrings.again[App.langIndex], Command.SCREEN, 2);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 3);
    private final int mode;

    public ImageCheckForm(Image image, int mode)
    {
        super("IMHere");
        this.mode = mode;
        append(image);
        addCommand(okCommand);
        if (mode == 1)
        {
            addCommand(againCommand);
        }
        addCommand(exitCommand);
        setCommandListener(App.commandSource);
        App.show(this);
    }

    public final int awaitChoice() throws Exception
    {
        while (true)
        {
            Command c = App.commandSource.takePendingCommand();
            // Exit counts only once confirmed; a closing app (run state 0) answers 0 with no
            // question.
            if (App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                return 0;
            }
            if (c == againCommand)
            {
                return 3;
            }
            if (c == okCommand)
            {
                // OK answers 2 for the camera and 1 for a received photo.
                return mode == 1 ? 2 : 1;
            }
            // Polls every 100 ms while no command is pending.
            Thread.sleep(100);
        }
    }
}
