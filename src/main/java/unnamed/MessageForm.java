/*
 * Modal message screen that blocks its caller inside the constructor and then restores the screen
 * that was current before it. With a delay it closes after sleeping that long; with -1 it shows an
 * OK command and polls every 200 ms until OK is pressed, while the optional dial command asks the
 * platform to call the number and leaves the screen open.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageForm extends Form implements CommandListener
{
	private final Command closeCommand =new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
	private final Command callCommand =new Command(LocaleStrings.dial[App.langIndex], Command.SCREEN, 2);
	/* its own commands: the alerts of background threads must not race the screen loops for them */
	private volatile Command pressed = null;

	public void commandAction(Command c, Displayable d)
	{
		// Runs on the UI thread; the volatile field hands the press to the polling loop in the
		// constructor.
		pressed = c;
	}
	
	public MessageForm(String message, int closeAfterMilliseconds, String callMSISDN)
	{
		super("IMHere");
		if (closeAfterMilliseconds == -1)
			addCommand(closeCommand);
		if (callMSISDN != null)
			addCommand(callCommand);
		
		append(new StringItem("", message));
		
		final Displayable previous = App.display.getCurrent();
		setCommandListener(this);
		App.show(this);
		if (closeAfterMilliseconds != -1)
		{
			try
			{
				Thread.sleep(closeAfterMilliseconds);
			}
			catch (Exception e) {}
			App.show(previous);
		}
		else
			while (true)
			{
				Command command = pressed;
				pressed = null;
				if (command == closeCommand)
				{
					App.show(previous);
					return;
				}
				if (command == callCommand)
				{
					try
					{
						System.out.println("tel:" + callMSISDN);
						App.midlet.platformRequest("tel:" + callMSISDN);
					}
					catch (Exception e)
					{
						App.alert(LocaleStrings.errorPrefix[App.langIndex] + e.getMessage());
					}
				}
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e) {}
			}
	}
}
