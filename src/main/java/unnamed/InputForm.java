/*
 * Message entry screen with a text field and a hyperlink item that opens the recent-message list,
 * offering send and add-to-favourites in mode 0 or a single OK otherwise. runLoop polls the
 * pending command every 100 ms and returns 0 on exit, shutdown or a cancelled sub-screen, 1 on
 * cancel, and 2 once the text is accepted and added to the recent messages. Sub-screens replace
 * this form, so it is shown again after them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form
{
	/**
	 * Static, so every form shares one instance; it reaches the loop through App.commandSource
	 * acting as the hyperlink's item listener.
	 */
	private static final Command recentCommand = new Command(LocaleStrings.selectRecentSubject[App.langIndex], Command.SCREEN, 1);
	private final Command submitCommand = new Command(LocaleStrings.sendButton[App.langIndex], Command.OK, 2);
	private final Command okCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 2);
	private final Command emoticonsCommand = new Command(LocaleStrings.emoticons[App.langIndex], Command.SCREEN, 3);
	private final Command addToFavouritesCommand = new Command(LocaleStrings.addToFavourites[App.langIndex], Command.SCREEN, 4);
	private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.SCREEN, 5);
	private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 6);
	private TextField inputField;
	private GridPicker emoticonGrid = new GridPicker();
	
	public InputForm(AppStarter commandSource, int mode) throws Exception
	{
		super("IMHere");
		inputField = new TextField(LocaleStrings.messageHint[App.langIndex], "", 1000, TextField.ANY);
		StringItem fakeItem = new StringItem("", LocaleStrings.selectRecentSubject[App.langIndex], Item.HYPERLINK);
		fakeItem.setDefaultCommand(recentCommand);
		fakeItem.setItemCommandListener(App.commandSource);
		if (mode == 0)
		{
			addCommand(submitCommand);
			addCommand(addToFavouritesCommand);
		}
		else
			addCommand(okCommand);
		addCommand(emoticonsCommand);		
		addCommand(cancelCommand);
		addCommand(exitCommand);
		append(inputField);
		append(fakeItem);
		setCommandListener(commandSource);
	}	

	public String getText()
	{
		return inputField.getString();
	}
	
	public void clearText()
	{
		inputField.setString("");
	}

	public int runLoop() throws Exception
	{
		inputField.setString("");
		AppStarter commandSource = App.commandSource;
		while (true)
		{
			Command command = commandSource.takePendingCommand();

			// Returns 0 when App.requireConfirm, told whether exit was pressed, returns true, or
			// when App.runState is cleared.
			if (App.requireConfirm(command == exitCommand))
				break;
			if (App.runState.value == 0)
				break;
			if (command == cancelCommand)
				return 1;
			if (command == okCommand)
			{
				App.account.recentMessages.add(inputField.getString());
				return 2;
			}
			if (command == submitCommand)
			{
				App.account.recentMessages.add(inputField.getString());
				return 2;
			}
			if (command == emoticonsCommand)
			{
				boolean good = insertFromPicker();
				if (!good)
					return 0;
			}
			else if (command == recentCommand)
			{
				// A menu result of 0 ends the loop with 0, 2 copies the chosen text into the
				// field, and any other result keeps the text.
				ItemMenuScreen editMenu = new ItemMenuScreen(App.account.recentMessages);
				int returnCode = editMenu.waitForChoice();
				if (returnCode == 0)
					return 0;
				if (returnCode == 2)
					inputField.setString(editMenu.getChosenText());
				App.show(this);
			}
			else if (command == addToFavouritesCommand)
			{
				App.account.favourites.addElement(inputField.getString());
				App.alertWithCode(LocaleStrings.messageAdded[App.langIndex], 1000);
			}
			// Runs on every pass, whether or not a command matched, so the client keeps working
			// while the user types.
			App.frcClient.updateState();
			App.frcClient.checkTimeouts();
			App.frcClient.processInvite();
			Thread.sleep(100);
		}
		return 0;
	}
	
	private boolean insertFromPicker() throws Exception
	{
		boolean success;
		String item;
		
		App.show(emoticonGrid);
		item = emoticonGrid.pickItem();
		if (item != null)
		{
			// A caret at 0 is taken as the end, so with "hi" and caret 0 the emoticon lands at
			// index 2; a null pick returns false.
			int caretPosition = inputField.getCaretPosition();
			if (caretPosition == 0)
				caretPosition = inputField.size();
			inputField.insert(item, caretPosition);
			success = true;
		}
		else
			success = false;
		
		App.show(this);
		
		return success;
	}
}
