/**
 * The MIDlet the tests run under: the real cMIDlet, except that starting it does nothing, so a
 * test chooses whether to start the real way (into the start-up check) or behind the check.
 */
public class BehindTheCheck extends cMIDlet {
   protected void startApp() {
   }

   void startTheRealWay() {
      // The real start-up: makes the canvas, whose constructor ends in the check.
      super.startApp();
   }
}
