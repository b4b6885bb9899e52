/*
 * The login form, filled from the Account and polled by run() every 100 ms for the controller's
 * commands. keepFields copies the fields back into the account and switches App.langIndex before
 * every answer but exit, so the next screen is built in the chosen language. Connect logs in
 * through App.frcClient behind a wait form and answers 1 once that returns.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** The login form: run() answers 0 exit, 1 logged in, 2 ask again (after the map, or in another language). */
public final class LoginForm extends Form
{
    private final Command connectCommand = new Command(LocaleStrings.connect[App.langIndex], Command.OK, 1);
    private final Command mapsCommand = new Command(LocaleStrings.mapsMenuItem[App.langIndex], Command.SCREEN, 2);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 3);
    private final AppStarter controller;
    private final Account account;
    private final TextField emailField;
    private final TextField passwordField;
    private final ChoiceGroup networkGroup;
    private final ChoiceGroup languageGroup;

    public LoginForm(AppStarter controller, Account account)
    {
        super("IMHere");
        this.controller = controller;
        this.account = account;
        emailField = new TextField(LocaleStrings.emailOrMessengerId[App.langIndex], account.email, 100, TextField.EMAILADDR);
        passwordField = new TextField(LocaleStrings.password[App.langIndex], account.password, 100, TextField.PASSWORD);
        networkGroup = new ChoiceGroup(LocaleStrings.network[App.langIndex], ChoiceGroup.EXCLUSIVE);
        networkGroup.append(LocaleStrings.msnMessenger[App.langIndex], null);
        networkGroup.append(LocaleStrings.yahooMessenger[App.langIndex], null);
        // account.network and account.language must be valid indices of their groups.
        networkGroup.setSelectedIndex(account.network, true);
        languageGroup = new ChoiceGroup(LocaleStrings.languageLabel[App.langIndex], ChoiceGroup.EXCLUSIVE);
        for (int i = 0; i < LocaleStrings.languageName.length; i++)
        {
            languageGroup.append(LocaleStrings.languageName[i], null);
        }
        languageGroup.setSelectedIndex(account.language, true);
        append(emailField);
        append(passwordField);
        append(networkGroup);
        append(languageGroup);
        addCommand(connectCommand);
        addCommand(mapsCommand);
        addCommand(exitCommand);
        setCommandListener(controller);
        App.show(this);
    }

    private void keepFields()
    {
        account.email = emailField.getString();
        account.password = passwordField.getString();
        account.network = networkGroup.getSelectedIndex();
        account.language = languageGroup.getSelectedIndex();
        // Changes the language that every later LocaleStrings lookup uses.
        App.langIndex = account.language;
    }

    public final int run() throws Exception
    {
        while (true)
        {
            Command c = controller.takePendingCommand();
            if (App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                return 0;
            }
            // Checked on every pass, so picking another language answers 2 with no command; the
            // labels are fixed when the form is built, so it has to be built again.
            if (languageGroup.getSelectedIndex() != App.langIndex)
            {
                keepFields();
                return 2;
            }
            if (c == mapsCommand)
            {
                keepFields();
                // The map's Exit (false) ends with 0; Back answers 2 so the login form is shown
                // again.
                if (!new MapCanvas(controller).awaitChoice())
                {
                    return 0;
                }
                return 2;
            }
            if (c == connectCommand)
            {
                keepFields();
                WaitForm form = new WaitForm(LocaleStrings.connecting[App.langIndex], 0, null);
                try
                {
                    // A failing login throws out of run; the finally still closes the wait form.
                    App.frcClient.login(account.email, account.password);
                }
                finally
                {
                    form.close();
                }
                return 1;
            }
            Thread.sleep(100);
        }
    }
}
