/*
 * Application entry point: builds the game screen for this MIDlet's display, shows and starts it
 * in startApp, stops it in destroyApp, and does nothing on pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	public Display display;
	private GameScreen screen;

	static {
		// request a garbage collection when the class is loaded
		System.gc();
	}

	public Main() {
		display = Display.getDisplay(this);
		screen = new GameScreen(this, display);
	}

	public final void startApp() {
		display.setCurrent(screen);
		screen.start();
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		screen.stop();
	}

}
