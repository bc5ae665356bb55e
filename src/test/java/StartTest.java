import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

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
         // The canvas constructor runs the check, which ends the MIDlet before startApp goes on.
         midlet.startTheRealWay();
         fail("startApp went on past the check");
      } catch (NullPointerException expected) {
         // the MIDlet is gone, so the canvas cannot make itself current
      }
      assertNull(MIDletBridge.getMIDletContext(midlet));
      // Still null: the exception leaves the GameCanvas constructor before the assignment.
      assertNull(midlet.canvas);
      Thread.sleep(500);
      // Half a second later no loop has run: state 0 and no font.
      assertEquals(0, GameCanvas.gameState);
      assertNull(GameCanvas.font);
   }

   @Test
   public void behindTheCheckTheHandOverReachesTheTitleMenu() throws Exception {
      Game.toTitle();
      assertEquals(240, GameCanvas.screenWidth);
      assertEquals(320, GameCanvas.screenHeight);
      assertNotNull(GameCanvas.spriteManager);
      assertEquals(33, SpriteManager.sheets.length);
      // each frame is held for at least 70 ms, also when it is drawn within the clock's tick
      int frames = 0;
      int timer = Game.canvas.subMenuTimer;
      // At 70 ms or more a frame, 1.4 s holds at most 1400 / 70 = 20 frames, 21 with a change at
      // each end; at least 10 means no more than about 140 ms each.
      for (long end = System.currentTimeMillis() + 1400; System.currentTimeMillis() < end; Thread.sleep(1)) {
         if (Game.canvas.subMenuTimer != timer) {
            timer = Game.canvas.subMenuTimer;
            frames++;
         }
      }
      assertTrue(frames + " frames in 1.4 s", frames >= 10 && frames <= 21);
   }

   @Test
   public void helpPagesTurnAndBackReturnsToTheTitle() throws Exception {
      Game.toTitle();
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);   // option 4, help
      Game.press(Game.OK);
      Game.waitState(11);
      assertEquals(3, GameCanvas.infoPage);
      // OK turns a page forward, UP back.
      Game.press(Game.OK);
      Thread.sleep(300);
      assertEquals(1, GameCanvas.textPageIndex);
      Game.press(Game.UP);
      Thread.sleep(300);
      assertEquals(0, GameCanvas.textPageIndex);
      Game.press(Game.BACK);
      Game.waitState(5);
   }

   @Test
   public void theSoundOptionTurnsMusicOnAndOff() throws Exception {
      Game.toTitle();
      assertFalse(GameCanvas.musicEnabled);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);   // option 3, sound
      Game.press(Game.OK);
      Game.waitState(11);
      Game.press(Game.OK);
      assertTrue(GameCanvas.musicEnabled);
      Game.press(Game.OK);
      assertFalse(GameCanvas.musicEnabled);
      Game.press(Game.BACK);
      Game.waitState(5);
   }

   @Test
   public void theExitOptionEndsTheLoopAndTheMIDlet() throws Exception {
      Game.toTitle();
      Game.press(Game.UP);   // wraps from option 1 to option 6, exit
      assertEquals(6, GameCanvas.menuRow);
      cMIDlet midlet = cMIDlet.instance;
      Game.press(Game.OK);
      for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
         Thread.sleep(20);
      }
      assertNull(MIDletBridge.getMIDletContext(midlet));
      // State 0 is the one destroyApp sets to end the loop.
      assertEquals(0, GameCanvas.gameState);
   }

   @Test
   public void afterAHideAndAShowFramesRunAgain() throws Exception {
      GameCanvas canvas = Game.toTitle();
      Display display = Display.getDisplay(cMIDlet.instance);
      // The first hide after the hand-over only moves the start-up on; the second one suspends.
      for (int i = 0; i < 2; i++) {
         display.setCurrent(new Form(""));
         Thread.sleep(200);
         canvas.show();
         Thread.sleep(200);
      }
      // DOWN moving the row from 1 to 2 shows frames run again after the second show.
      Game.press(Game.DOWN);
      assertEquals(2, GameCanvas.menuRow);
   }
}
