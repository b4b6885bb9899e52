package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form
{
    private final Command    saveCommand;
    private final Command    backCommand;
    private final Command    helpCommand;
    public TextField  sizeField;
    public ChoiceGroup shareGroup;
    public ChoiceGroup unitGroup;
    public ChoiceGroup trackingGroup;
    public ChoiceGroup intervalGroup;
    public ChoiceGroup locationModeGroup;
    public boolean     locationSupported = false;
    public int      locationItemIndex = -1;

    public SettingsForm (AppStarter controller) throws Exception
    {
        super ("IMHere");
        saveCommand    = new Command (LocaleStrings.ok [App.langIndex], Command.OK,   2);
        backCommand    = new Command (LocaleStrings.cancel [App.langIndex], Command.CANCEL,  3);
        helpCommand = new Command (LocaleStrings.exit [App.langIndex], Command.EXIT,   4);
        addCommand (saveCommand);
        addCommand (backCommand);
        addCommand (helpCommand);
        sizeField  = new TextField (LocaleStrings.freeMemoryHelp  [App.langIndex],
                                    "" + (App.settings.minFreeMemory / 1024), 5, TextField.NUMERIC);

        intervalGroup
            = new ChoiceGroup (LocaleStrings.sendLocationToBuddies [App.langIndex], ChoiceGroup.EXCLUSIVE);
        intervalGroup.append (LocaleStrings.whenImHereSelected [App.langIndex], null);
        intervalGroup.append (LocaleStrings.whenStartingChat [App.langIndex], null);
        intervalGroup.append (LocaleStrings.inChatEach60Seconds [App.langIndex], null);

        locationModeGroup
            = new ChoiceGroup (LocaleStrings.receiveLocationFromBuddies [App.langIndex], ChoiceGroup.EXCLUSIVE);
        locationModeGroup.append (LocaleStrings.notifyOnLocation [App.langIndex], null);
        locationModeGroup.append (LocaleStrings.doNotNotify [App.langIndex], null);

        trackingGroup
            = new ChoiceGroup (LocaleStrings.selectLocationDevice [App.langIndex], ChoiceGroup.EXCLUSIVE);
        trackingGroup.append (LocaleStrings.noLocationDevice [App.langIndex], null);

        shareGroup
            = new ChoiceGroup (LocaleStrings.mapType [App.langIndex], ChoiceGroup.EXCLUSIVE);
        shareGroup.append (LocaleStrings.googleMaps [App.langIndex], null);
        shareGroup.append (LocaleStrings.googleEarth [App.langIndex], null);

        unitGroup = 
                new ChoiceGroup (LocaleStrings.unitKmMi [App.langIndex], ChoiceGroup.EXCLUSIVE);
        unitGroup.append (LocaleStrings.kilometres [App.langIndex], null);
        unitGroup.append (LocaleStrings.miles [App.langIndex], null);

        if (System.getProperty ("microedition.location.version") != null)
        {
            locationSupported = true;
            trackingGroup.append (LocaleStrings.defaultLocationDevice [App.langIndex], null);
        }

        trackingGroup.append (LocaleStrings.externalBluetoothDevice [App.langIndex], null);
        trackingGroup.setSelectedIndex (toSelectionIndex (App.settings.locationDevice), true);
        unitGroup.setSelectedIndex (App.account.unit, true);
        shareGroup.setSelectedIndex (App.settings.mapType, true);
        intervalGroup.setSelectedIndex (App.settings.mode - 1, true);
        locationModeGroup.setSelectedIndex (App.settings.notifyMode, true);
        append (unitGroup);
        append (shareGroup);
        append (locationModeGroup);
        append (trackingGroup);
        append (sizeField);
        setCommandListener (controller); 
        App.show (this);
        syncLocationItem();
    }

    private int toSelectionIndex (int stored)
    {
        if (locationSupported)
            return stored;
        else if (stored > 1)
            return stored - 1;
        else
            return stored;
    }

    private int toStoredIndex (int item)
    {
        if (locationSupported)
            return item;
        else if (item > 0)
            return item + 1;
        else
            return item;
    }

    private void syncLocationItem()
    {
        if (locationItemIndex == -1)
        {
            if (trackingGroup.getSelectedIndex() > 0)
                locationItemIndex = append (intervalGroup);
            return;
        }

        if (trackingGroup.getSelectedIndex() == 0)
        {
            delete (locationItemIndex);
            locationItemIndex = -1;
        }
    }

    public final int showAndWait() throws Exception
    {
        AppStarter controller = App.commandSource;

        while (true)
        {
            syncLocationItem();

            Command cmd = controller.takePendingCommand();

            if (App.runState.value == 0) return 0;

            if  (App.requireConfirm (cmd == helpCommand))
                return 0;

            if (cmd == backCommand)
                return 2;

            if (cmd == saveCommand)
            {
                int size = App.settings.minFreeMemory;

                try
                {
                    size = 1024 * Integer.parseInt (sizeField.getString());
                }
                catch (Exception x) {}

                if (size != App.settings.minFreeMemory)
                {
                    App.settings.minFreeMemory = size;
                    App.settings.evictTiles();
                }

                App.account.unit = unitGroup.getSelectedIndex();
                App.settings.mapType = shareGroup.getSelectedIndex();

                System.out.println ("MyConstants.MY_STORAGE.unit=" + App.account.unit);

                App.settings.locationDevice= toStoredIndex (trackingGroup.getSelectedIndex());
                App.settings.mode     = intervalGroup.getSelectedIndex() + 1;
                App.settings.notifyMode   = locationModeGroup.getSelectedIndex();

                if (App.settings.locationDevice == 2)
                {
                    DeviceSearchForm search = new DeviceSearchForm();
                    int mode = search.awaitResult();

                    if (mode == 1)
                    {
                        String url = search.serviceUrl;
                        if (url == null) url = "";
                        App.settings.serviceUrl = url;

                        if (!url.equals (""))
                            App.settings.locationDevice = 2;

                        App.settings.saveSettings();
                    }

                    if (mode == 0) return 0;
                }

                App.account.save();
                App.settings.saveSettings();
                App.locationService.restart();
                return 1;
            }

            Thread.sleep (200);
        }
    }
}
