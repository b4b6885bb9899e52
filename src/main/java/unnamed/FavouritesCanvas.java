package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Lists the account's favourite messages. The rows of itemList are kept in the same order as
 * account.favourites, so one index addresses both.
 */
public final class FavouritesCanvas extends Canvas {
	private int width;
	private int height;
	private ScrollList itemList;
	private final Command exitCommand = new Command(
			LocaleStrings.exit[App.langIndex], Command.EXIT, 5);
	private final Command cancelCommand = new Command(
			LocaleStrings.cancel[App.langIndex],
			Command.CANCEL, 4);
	private final Command backCommand = new Command(
			LocaleStrings.back[App.langIndex],
			Command.OK, 1);
	private final Command deleteCommand = new Command(
			LocaleStrings.deletePrefix[App.langIndex], Command.SCREEN, 3);
	private final Command addItemCommand = new Command(
			LocaleStrings.addMessage[App.langIndex], Command.SCREEN, 2);
	private AppStarter listener;
	private Account account;

	// the last key event cached by this form.
	private volatile int lastKey = -1;

	// the favourite message selected by the user.
	public final String getSelectedMessage() {
		// Only valid while the list is non-empty, as after runSelection returned 1. With no
		// entries, elementAt throws.
		return (String) account.favourites.elementAt(itemList.selectedIndex);
	}

	// instantiate and show a ListCanvas that allows the user to
	// select a favourite message from account.
	public FavouritesCanvas(AppStarter commandSource, Account account)
			throws Exception {
		this.account = account;
		listener = commandSource;
		width = App.screenWidth;
		height = App.screenHeight;
		setCommandListener(commandSource);
		// Items and commands are set up before the canvas is shown.
		setupItems();
		App.show(this);
	}

	private void setupItems() {
		itemList = new ScrollList(false, height);
		for (int i = 0; i < account.favourites.size(); i++) {
			ListItem item = new ListItem((String)account.favourites.elementAt(i));
			itemList.addItem(item);
		}

		addCommand(backCommand);
		addCommand(addItemCommand);
		addCommand(deleteCommand);
		addCommand(cancelCommand);
		addCommand(exitCommand);
	}

	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		itemList.paintList(g);
	}

	// store this key event in lastKey.
	public final synchronized void keyPressed(int keyCode) {
		lastKey = keyCode;
	}

	// store this key event in lastKey.
	public final synchronized void keyRepeated(int keyCode) {
		lastKey = keyCode;
	}

	// convert this key code into a Canvas game action constant.
	private int toGameAction(int keyCode) {
		int gc = 0;
		try {
			// An invalid key code makes getGameAction throw. The 0 returned then matches none of
			// the actions tested.
			gc = getGameAction(keyCode);
		} catch (Exception ex) {
			// should never happen
		}
		return gc;
	}

	// return the current key pressed by the user.
	private synchronized int pollKey() {
		if (lastKey == 9999) {
			return 9999;
		} else {
			int result = toGameAction(lastKey);
			lastKey = 9999;
			return result;
		}
	}

	// return 0 if the user exited, 2 if the user cancelled or
	// accepted an empty list, and 1 if the user accepted the
	// list while it contains at least one entry.
	public final int runSelection() throws Exception {
		Command command;
		int key;

		while (true) {
			command = listener.takePendingCommand();
			key = pollKey();

			// The exit check runs before any other command or key, so a confirmed exit or a run
			// state of 0 always wins.
			if (!App.requireConfirm(command == exitCommand)) {
				if (App.runState.value == 0) {
					return 0;
				}
			} else {
				return 0;
			}
			
			if (command == backCommand || key == Canvas.FIRE) {
				if (itemList.getItemCount() > 0) {
					return 1;
				} else {
					return 2;
				}
			} else if (command == cancelCommand) {
				return 2;
			}

			if (command == deleteCommand) {
				if (itemList.getItemCount() > 0) {
					// The index is read before the removal, so the same entry leaves both lists.
					int toDelete = itemList.selectedIndex;
					itemList.removeSelectedItem();
					account.favourites.removeElementAt(toDelete);
					repaint();
				}
			}

			if (command == addItemCommand) {
				InputForm form = new InputForm(listener, 1);
				App.show(form);
				int result = form.runLoop();
				// This canvas is shown again before the form's result is acted on. Result 0 exits,
				// 2 adds the text, and any other result is ignored.
				App.show(this);

				if (result == 0) {
					return 0;
				} else if (result == 2) {
					account.favourites.addElement(form.getText());
					itemList.addItem(new ListItem(form.getText()));
					repaint();
				}
			}

			if (key == Canvas.UP) {
				itemList.selectPrevious();
				repaint();
			}

			if (key == Canvas.DOWN) {
				itemList.selectNext();
				repaint();
			}

			// The loop polls every 200 ms.
			Thread.sleep(200);
		}
	}
}
