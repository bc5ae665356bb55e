import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/**
 * Drives a game from inside the emulator (see InGame). A game starts behind the start-up check:
 * the canvas is made without its constructor, which ends in the check, and goes on from the point
 * where the check hands over. Keys are pressed and released on the canvas, as a player would.
 */
final class Game {
   static final int OK = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   static GameCanvas canvas;

   /** What startApp does once the check has passed: the canvas with its MIDlet, shown and started. */
   static GameCanvas start() throws Exception {
      // A serialization constructor allocates a GameCanvas and runs only Canvas's no-argument
      // constructor, so GameCanvas's own constructor and its start-up check never run.
      Object factory = Class.forName("sun.reflect.ReflectionFactory").getMethod("getReflectionFactory").invoke(null);
      Constructor<?> make = (Constructor<?>) factory.getClass().getMethod("newConstructorForSerialization", Class.class,
            Constructor.class).invoke(factory, GameCanvas.class, Canvas.class.getDeclaredConstructor());
      canvas = (GameCanvas) make.newInstance();
      // midlet is static (hence set with null), and GameCanvas's constructor never ran to set it,
      // so it is set here.
      Field owner = GameCanvas.class.getDeclaredField("midlet");
      owner.setAccessible(true);
      owner.set(null, cMIDlet.instance);
      // startApp then shows this canvas rather than making a second one, and the MIDlet's other
      // calls reach it.
      cMIDlet.instance.canvas = canvas;
      canvas.setFullScreenMode(true);
      canvas.show();
      canvas.start2();
      return canvas;
   }

   /** Starts a game and answers the music question with Back (no music), up to the title menu. */
   static GameCanvas toTitle() throws Exception {
      start();
      waitState(8);
      // Back is pressed only once the prompt has reached step 1, where it answers the question.
      while (canvas.musicPromptStep != 1) {
         Thread.sleep(20);
      }
      press(BACK);
      waitState(5);
      return canvas;
   }

   /** A new game from the title, the prologue skipped, to play on level 0 with its first dialogue read. */
   static GameCanvas toPlay() throws Exception {
      toTitle();
      press(OK);
      waitState(10);
      press(BACK);
      waitState(7);
      // Each OK turns a dialogue page until none is left.
      while (GameCanvas.cutsceneActive) {
         press(OK);
      }
      return canvas;
   }

   /** Waits until the pause or game-over box has opened and takes keys. */
   static void waitMenuOpen() throws InterruptedException {
      // The box grows by its half height; it is open at half of lineHeight times the labels plus
      // one, for example 16 * (5 + 1) / 2 = 48.
      while (canvas.dialogHalfHeight < GameCanvas.lineHeight * (GameCanvas.pauseMenuLabels.length + 1) / 2) {
         Thread.sleep(20);
      }
      // A margin for the full-size box to start taking keys.
      Thread.sleep(100);
   }

   static void waitState(int state) throws InterruptedException {
      // At most 1500 * 20 ms = 30 s before failing.
      for (int i = 0; i < 1500 && GameCanvas.gameState != state; i++) {
         Thread.sleep(20);
      }
      if (GameCanvas.gameState != state) {
         fail("state " + GameCanvas.gameState + ", waited for " + state);
      }
   }

   /** Presses a key for one frame: down until a frame has seen it, then up until a frame has seen that. */
   static void press(int key) throws InterruptedException {
      // A press made during the cooldown would be dropped.
      while (GameCanvas.cooldown > 0) {
         Thread.sleep(5);
      }
      canvas.keyPressed(key);
      int flag = flagOf(key);
      // A frame has seen the key once it is held, or once the frame has cleared it (entering a menu).
      for (int i = 0; (GameCanvas.heldKeys & flag) == 0 && (GameCanvas.rawHeldKeys & flag) != 0; i++) {
         // About 1000 * 5 ms = 5 s with no frame seeing the key.
         if (i > 1000) {
            fail("no frame saw key " + key + " in state " + GameCanvas.gameState + " held " + GameCanvas.rawHeldKeys + " frame " + GameCanvas.frameCount
                  + " cooldown " + GameCanvas.cooldown + " suspended " + GameCanvas.suspended);
         }
         Thread.sleep(5);
      }
      canvas.keyReleased(key);
      // Waits at most about 200 * 5 ms = 1 s for a frame to clear the key, and goes on without
      // failing.
      for (int i = 0; i < 200 && (GameCanvas.heldKeys & flag) != 0; i++) {
         Thread.sleep(5);
      }
   }

   static int flagOf(int key) {
      try {
         // The game's own key-to-bit mapping, so the flag matches the bits in heldKeys and
         // rawHeldKeys.
         Method keyToFlag = GameCanvas.class.getDeclaredMethod("keyToFlag", int.class);
         keyToFlag.setAccessible(true);
         return (Integer) keyToFlag.invoke(null, key);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Held for a fixed time with no wait for the cooldown or a frame, so a press made during the
    * cooldown can go unseen.
    */
   static void hold(int key, long millis) throws InterruptedException {
      canvas.keyPressed(key);
      Thread.sleep(millis);
      canvas.keyReleased(key);
   }
}
