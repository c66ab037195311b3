/*
 * MIDlet entry point: the first start creates one GameSession, shows it and runs it on one thread,
 * and pause and resume are forwarded to its hideNotify and showNotify.
 */
package srpg.save;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletApp extends MIDlet {
   public static MIDletApp instance;

   private Thread thread;

   private GameSession canvas;

   public MIDletApp() {
      instance = this;
   }

   protected void destroyApp(boolean unconditional) {
   }

   protected void pauseApp() {
      canvas.hideNotify();
   }

   /**
    * Lets other code end the application through the static instance.
    */
   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameSession();
         Display.getDisplay(this).setCurrent(canvas);
      } else {
         canvas.showNotify();
         // On resume, sets again whichever screen was current, such as a transfer form, rather
         // than always the canvas.
         Display.getDisplay(this).setCurrent(Display.getDisplay(this)
               .getCurrent());
      }
      // The game thread is created once; later startApp calls keep it.
      if (thread == null) {
         thread = new Thread(canvas);
         thread.start();
      }
   }
}
