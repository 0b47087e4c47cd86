import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SonSon extends MIDlet {
   // set when the program comes back from a pause; the game thread then draws the resume screen
   boolean needsRepaint;
   private GameCanvas2 canvas;

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas2(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      } else {
         this.needsRepaint = true;
      }
   }

   protected void pauseApp() {
      this.canvas.onPause();
   }

   protected void destroyApp(boolean unconditional) {
   }

   void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
