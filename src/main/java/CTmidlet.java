/*
 * Program entry point: startApp builds one PangCanvas on its first call only, pauseApp forwards to
 * the canvas's hideNotify, destroyApp raises the canvas's exiting flag, and quit drops the canvas
 * and notifies destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
	static CTmidlet instance = null;

	static PangCanvas game = null;

	final void quit() {
		game = null;
		notifyDestroyed();
	}

	public final void destroyApp(boolean b) {
		if (game != null) {
			PangCanvas.instance.exiting = true;
		}
	}

	public final void pauseApp() {
		if (game != null) {
			game.hideNotify();
		}
	}

	public final void startApp() {
		if (instance == null) {
			instance = this;
			game = new PangCanvas(this, Display.getDisplay(this));
		}
	}

}
