import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * Plays the game through its own keys, from a new game on the title menu, on the level data in
 * src/main/resources.
 */
@RunWith(InGame.class)
public class PlayTest {
   /**
    * 18 * 16 = 288 is row 18's top edge; 287 is the pixel just above it.
    */
   private static final int FLOOR_Y = 287;   // standing on row 18 of the 16 px cells

   @Test
   public void aNewGameReachesPlayOnLevelZero() throws Exception {
      newGame(0);
      assertEquals(0, GameCanvas.levelIndex);
      assertEquals(28, SpriteManager.spriteCount);
      assertEquals(0, player().type);
      // Positions are fixed point with 8 fraction bits; >> 8 gives pixels.
      assertEquals(40, player().posX >> 8);
      assertEquals(FLOOR_Y, player().posY >> 8);
      assertEquals(24, SpriteManager.sprites[3].type);   // the event script
      assertEquals(23, SpriteManager.sprites[5].type);   // the first flyer
      assertTrue(SpriteManager.sprites[5].flags[3]);
      assertEquals(4, SpriteManager.sprites[24].type);   // the crawler
      // dialogue 0, then the master walks off past x 260 for dialogue 1, and play goes on
      assertTrue(GameCanvas.cutsceneActive);
      turnPages();
      assertEquals(2, GameCanvas.dialogueIndex);
      // flags[3] clear: sprite 4 has left play after dialogue 1.
      assertFalse(SpriteManager.sprites[4].flags[3]);
      assertEquals(7, GameCanvas.gameState);
   }

   @Test
   public void theKeysWalkAndJumpThePlayerOnTheFloor() throws Exception {
      newGame(0);
      turnPages();
      hold(Game.RIGHT);
      // State 1 is walking.
      waitFor("a walk", new Condition() {
         boolean holds() {
            return player().state == 1;
         }
      });
      int walking = player().posX >> 8;
      // goal 2 stops the walk at x 128..134 for dialogue 2
      waitFor("dialogue 2", new Condition() {
         boolean holds() {
            return GameCanvas.cutsceneActive;
         }
      });
      Game.canvas.keyReleased(Game.RIGHT);
      assertTrue(walking < player().posX >> 8);
      assertTrue(player().posX >> 8 >= 128 && player().posX >> 8 <= 134);
      assertEquals(FLOOR_Y, player().posY >> 8);
      turnPages();
      // UP jumps; top keeps the least y reached, and state 0 is standing again after the landing.
      Game.press(Game.UP);
      final int[] top = {FLOOR_Y};
      waitFor("the landing", new Condition() {
         boolean holds() {
            top[0] = Math.min(top[0], player().posY >> 8);
            return top[0] < FLOOR_Y && player().state == 0;
         }
      });
      // The jump rises more than one 16 px cell.
      assertTrue(top[0] < FLOOR_Y - 16);
      assertEquals(FLOOR_Y, player().posY >> 8);
   }

   @Test
   public void anAttackLowersAnEnemysHealthAndItsDeathAddsExperience() throws Exception {
      toFreePlay();
      final Actor flyer = SpriteManager.sprites[5];
      // Walks right until the flyer is within 28 px.
      walkTo(flyer, 28);
      final int health = flyer.health;
      assertEquals(0, GameCanvas.expPoints);
      attackUntil("a hit", new Condition() {
         boolean holds() {
            return flyer.health != health;
         }
      });
      assertTrue(flyer.health < health);
      // flags[3] clears when the enemy dies; its experience is levelExp[0] for level 0.
      waitFor("the death", new Condition() {
         boolean holds() {
            return !flyer.flags[3];
         }
      });
      assertEquals(GameCanvas.levelExp[0], GameCanvas.expPoints);
   }

   @Test
   public void anEnemysBlowCostsHealth() throws Exception {
      toFreePlay();
      final int health = GameCanvas.playerStats[3];
      hold(Game.RIGHT);
      waitFor("a hit", new Condition() {
         boolean holds() {
            return GameCanvas.playerStats[3] != health;
         }
      });
      Game.canvas.keyReleased(Game.RIGHT);
      // A flyer hits for 10 less defence: with defence 3 a blow costs 7.
      assertEquals(health - (10 - GameCanvas.playerStats[2]), GameCanvas.playerStats[3]);   // a flyer's blow
      assertTrue(SpriteManager.sprites[5].flags[3]);
   }

   @Test
   public void aFinishedLevelLoadsTheNextOne() throws Exception {
      newGame(1);
      // Starts on level 1 and plays until level 2 loads.
      List<String> ends = play(2);
      assertEquals("[1 goal 12 right edge]", ends.toString());
      Game.waitState(7);
      assertEquals(2, GameCanvas.levelIndex);
      assertEquals(7, GameCanvas.gameState);
      assertEquals(14, GameCanvas.dialogueIndex);
      assertEquals(13, GameCanvas.sceneId);
      assertEquals(4, SpriteManager.spriteCount);
      assertEquals(40, player().posX >> 8);
   }

   @Test
   public void theUpgradeScreenSpendsExperienceAndSavesTheProgress() throws Exception {
      newGame(0);
      turnPages();
      // States 13 and 12 lead here after levels 0 and 3; the test enters the screen directly.
      GameCanvas.expPoints = 25;
      GameCanvas.gameState = 14;
      Thread.sleep(300);
      hold(Game.FIRE);
      waitFor("one level bought", new Condition() {
         boolean holds() {
            return GameCanvas.upgradeLevels[0] >= 2;
         }
      });
      Game.canvas.keyReleased(Game.FIRE);
      Thread.sleep(200);
      int left = GameCanvas.expPoints;
      assertTrue(left <= 15);
      assertTrue(GameCanvas.upgradeLevels[0] >= 2);
      Game.press(Game.BACK);
      Game.waitState(7);
      // After Back the progress is in record 1 of this store.
      RecordStore store = RecordStore.openRecordStore("wudangs", false);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      // 16 ints of 4 bytes, 64 bytes, come before the experience.
      saved.skipBytes(4 * 16);   // stage, score, eight counters, six items
      assertEquals(left, saved.readInt());
   }

   @Test
   public void fallingOffTheMapOpensTheGameOverDialog() throws Exception {
      newGame(0);
      turnPages();
      assertFalse(GameCanvas.gameOver);
      hold(Game.LEFT);   // level 0's pit is at its left end, behind the start
      Game.waitState(9);
      Game.canvas.keyReleased(Game.LEFT);
      assertTrue(GameCanvas.gameOver);
      // 20 * 16 + 64 = 384: 64 px below a 20-row map, with health still above 0, so the fall alone
      // opened the dialog.
      assertTrue(player().posY >> 8 > 20 * 16 + 64);
      assertTrue(GameCanvas.playerStats[3] > 0);
   }

   @Test
   public void everyLevelEndsTheWayItsCodeEndsIt() throws Exception {
      newGame(0);
      GameCanvas.autoRepeat = true;   // the full game, so level 2 is not followed by the unlock offer
      List<String> ends = play(16);
      // story step 8 (scene 8 to 9) ends level 0; the map's right edge (SpriteManager) ends levels 1, 2, 4, 5, 6;
      // Actor's scripts end the others
      assertEquals("[0 goal 10 scene 9 chapter, 1 goal 12 right edge, 2 goal 14 right edge, 3 goal 21 chapter,"
            + " 4 goal 22 right edge, 5 goal 28 right edge chapter, 6 goal 41 right edge chapter, 7 goal 44,"
            + " 8 goal 46 camera 1264 chapter, 9 goal 52 camera 0 y 335 chapter, 10 goal 57, 11 goal 61 chapter,"
            + " 12 goal 63 top right, 13 goal 64 top right chapter, 14 goal 70 bottom right, 15 goal 75 closing]",
            ends.toString());
      Game.waitState(5);
   }

   // ---- helpers ----

   private abstract static class Condition {
      abstract boolean holds();
   }

   private static Actor player() {
      return SpriteManager.sprites[GameCanvas.playerIndex];
   }

   /** A new game from the title menu, with the given level in place of level 0 when the prologue ends. */
   private static void newGame(int level) throws Exception {
      Game.toTitle();
      Game.press(Game.OK);
      // State 18 asks to confirm a new game over a save.
      if (GameCanvas.gameState == 18) {
         Game.press(Game.OK);   // a save exists: confirm the new game
      }
      Game.waitState(10);
      // Set during the prologue, state 10, so the level loaded when it ends is this one.
      GameCanvas.levelIndex = level;
      Game.press(Game.BACK);
      Game.waitState(7);
   }

   /** Level 0 after its first three dialogues, where the player is free. */
   private static void toFreePlay() throws Exception {
      newGame(0);
      turnPages();
      hold(Game.RIGHT);
      waitFor("dialogue 2", new Condition() {
         boolean holds() {
            return GameCanvas.cutsceneActive;
         }
      });
      Game.canvas.keyReleased(Game.RIGHT);
      turnPages();
      assertEquals(3, GameCanvas.dialogueIndex);
   }

   /** Turns dialogue pages until no dialogue has shown for half a second. */
   private static void turnPages() throws Exception {
      // Each dialogue or state other than 7 restarts the 500 ms quiet window; 30 s is the outer
      // limit.
      long quiet = System.currentTimeMillis() + 500;
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
         if (GameCanvas.cutsceneActive || GameCanvas.gameState != 7) {
            if (GameCanvas.cutsceneActive) {
               Game.press(Game.FIRE);
            } else {
               Thread.sleep(10);
            }
            quiet = System.currentTimeMillis() + 500;
         } else {
            Thread.sleep(10);
         }
      }
      assertFalse(GameCanvas.cutsceneActive);
   }

   private static void walkTo(final Actor target, final int distance) throws Exception {
      hold(Game.RIGHT);
      waitFor("the enemy", new Condition() {
         boolean holds() {
            // The distance is compared in pixels, after dropping the fraction bits.
            return Math.abs(target.posX - player().posX) >> 8 <= distance;
         }
      });
      Game.canvas.keyReleased(Game.RIGHT);
   }

   private static void attackUntil(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            fail("no " + what);
         }
         Game.press(Game.FIRE);
      }
   }

   private static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            fail("no " + what);
         }
         Thread.sleep(5);
      }
   }

   /**
    * Plays on the way a player would, until the given level is reached: pages through dialogue,
    * fights the enemy in reach and otherwise walks right (left on level 9 once its camera has
    * been to the right end). Each level end is noted with what held when the level was complete.
    */
   private static List<String> play(int untilLevel) throws Exception {
      List<String> ends = new ArrayList<String>();
      // 400 s, inside the 480 s the child JVM is given.
      long end = System.currentTimeMillis() + 400000;
      int held = 0;
      int noted = -1;
      while (GameCanvas.levelIndex < untilLevel && System.currentTimeMillis() < end) {
         int state = GameCanvas.gameState;
         // Noted once per level, on the first pass that sees it complete.
         if (GameCanvas.levelComplete && noted != GameCanvas.levelIndex) {
            noted = GameCanvas.levelIndex;
            ends.add(noted + " " + howItEnded());
         }
         // State 25 is a chapter screen and 15 the closing; each is added to the last noted end,
         // and the closing ends play.
         if (state == 25 || state == 15) {
            if (held != 0) {
               Game.canvas.keyReleased(held);
               held = 0;
            }
            String last = ends.remove(ends.size() - 1);
            ends.add(last + (state == 25 ? " chapter" : " closing"));
            if (state == 15) {
               break;
            }
            while (GameCanvas.gameState == state && System.currentTimeMillis() < end) {
               Game.press(Game.FIRE);
            }
            continue;
         }
         if (state != 7) {
            if (state == 2) {
               // each level starts on full health: fifteen levels on one health bar are not the point
               GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
            }
            Thread.sleep(10);
            continue;
         }
         if (GameCanvas.cutsceneActive) {
            Game.press(Game.FIRE);
            continue;
         }
         Actor me = player();
         // an enemy the player's blow reaches (36 px: a 28 px attack box to an 8 px half body, as far as an enemy's
         // blow reaches the player), not one a script holds (states 11, 15)
         Actor foe = null;
         // Sprites 0 and 1 are never taken as foes.
         for (int i = 2; i < SpriteManager.spriteCount; i++) {
            Actor a = SpriteManager.sprites[i];
            if (a != null && a.flags[3] && SpriteManager.isEnemy(a.type) && a.state != 11 && a.state != 15
                  && Math.abs(a.posX - me.posX) >> 8 <= 36 && Math.abs(a.posY - me.posY) >> 8 < 20) {
               foe = a;
            }
         }
         // On level 9 goal 51 marks the camera's visit to the right end, after which play walks
         // left.
         int walk = GameCanvas.levelIndex == 9 && GameCanvas.dialogueIndex >= 51 ? Game.LEFT : Game.RIGHT;
         if (foe != null) {
            if (held != 0) {
               Game.canvas.keyReleased(held);
               held = 0;
            }
            if (me.state == 1 || me.state == 7 || me.state == 39) {
               Thread.sleep(10);   // walking on or hurt: a turn or a blow now would be lost
               continue;
            }
            boolean right = foe.posX > me.posX;
            // flags[0] set faces left: the player turns only when facing away from the foe.
            if (right == me.flags[0]) {
               Game.press(right ? Game.RIGHT : Game.LEFT);
            }
            Game.press(Game.FIRE);
         } else if (held != walk || (GameCanvas.rawHeldKeys & Game.flagOf(walk)) == 0) {
            if (held != 0) {
               Game.canvas.keyReleased(held);
            }
            Game.canvas.keyPressed(walk);
            held = walk;
         } else {
            Thread.sleep(10);
         }
      }
      if (held != 0) {
         Game.canvas.keyReleased(held);
      }
      return ends;
   }

   /** What held when the level was complete: its goal, and where the player and camera were. */
   private static String howItEnded() {
      int x = player().posX >> 8;
      int y = player().posY >> 8;
      // The rightmost camera: columns times cell size less the screen, e.g. 100 * 16 - 240 = 1360,
      // with the player then at 1360 + 240 - 24 = 1576.
      int cameraMax = GameCanvas.mapColumns[0] * GameCanvas.cellSize - GameCanvas.screenWidth;
      String facts = "goal " + GameCanvas.dialogueIndex;
      if (GameCanvas.levelIndex == 0) {
         facts += " scene " + GameCanvas.sceneId;
      }
      if (SpriteManager.cameraX == cameraMax && x == cameraMax + GameCanvas.screenWidth - 24) {
         facts += " right edge";
      }
      if (GameCanvas.levelIndex == 8 || GameCanvas.levelIndex == 9) {
         facts += " camera " + SpriteManager.cameraX;
      }
      if (GameCanvas.levelIndex == 9) {
         facts += " y " + y;
      }
      // x past 1410 and y above 160.
      if (x > 1410 && y < 160) {
         facts += " top right";
      }
      if (x > 1380 && y > 800) {
         facts += " bottom right";
      }
      return facts;
   }

   /** Presses a key and keeps it down, pressing again while the game drops presses (its input cooldown). */
   private static void hold(int key) throws Exception {
      int flag = Game.flagOf(key);
      // Pressed again every 5 ms until rawHeldKeys shows it, for up to 3 s.
      long end = System.currentTimeMillis() + 3000;
      do {
         Game.canvas.keyPressed(key);
         Thread.sleep(5);
      } while ((GameCanvas.rawHeldKeys & flag) == 0 && System.currentTimeMillis() < end);
   }
}
