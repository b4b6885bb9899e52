package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// a custom canvas that displays a live video feed to the user,
// which they can grab a picture from.
public final class CameraCanvas extends Canvas {
	// the current capture, back, and cancel buttons
	private final Command captureCommand = new Command(
			LocaleStrings.snapPhoto[App.langIndex], Command.OK, 1);

	private final Command cancelCommand = new Command(
			LocaleStrings.cancel[App.langIndex], Command.CANCEL, 2);

	private final Command exitCommand = new Command(
			LocaleStrings.exit[App.langIndex], Command.EXIT, 3);

	// the player for captureing video.
	private Player player;

	// the control for turning on/off video from the camera.
	private VideoControl videoControl;

	// the current contents of the photo, as a byte array.
	// This is only set when a new photo is taken and approved
	// by the user; otherwise it is null.
	public byte[] photoData = null;

	// the last key event cached by this form.
	private volatile int lastKey = -1;

	// create a new camera canvas, and immediately show the form
	// to the user.
	public CameraCanvas() {
		setCommandListener(App.commandSource);
		addCommand(captureCommand);
		addCommand(cancelCommand);
		addCommand(exitCommand);
		App.show(this);
	}

	// start the camera preview. This should not be called directly.
	private void startCamera() throws Exception {
		player = Manager.createPlayer("capture://video");
		player.realize();
		videoControl = (VideoControl) player.getControl("VideoControl");
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		videoControl.setVisible(true);
		player.start();
	}

	// stop the camera.  This should not be called directly.
	private void stopCamera() throws Exception {
		player.close();
	}

	/**
	 * Direct video is drawn by the player, so nothing is painted here.
	 */
	public final void paint(Graphics g) {
		// blank here; displaying the direct video means we don't
		// need to do anything.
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
		// Stays 0 when getGameAction rejects the code, for example the initial -1, so a bad code
		// never reads as FIRE.
		int gc = 0;
		try {
			gc = getGameAction(keyCode);
		} catch (Exception ex) {
			// should never happen
		}
		return gc;
	}

	// return the current key pressed by the user.
	private synchronized int pollKey() {
		// 9999 marks that no key is waiting, so each key press is reported only once. The field
		// starts at -1, not 9999, so the first poll converts -1 instead.
		if (lastKey == 9999) {
			return 9999;
		} else {
			int result = toGameAction(lastKey);
			lastKey = 9999;
			return result;
		}
	}

	// wait for user to take a picture.
	// return false if the user exited, true otherwise; photoData
	// holds the accepted photo, if any.
	public final boolean capturePhoto() {
		boolean result = true;

		// show the form displaying the streaming preview from the
		// camera.
		try {
			startCamera();
			try {
				result = runCaptureLoop();
			} finally {
				// In a finally block so the player is closed even when the loop throws. Errors
				// from startCamera skip it and leave result true.
				stopCamera();
			}
		} catch (Exception ex) {
			// report the camera error.
			App.alert("camera error: " + ex.getMessage());
			ex.printStackTrace();
		}
		return result;
	}

	private boolean runCaptureLoop() throws Exception {
		Command command;
		int key;
		AppStarter listener = App.commandSource;

		while (true) {
			command = listener.takePendingCommand();
			key = pollKey();

			// if we're exiting this application, do so now.
			if (!App.requireConfirm(command == exitCommand)) {
				if (App.runState.value == 0) {
					return false;
				}
			} else {
				return false;
			}

			if (command == cancelCommand) {
				return true;
			}

			if (command == captureCommand || key == Canvas.FIRE) {
				// grab a snapshot of the image, and convert the
				// camera to a snapshot and save it.  Make sure that
				// the old one is cleared first.
				byte[] tmp;
				Image image;

				try {
					// Asks for a screen-sized snapshot. If the device rejects that format string,
					// it falls back to the device's default format (null).
					tmp = videoControl.getSnapshot("width=" + App.screenWidth
							+ "&height=" + App.screenHeight);
				} catch (Exception ex) {
					tmp = videoControl.getSnapshot(null);
				}
				App.alertWithCode(LocaleStrings.photoSnapped[App.langIndex], 1000);

				// make sure that the new image is good.
				image = Image.createImage(tmp, 0, tmp.length);
				ImageCheckForm form = new ImageCheckForm(image, 1);
				int reply = form.awaitChoice();

				// Reply 0 exits. Reply 1 drops the shot and leaves photoData as it was. Reply 2
				// keeps it. Any other reply shows the preview again and keeps looping.
				if (reply == 0) {
					return false;
				} else if (reply == 1) {
					return true;
				} else if (reply == 2) {
					photoData = tmp;
					return true;
				}
				App.show(this);
			}

		}
	}
}
