package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// the DeviceSearchForm is a Form that asks the user to select a device
// from the list of discovered bluetooth devices.  The form allows
// searching for nearby bluetooth devices, selecting one, and
// checking that the selected device offers a serial port service.
public final class DeviceSearchForm extends Form {
	// the current state of the form.
	private int state = 0; // 0 = no devices or no service, 1 = searching
	// for devices, 2 = device found, picking devices,
	// 3 = query for services, 4 = completed query,
	// 5 = no devices to query

	// when not -1, gives new state to go to after the current state.
	private volatile int pendingState = -1;

	// the command to check the selected device, shown in states 1 and 2.
	private final Command backCommand = new Command(
			LocaleStrings.back[App.langIndex],
            Command.SCREEN, 2);

	// the command to start retry, shown in state 0.
	private final Command retryCommand = new Command(
			LocaleStrings.search[App.langIndex],
			Command.SCREEN, 1);

	// the command to cancel, shown in all states.
	private final Command cancelCommand = new Command(
			LocaleStrings.cancel[App.langIndex], Command.CANCEL, 9);

	// message displayed when no devices are found or when
	// the user cancels device selection.
	private StringItem statusItem;

	private final Command exitCommand = new Command(
			LocaleStrings.exit[App.langIndex], Command.EXIT, 10);

	private ProgressGauge progressBar = null;

	// the radio buttons shown to the user to select a device.
	private ChoiceGroup deviceChoice;

	// the current list of devices that can be selected by
	// the user.  The list of devices is built as devices
	// are discovered.
	private Vector devices = null;

	// the declaration for the currently selected device.
	private RemoteDevice selectedDevice = null;

	// the selected service url.
	public String serviceUrl = null;

	// a lock for accessing the devices variable.
	private Object lock = new Object(); // generic object

	// the listener that receives discoverying bluetooth messages.
	private DiscoveryListener listener;

	// the discovery agent being driven
	private DiscoveryAgent discoveryAgent = null;

	// the id of currently active service search request, or -1 if
	// none.
	private int searchId = -1;

	// create a new device search form, and immediately show
	// the form to the user.
	public DeviceSearchForm() throws Exception {
		super("IMHere");
		addCommand(cancelCommand);
		addCommand(exitCommand);
		statusItem = new StringItem("", LocaleStrings.bluetoothCancelHelp[App.langIndex]);
		// state is 0 here, so the form opens showing the retry command and the status text.
		setState(state);
		setCommandListener(App.commandSource);
		App.show(this);
	}

	// change the state of this form, update what's displayed
	// in response to the state change, and update any user
	// interface elements.
	private void setState(int newState) throws Exception {
		// Every transition first clears the commands, the items, any running inquiry and any
		// service search. Only then is the new state built.
		removeCommand(retryCommand);
		removeCommand(backCommand);
		if (progressBar != null) {
			progressBar.waitFor();
			progressBar = null;
		}
		deleteAll();
		cancelInquiry();
		cancelServiceSearch();

		switch (newState) {
		case 0:
			addCommand(retryCommand);
			// the user's canceled the device search, or no devices
			// were found, or something went wrong.
			append(statusItem);
			break;

		// the use's just selected to search for devices.
		case 1:
			// show bar that shows that a search is in progress
			// reinitialize the device list.
			progressBar = new ProgressGauge(LocaleStrings.searching[App.langIndex],
					0);

			// in order to avoid nullpointer exceptions, lock the list
			// access with the lock object.
			synchronized (lock) {
				deviceChoice = new ChoiceGroup(LocaleStrings.foundDevices[App.langIndex],
						Choice.EXCLUSIVE);
				// Both deviceChoice and devices are rebuilt together under the lock.
				// deviceDiscovered appends to both in the same order, so choice index i is device
				// i.
				devices = new Vector<Object>();
				append(progressBar);
				append(deviceChoice);
			}
			addCommand(backCommand);
			startInquiry();
			break;

		// the device search was completed.  Expect the user
		// to select a device.
		case 2:
			// go back to the device search if no devices were
			// found.
			if (devices.size() == 0) {
				App.alert(LocaleStrings.noDevicesFound[App.langIndex]);
				addCommand(retryCommand);
				append(statusItem);
				newState = 0;
				break;
			}

			// in order to avoid nullpointer exceptions, lock the
			// list access with the lock object.
			synchronized (lock) {
				append(deviceChoice);
			}
			addCommand(backCommand);
			break;

		// the user has selected a device and wants to
		// check to be sure that it can be used for location.
		case 3:
			// State 5 has no UI of its own. awaitResult treats it like a cancel and returns 2.
			if (devices.size() == 0) {
				// there is no device to check.
				newState = 5;
				break;
			}
			// in order to avoid nullpointer exceptions, lock the
			// list access with the lock object.
			synchronized (lock) {
				// Relies on the two lists being kept in step by deviceDiscovered.
				selectedDevice = (RemoteDevice) devices
						.elementAt(deviceChoice.getSelectedIndex());
			}
			progressBar = new ProgressGauge(LocaleStrings.checkingDevice[App.langIndex],
					0);
			append(progressBar);
			startServiceSearch();
			break;
		}
		state = newState;
		// Clearing here consumes the transition that was just requested.
		pendingState = -1;
	}

	// return 0 if the user exited, 1 if the user selected a
	// device offering the service, and 2 if the user cancelled
	// or the device does not offer the service.
	public final int awaitResult() throws Exception {
		Command command;
		int result = -1;
		AppStarter listener = App.commandSource;

		// The order matters. A pending transition from a listener callback is taken before any
		// command, and exit is checked before cancel. The loop polls every 300 ms.
		while (result == -1) {
			command = listener.takePendingCommand();

			// if there's pending state to go to, transition there now.
			if (pendingState != -1) {
				setState(pendingState);

				// if we're exiting this application, do so now.
			} else if (App.runState.value == 0
					|| App.requireConfirm(command == exitCommand)) {
				result = 0;

				// if the user canceled the device pick, return now.
			} else if (command == cancelCommand || state == 5) {
				result = 2;

				// if the user wants to look for devices, search for them.
			} else if (command == retryCommand && state == 0) {
				setState(1);

				// the user picked a device from the list; check
				// its services.
			} else if (command == backCommand && (state == 2 || state == 1)) {
				setState(3);

				// the service search finished.  Decide if the device
				// is compatible with the aggregation service or not.
			} else if (state == 4) {

				if (serviceUrl == null) {
					App.alert(LocaleStrings.deviceNotGpsCompatible[App.langIndex]);
					result = 2;
				} else {
					result = 1;
				}
			}
			Thread.sleep(300);
		}
		// Waits for the gauge and stops any Bluetooth activity, whatever the result.
		if (progressBar != null) {
			progressBar.waitFor();
			progressBar = null;
		}
		cancelServiceSearch();
		cancelInquiry();
		return result;
	}

	private void startInquiry() throws Exception {
		listener = new DiscoveryListener() {
			// Callbacks run on the Bluetooth stack's thread. They share the form's lock, so the
			// list appends do not interleave with setState.
			public Object lock = DeviceSearchForm.this.lock;

			public final DeviceSearchForm owner = DeviceSearchForm.this;

			public final void deviceDiscovered(final RemoteDevice device,
					DeviceClass deviceClass) {
				String deviceName = "";
				try {
					// false reads the cached name without contacting the device. On failure the
					// name stays "" and the address is used instead.
					deviceName = device.getFriendlyName(false);
				} catch (Exception ex) {
				}

				try {
					if (deviceName == null) {
						deviceName = "device " + device.getBluetoothAddress();
					} else {
						if (deviceName.equals("")) {
							deviceName = "device "
									+ device.getBluetoothAddress();
						}
					}
				} catch (Exception ex) {
					deviceName = "device unknown";
				}
				synchronized (lock) {
					owner.getDeviceChoice().append(deviceName, null);
					owner.getDevices().addElement(device);
				}
			}

			public final void servicesDiscovered(int transId,
					ServiceRecord[] servRecord) {
				// Only the first record is used. Its URL asks for no authentication or encryption
				// and does not require master role.
				if (servRecord.length >= 1) {
					owner.setServiceUrl(servRecord[0].getConnectionURL(0,
							false));
				}
			}

			public final void serviceSearchCompleted(int transId,
					int respCode) {
				synchronized (lock) {
					owner.setPendingState(4);
				}
			}

			public final void inquiryCompleted(int discType) {
				synchronized (lock) {
					// INQUIRY_TERMINATED comes from cancelInquiry, which setState calls itself.
					// Only a completed or failed inquiry moves the form to state 2.
					if (discType != DiscoveryListener.INQUIRY_TERMINATED) {
						owner.setPendingState(2);
					}
				}
			}
		};
		discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, listener);
	}

	private void cancelInquiry() throws Exception {
		if (discoveryAgent != null) {
			discoveryAgent.cancelInquiry(listener);
		}
	}

	private void startServiceSearch() throws Exception {
		//	start a service search on the selected device
		UUID[] uuidSet = new UUID[1];

		// 0x1101 is the short UUID of the serial port profile.
		uuidSet[0] = new UUID(0x00001101);
		searchId = discoveryAgent.searchServices(null, uuidSet,
				selectedDevice, listener);
	}

	private void cancelServiceSearch() throws Exception {
		if (discoveryAgent != null) {
			// searchId may be -1 or refer to a finished search. The stack then returns false and
			// nothing is cancelled.
			discoveryAgent.cancelServiceSearch(searchId);
		}
	}

	public final ChoiceGroup getDeviceChoice() {
		return deviceChoice;
	}

	public final Vector getDevices() {
		return devices;
	}

	public final void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public final void setPendingState(int pendingState) {
		this.pendingState = pendingState;
	}
}
