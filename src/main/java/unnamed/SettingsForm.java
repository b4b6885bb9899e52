/*
 * Edits the location, map and memory settings. The constructor loads the controls from
 * App.settings and App.account and shows the form. showAndWait then polls commands every 200 ms
 * and returns 0 to stop the application, 1 after saving and 2 on cancel. On each pass
 * syncLocationItem shows the send-interval choice only while a location device is selected. Saving
 * writes the controls back, may run a device search for the external device, persists the account
 * and settings, and restarts the location service.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form
{
    private final Command    saveCommand;
    private final Command    cancelCommand;
    private final Command    exitCommand;
    public TextField  freeMemoryField;
    public ChoiceGroup mapTypeGroup;
    public ChoiceGroup unitGroup;
    public ChoiceGroup locationDeviceGroup;
    public ChoiceGroup intervalGroup;
    public ChoiceGroup locationModeGroup;
    /**
     * Set when the platform reports a Location API version; only then does the device list get its
     * middle "default device" entry.
     */
    public boolean     locationSupported = false;
    /**
     * -1 while the interval group is not on the form; otherwise it is the form index that append
     * returned.
     */
    public int      locationItemIndex = -1;

    public SettingsForm (AppStarter controller) throws Exception
    {
        super ("IMHere");
        saveCommand    = new Command (LocaleStrings.ok [App.langIndex], Command.OK,   2);
        cancelCommand    = new Command (LocaleStrings.cancel [App.langIndex], Command.CANCEL,  3);
        exitCommand = new Command (LocaleStrings.exit [App.langIndex], Command.EXIT,   4);
        addCommand (saveCommand);
        addCommand (cancelCommand);
        addCommand (exitCommand);
        // Shown in kilobytes while minFreeMemory is kept in bytes, so 204800 appears as "200"; the
        // field accepts at most 5 digits.
        freeMemoryField  = new TextField (LocaleStrings.freeMemoryHelp  [App.langIndex],
                                    "" + (App.settings.minFreeMemory / 1024), 5, TextField.NUMERIC);

        // Its three entries match settings.mode values 1 to 3, which is why the selected index is
        // offset by one both here and when saving.
        intervalGroup
            = new ChoiceGroup (LocaleStrings.sendLocationToBuddies [App.langIndex], ChoiceGroup.EXCLUSIVE);
        intervalGroup.append (LocaleStrings.whenImHereSelected [App.langIndex], null);
        intervalGroup.append (LocaleStrings.whenStartingChat [App.langIndex], null);
        intervalGroup.append (LocaleStrings.inChatEach60Seconds [App.langIndex], null);

        locationModeGroup
            = new ChoiceGroup (LocaleStrings.receiveLocationFromBuddies [App.langIndex], ChoiceGroup.EXCLUSIVE);
        locationModeGroup.append (LocaleStrings.notifyOnLocation [App.langIndex], null);
        locationModeGroup.append (LocaleStrings.doNotNotify [App.langIndex], null);

        // Stored device values are 0 for none, 1 for the platform location device and 2 for the
        // external Bluetooth device; without the Location API the list has only two entries.
        locationDeviceGroup
            = new ChoiceGroup (LocaleStrings.selectLocationDevice [App.langIndex], ChoiceGroup.EXCLUSIVE);
        locationDeviceGroup.append (LocaleStrings.noLocationDevice [App.langIndex], null);

        mapTypeGroup
            = new ChoiceGroup (LocaleStrings.mapType [App.langIndex], ChoiceGroup.EXCLUSIVE);
        mapTypeGroup.append (LocaleStrings.googleMaps [App.langIndex], null);
        mapTypeGroup.append (LocaleStrings.googleEarth [App.langIndex], null);

        unitGroup = 
                new ChoiceGroup (LocaleStrings.unitKmMi [App.langIndex], ChoiceGroup.EXCLUSIVE);
        unitGroup.append (LocaleStrings.kilometres [App.langIndex], null);
        unitGroup.append (LocaleStrings.miles [App.langIndex], null);

        if (System.getProperty ("microedition.location.version") != null)
        {
            locationSupported = true;
            locationDeviceGroup.append (LocaleStrings.defaultLocationDevice [App.langIndex], null);
        }

        locationDeviceGroup.append (LocaleStrings.externalBluetoothDevice [App.langIndex], null);
        locationDeviceGroup.setSelectedIndex (toSelectionIndex (App.settings.locationDevice), true);
        unitGroup.setSelectedIndex (App.account.unit, true);
        mapTypeGroup.setSelectedIndex (App.settings.mapType, true);
        intervalGroup.setSelectedIndex (App.settings.mode - 1, true);
        locationModeGroup.setSelectedIndex (App.settings.notifyMode, true);
        // The interval group is left out here; syncLocationItem adds it when a device is selected.
        append (unitGroup);
        append (mapTypeGroup);
        append (locationModeGroup);
        append (locationDeviceGroup);
        append (freeMemoryField);
        setCommandListener (controller); 
        App.show (this);
        syncLocationItem();
    }

    /**
     * Maps a stored device value to a list index: with the Location API they are equal; without
     * it, stored 2 becomes index 1.
     */
    private int toSelectionIndex (int stored)
    {
        if (locationSupported)
            return stored;
        else if (stored > 1)
            return stored - 1;
        else
            return stored;
    }

    /**
     * The reverse of toSelectionIndex: without the Location API, index 1 is stored as 2 and index
     * 0 stays 0.
     */
    private int toStoredIndex (int item)
    {
        if (locationSupported)
            return item;
        else if (item > 0)
            return item + 1;
        else
            return item;
    }

    /**
     * Appends the interval group when any device other than "none" is selected and deletes it when
     * "none" is selected again, so the form follows the choice within one loop pass.
     */
    private void syncLocationItem()
    {
        if (locationItemIndex == -1)
        {
            if (locationDeviceGroup.getSelectedIndex() > 0)
                locationItemIndex = append (intervalGroup);
            return;
        }

        if (locationDeviceGroup.getSelectedIndex() == 0)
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

            if  (App.requireConfirm (cmd == exitCommand))
                return 0;

            if (cmd == cancelCommand)
                return 2;

            if (cmd == saveCommand)
            {
                // Keeps the old value when the text does not parse; otherwise the field is in
                // kilobytes, so "64" gives 65536 bytes.
                int size = App.settings.minFreeMemory;

                try
                {
                    size = 1024 * Integer.parseInt (freeMemoryField.getString());
                }
                catch (Exception x) {}

                // Evicts tiles only when the memory limit has actually changed.
                if (size != App.settings.minFreeMemory)
                {
                    App.settings.minFreeMemory = size;
                    App.settings.evictTiles();
                }

                App.account.unit = unitGroup.getSelectedIndex();
                App.settings.mapType = mapTypeGroup.getSelectedIndex();

                System.out.println ("MyConstants.MY_STORAGE.unit=" + App.account.unit);

                App.settings.locationDevice= toStoredIndex (locationDeviceGroup.getSelectedIndex());
                App.settings.mode     = intervalGroup.getSelectedIndex() + 1;
                App.settings.notifyMode   = locationModeGroup.getSelectedIndex();

                // The external device needs a device search first. Mode 1 stores the found URL,
                // with null turned into an empty string, and saves. Mode 0 stops the application.
                // Any other mode continues saving without a new URL.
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

                // Persists the account and settings, then restarts the location service so that it
                // picks up the new device choice.
                App.account.save();
                App.settings.saveSettings();
                App.locationService.restart();
                return 1;
            }

            Thread.sleep (200);
        }
    }
}
