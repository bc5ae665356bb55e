import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@RunWith(InGame.class)
public class StartTest {
   @Test
   public void startedTheRealWayTheGameEndsInTheStartUpCheck() throws Exception {
      BehindTheCheck midlet = (BehindTheCheck) cMIDlet.instance;
      try {
         midlet.startTheRealWay();
         fail("startApp went on past the check");
      } catch (NullPointerException expected) {
         // the MIDlet is gone, so the canvas cannot make itself current
      }
      assertNull(MIDletBridge.getMIDletContext(midlet));
      assertNull(midlet.canvas);
      Thread.sleep(500);
      assertEquals(0, GameCanvas.gameState2);
      assertNull(GameCanvas.font);
   }

   @Test
   public void behindTheCheckTheHandOverReachesTheTitleMenu() throws Exception {
      Game.toTitle();
      assertEquals(240, GameCanvas.screenWidth);
      assertEquals(320, GameCanvas.screenHeight);
      assertNotNull(GameCanvas.spriteManager);
      assertEquals(33, SpriteManager.layers.length);
   }
}
