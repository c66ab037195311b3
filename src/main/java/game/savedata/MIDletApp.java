/*
 * MIDlet entry point that keeps a static handle to itself. On each start it creates the display
 * and SrpgCanvas once, runs the canvas on a single thread, and shows it.
 */
package game.savedata;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletApp extends MIDlet {
	public static MIDletApp instance;
    private Display display;
    private SrpgCanvas engine;
    private Thread thread;      
	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	/**
	 * Uses the static instance and then clears it, so a second call would find it null.
	 */
	public static void quit(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public MIDletApp(){
		instance = this;
	}

	protected void startApp(){
		if (engine == null) {
			display = Display.getDisplay(this);
			engine = new SrpgCanvas();
		}
		if (thread == null) {
			thread = new Thread(engine);
			thread.start();
		}
		display.setCurrent(engine);
	}
}
