package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import compat.DisplayAccess;

public final class MessageForm extends Form
{
	private final Command closeCommand =new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
	private final Command callCommand =new Command(LocaleStrings.dial[App.langIndex], Command.SCREEN, 2);
	
	public MessageForm(String message, int closeAfterMilliseconds, String callMSISDN)
	{
		super("IMHere");
		if (closeAfterMilliseconds == -1)
			addCommand(closeCommand);
		if (callMSISDN != null)
			addCommand(callCommand);
		
		append(new StringItem("", message));
		
		final Displayable previous = DisplayAccess.getCurrent(App.display);
		setCommandListener(App.commandSource);
		App.show(this);
		AppStarter commandSource = App.commandSource;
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
				Command command = commandSource.takePendingCommand();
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
						App.midlet.platformRequest("tel: " + callMSISDN);
					}
					catch (Exception e) {}
				}
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e) {}
			}
	}
}
