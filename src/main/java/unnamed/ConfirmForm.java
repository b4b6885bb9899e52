package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// a ConfirmForm shows a string message and
// waits for an ok or exit command.  No keyboard input
// is required.
public final class ConfirmForm extends Form {
	// the ok and cancel command shown in this form.
	private final Command confirmCommand = new Command(
			LocaleStrings.ok[App.langIndex], Command.OK, 1);

	private final Command cancelCommand = new Command(
			LocaleStrings.exit[App.langIndex], Command.EXIT, 5);

	// create a new confirm form showing the specified help
	// message, and immediately show it to the user.
	public ConfirmForm(String helpMessage) {
		super("IMHere");
		addCommand(confirmCommand);
		addCommand(cancelCommand);
		append(new StringItem(LocaleStrings.help[App.langIndex], helpMessage));
		setCommandListener(App.commandSource);
		App.show(this);
	}

	// return true if the user has selected ok, false otherwise
	public final boolean waitForConfirmation() throws Exception {
		Command command;
		AppStarter listener = App.commandSource;

		// Returns false once requireConfirm accepts the cancel command or runState.value becomes
		// 0. Otherwise it polls every 100 ms and keeps the mailer running while logged in.
		while (!App.requireConfirm((command = listener.takePendingCommand()) == cancelCommand)
				&& App.runState.value != 0) {
			if (command == confirmCommand) {
				return true;
			}
			// pump the mailer
			if (App.loggedIn) {
				App.frcClient.updateState();
				App.frcClient.checkTimeouts();
				App.frcClient.processInvite();
			}

			Thread.sleep(100);
		}
		return false;
	}
}
