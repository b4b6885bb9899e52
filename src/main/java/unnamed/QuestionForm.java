/*
 * Yes/no prompt that shows itself on construction and remembers the screen it replaced.
 * runUntilCommand polls the shared command source every 200 ms and returns true for yes or false
 * for no, after restoring the previous screen and closing any player and stream; between polls it
 * restarts the player, if one is set, at most once every 4 seconds.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import javax.microedition.media.Player;

public final class QuestionForm extends Form
{
	private final Command yesCommand =new Command(LocaleStrings.yes[App.langIndex], Command.OK, 1);
	private final Command noCommand =new Command(LocaleStrings.no[App.langIndex], Command.CANCEL, 1);

	public StringItem messageItem;

	private final Displayable previous;

	/**
	 * Starting at -1 lets the first restart happen once App.elapsedMillis() exceeds 3999.
	 */
	private int lastRestart = -1;
	private Player player = null;
	private InputStream stream = null;

	public QuestionForm(String caption) throws Exception
	{
		super("IMHere");
		addCommand(yesCommand);		
		addCommand(noCommand);		
			
		messageItem = new StringItem("", caption);
		append(messageItem);
		
		previous = App.display.getCurrent();

		setCommandListener(App.commandSource);
		App.show(this);
	}
	
	private void closeAll()
	{
		App.show(previous);
		if (player != null)
			player.close();
		if (stream != null)
			try
			{
				stream.close();
			} catch (Exception e) {}
	}

	public boolean runUntilCommand() throws Exception
	{
		AppStarter commandSource = App.commandSource;
		while (true)
		{
			Command command = commandSource.takePendingCommand();
			if (command == noCommand)
			{
				closeAll();
				return false;
			}
			if (command == yesCommand)
			{
				closeAll();
				return true;
			}
			restartPlayer();
			Thread.sleep(200);
		}
	}

	private void restartPlayer()
	{
		if (App.elapsedMillis() > lastRestart + 4000)
		{
			lastRestart = App.elapsedMillis();			
			if (player != null)
				try
				{
					// Start failures are ignored; the next attempt waits another 4 seconds.
					player.start();
				}
				catch (Exception e) {}
		}
	}
}
