import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@RunWith(InGame.class)
public class MenuTest {
   /**
    * Rows are compared with menuRow as it counts; DOWN steps until that row is current.
    */
   private static void choose(int row) throws Exception {
      Game.waitMenuOpen();
      while (GameCanvas.menuRow != row) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.OK);
   }

   @Test
   public void thePauseMenuContinuesTogglesSoundHelpsAndLeaves() throws Exception {
      Game.toPlay();
      // OK during play opens the pause menu, state 9.
      Game.press(Game.OK);
      Game.waitState(9);
      // Row 3 toggles sound and stays in the menu; music was off after Back answered the music
      // question.
      choose(3);
      Thread.sleep(300);
      assertTrue(GameCanvas.musicEnabled);
      assertEquals(9, GameCanvas.gameState);
      // Row 4 opens help (state 11) on page 3; Back returns to the pause menu.
      choose(4);
      Game.waitState(11);
      assertEquals(3, GameCanvas.infoPage);
      Game.press(Game.BACK);
      Game.waitState(9);
      // Row 1 continues play.
      choose(1);
      Game.waitState(7);
      Game.press(Game.OK);
      Game.waitState(9);
      // Row 2 leaves for the title, from which a new game starts again.
      choose(2);
      Game.waitState(5);
      Game.press(Game.OK);
      Game.waitState(10);
      Game.press(Game.BACK);
      Game.waitState(7);
      while (GameCanvas.cutsceneActive) {
         Game.press(Game.OK);
      }
      Game.press(Game.OK);
      Game.waitState(9);
      cMIDlet midlet = cMIDlet.instance;
      // Row 5 exits: the MIDlet's context becomes null once it is destroyed, polled for up to 100
      // * 20 ms = 2 s.
      choose(5);
      for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
         Thread.sleep(20);
      }
      assertNull(MIDletBridge.getMIDletContext(midlet));
   }

   @Test
   public void theStatusScreenSpendsAPointOnTheChosenStat() throws Exception {
      Game.toPlay();
      GameCanvas.gainExp(99999);   // a level-up: two points
      // playerStats[7] holds the points not yet spent.
      assertEquals(2, GameCanvas.playerStats[7]);
      int defence = GameCanvas.playerStats[2];
      // Back during play opens the status screen, state 23.
      Game.press(Game.BACK);
      Game.waitState(23);
      // Row 1 is defence: FIRE spends one point for +2 defence and raises its level to 2, leaving
      // 1 point.
      Game.press(Game.DOWN);
      assertEquals(1, GameCanvas.menuIndex);
      Game.press(Game.FIRE);
      assertEquals(defence + 2, GameCanvas.playerStats[2]);
      assertEquals(2, GameCanvas.statLevels[1]);
      assertEquals(1, GameCanvas.playerStats[7]);
      // OK leaves the status screen back to play.
      Game.press(Game.OK);
      Game.waitState(7);
   }

   private static void openShopRow(int row) throws Exception {
      // The '0' key opens the shop, state 26.
      Game.press('0');
      Game.waitState(26);
      while (GameCanvas.shopRow != row) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.OK);
   }

   /** Answers yes once the shop's question has been written out. */
   private static void answerShop(int key) throws Exception {
      // The key is pressed only when the question shows and its answer is armed.
      while (!GameCanvas.shopConfirmShowing || GameCanvas.shopAnswerArmed != 1) {
         Thread.sleep(20);
      }
      Game.press(key);
   }

   @Test
   public void theShopSellsAnUpgradeOnlyForEnoughCoins() throws Exception {
      // Saved then cleared in memory: 150 after toPlay shows the new game loaded coins from the
      // record.
      GameCanvas.coinCount2 = 150;
      GameCanvas.saveMessageState();   // coins saved in an earlier session
      GameCanvas.coinCount2 = 0;
      Game.toPlay();
      assertEquals(150, GameCanvas.coinCount2);
      openShopRow(1);
      // Row 1 costs 100: 150 - 100 = 50. The second try on 50 coins changes nothing and sets
      // shopResult 1.
      answerShop(Game.OK);
      assertEquals(1, GameCanvas.attackUpgrades);
      assertEquals(50, GameCanvas.coinCount2);
      assertEquals(0, GameCanvas.shopResult);
      Game.press(Game.OK);
      answerShop(Game.OK);
      assertEquals(1, GameCanvas.attackUpgrades);
      assertEquals(50, GameCanvas.coinCount2);
      assertEquals(1, GameCanvas.shopResult);
      Game.press(Game.BACK);
      Game.waitState(7);
   }

   /** Answers the purchase prompt once it is written out and takes keys. */
   private static void answerPurchase(int key) throws Exception {
      // State 1 is the prompt; its page must be fully written before a key answers it.
      while (PurchaseFlow.state != 1 || !pageDone()) {
         Thread.sleep(20);
      }
      Game.press(key);
   }

   /** Yes to the prompt, the SMS fails (the failure page shows), then no to the prompt shown again. */
   private static void payUnpaidThenDecline() throws Exception {
      answerPurchase(Game.OK);
      // State 4 is the failure page, after which the prompt shows again.
      while (PurchaseFlow.state != 4) {
         Thread.sleep(20);
      }
      answerPurchase(Game.BACK);
   }

   private static boolean pageDone() {
      try {
         return TextPager.isPageDone();
      } catch (NullPointerException noPages) {
         return false;
      }
   }

   private static int savedCoins() throws Exception {
      // Coins are the second int after the first 13 bytes of record 1.
      DataInputStream record = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("wudangsmsg", false).getRecord(1)));
      record.skip(13);
      record.readInt();
      return record.readInt();
   }

   @Test
   public void anUnpaidSmsPurchaseFailsAndDecliningReturnsToTheShop() throws Exception {
      Game.toPlay();
      // Row 5 is the SMS purchase, flow mode 1.
      openShopRow(5);
      assertTrue(GameCanvas.purchasePending);
      assertEquals(1, PurchaseFlow.mode);
      payUnpaidThenDecline();
      Game.waitState(26);
      assertFalse(GameCanvas.purchasePending);
      assertEquals(0, GameCanvas.coinCount2);
   }

   @Test
   public void aPaidSmsPurchaseAddsTwoHundredCoinsAndSavesThem() throws Exception {
      // 0 is the result under which the send succeeds; the unpaid tests leave it as it is.
      SmsSender.result = 0;
      Game.toPlay();
      openShopRow(5);
      answerPurchase(Game.OK);
      Game.waitState(26);
      // Coins are added and saved by the time purchasePending clears.
      while (GameCanvas.purchasePending) {
         Thread.sleep(20);
      }
      assertEquals(200, GameCanvas.coinCount2);
      assertEquals(200, savedCoins());
   }

   @Test
   public void atGameOverContinueOffersARevivalAndExitEndsTheGame() throws Exception {
      Game.toPlay();
      GameCanvas.showGameOver();   // what the player's death and a fall off the map call
      Game.waitState(9);
      assertTrue(GameCanvas.gameOver);
      // Back at game over is continue: the revival offer, flow mode 5. Declining returns to the
      // shop with gameOver still set.
      Game.press(Game.BACK);
      assertEquals(5, PurchaseFlow.mode);
      payUnpaidThenDecline();
      Game.waitState(26);
      assertTrue(GameCanvas.gameOver);
      // Back from that shop returns to play; OK at the next game over exits.
      Game.press(Game.BACK);
      Game.waitState(7);
      GameCanvas.showGameOver();
      Game.waitState(9);
      cMIDlet midlet = cMIDlet.instance;
      Game.press(Game.OK);
      for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
         Thread.sleep(20);
      }
      assertNull(MIDletBridge.getMIDletContext(midlet));
   }

   /** Plays on level 0 as if level 2 had just reached its right edge. */
   private static void finishLevelTwo() throws Exception {
      Game.toPlay();
      // Level 0's data marked as level 2 complete: the game passes through state 2 to level 3 and
      // then offers the unlock, mode 0.
      GameCanvas.levelIndex = 2;
      GameCanvas.levelComplete = true;
      while (GameCanvas.gameState != 2) {
         if (GameCanvas.cutsceneActive) {
            Game.press(Game.OK);   // a dialogue on the way holds the level's end
         }
         Thread.sleep(20);
      }
      assertEquals(3, GameCanvas.levelIndex);
      Game.waitState(7);
      assertTrue(GameCanvas.purchasePending);
      assertEquals(0, PurchaseFlow.mode);
   }

   @Test
   public void afterLevelTwoFourHundredCoinsUnlockTheGame() throws Exception {
      // The unlock costs 400: 450 - 400 = 50, and autoRepeat marks the full game.
      GameCanvas.coinCount2 = 450;
      GameCanvas.saveMessageState();
      GameCanvas.coinCount2 = 0;
      finishLevelTwo();
      answerPurchase(Game.OK);
      while (GameCanvas.purchasePending) {
         Thread.sleep(20);
      }
      assertTrue(GameCanvas.autoRepeat);
      assertEquals(50, GameCanvas.coinCount2);
      assertEquals(7, GameCanvas.gameState);
      assertEquals(50, savedCoins());
   }

   @Test
   public void afterLevelTwoAnUnpaidUnlockDeclinedLeavesForTheTitle() throws Exception {
      // With no coins and the SMS failing, declining leaves for the title without the full game.
      finishLevelTwo();
      payUnpaidThenDecline();
      Game.waitState(5);
      assertFalse(GameCanvas.autoRepeat);
      assertFalse(GameCanvas.purchasePending);
   }

   @Test
   public void continueWithoutASaveStartsANewGame() throws Exception {
      // DOWN and OK pick continue; with no save it goes to the prologue, state 10.
      Game.toTitle();
      Game.press(Game.DOWN);
      Game.press(Game.OK);
      Game.waitState(10);
   }

   @Test
   public void continueOffersTheChaptersUpToTheSavedOne() throws Exception {
      Game.toTitle();
      GameCanvas.levelIndex = 4;   // progress saved on reaching level 4, chapter 2
      GameCanvas.playerStats[0] = 7;
      GameCanvas.expPoints = 33;
      // Saved, then reset in memory, so the values after loading can only come from the save.
      GameCanvas.performSave();
      GameCanvas.levelIndex = 0;
      GameCanvas.playerStats[0] = 1;
      GameCanvas.expPoints = 0;
      Game.press(Game.DOWN);
      Game.press(Game.OK);
      // State 22 is the chapter choice; three DOWN presses never select past chapter 2.
      Game.waitState(22);
      assertEquals(2, GameCanvas.unlockedChapter);
      for (int i = 0; i < 3; i++) {
         assertTrue(GameCanvas.selectedChapter <= 2);
         Game.press(Game.DOWN);
      }
      while (GameCanvas.selectedChapter != 2) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.OK);
      Game.waitState(7);
      assertEquals(4, GameCanvas.levelIndex);
      assertEquals(7, GameCanvas.playerStats[0]);
      assertEquals(33, GameCanvas.expPoints);
   }
}
