import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the game canvas once and starts it.
 */
public class cMIDlet extends MIDlet {
   /**
    * Set by the constructor, so the game and the tests can reach the MIDlet without holding a
    * reference.
    */
   static cMIDlet instance;
   GameCanvas canvas;

   public cMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again after pauseApp; the canvas made the first time is only shown again, so
      // a second canvas and loop are never made.
      if (canvas != null) {
         canvas.show();
         return;
      }
      canvas = new GameCanvas(this);
      canvas.start2();
   }

   protected void pauseApp() {
   }

   // The game loop ends with this call. Called by the system first, it ends the game loop, which
   // then calls back here.
   protected void destroyApp(boolean unconditional) {
      if (GameCanvas.gameState != 0) {
         GameCanvas.gameState = 0;
         return;
      }
      notifyDestroyed();
   }

   void enableExtendedMode() {
      GameCanvas.enterGame(canvas);
   }

   void enableAdvancedMode() {
      canvas.start2();
   }

   void spawnHitEffect(int x, int y) {
      canvas.startHitEffect(x, y);
   }
}
