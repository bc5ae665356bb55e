import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@RunWith(InGame.class)
public class MenuTest {
   private static void choose(int row) throws Exception {
      Game.waitMenuOpen();
      while (GameCanvas.gameStage != row) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.OK);
   }

   @Test
   public void thePauseMenuContinuesTogglesSoundHelpsAndLeaves() throws Exception {
      Game.toPlay();
      Game.press(Game.OK);
      Game.waitState(9);
      choose(3);
      Thread.sleep(300);
      assertTrue(GameCanvas.isTouchEnabled);
      assertEquals(9, GameCanvas.gameState2);
      choose(4);
      Game.waitState(11);
      assertEquals(3, GameCanvas.keyState);
      Game.press(Game.BACK);
      Game.waitState(9);
      choose(1);
      Game.waitState(7);
      Game.press(Game.OK);
      Game.waitState(9);
      choose(2);
      Game.waitState(5);
      Game.press(Game.OK);
      Game.waitState(10);
      Game.press(Game.BACK);
      Game.waitState(7);
      while (GameCanvas.actionPending) {
         Game.press(Game.OK);
      }
      Game.press(Game.OK);
      Game.waitState(9);
      cMIDlet midlet = cMIDlet.instance;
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
      assertEquals(2, GameCanvas.counters[7]);
      int defence = GameCanvas.counters[2];
      Game.press(Game.BACK);
      Game.waitState(23);
      Game.press(Game.DOWN);
      assertEquals(1, GameCanvas.menuIndex);
      Game.press(Game.FIRE);
      assertEquals(defence + 2, GameCanvas.counters[2]);
      assertEquals(2, GameCanvas.inventory[1]);
      assertEquals(1, GameCanvas.counters[7]);
      Game.press(Game.OK);
      Game.waitState(7);
   }

   private static void openShopRow(int row) throws Exception {
      Game.press('0');
      Game.waitState(26);
      while (GameCanvas.interactState != row) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.OK);
   }

   /** Answers yes once the shop's question has been written out. */
   private static void answerShop(int key) throws Exception {
      while (!GameCanvas.introActive || GameCanvas.coinCount != 1) {
         Thread.sleep(20);
      }
      Game.press(key);
   }

   @Test
   public void theShopSellsAnUpgradeOnlyForEnoughCoins() throws Exception {
      GameCanvas.coinCount2 = 150;
      GameCanvas.saveMessageState();   // coins saved in an earlier session
      GameCanvas.coinCount2 = 0;
      Game.toPlay();
      assertEquals(150, GameCanvas.coinCount2);
      openShopRow(1);
      answerShop(Game.OK);
      assertEquals(1, GameCanvas.attackUpgrades);
      assertEquals(50, GameCanvas.coinCount2);
      assertEquals(0, GameCanvas.topItem);
      Game.press(Game.OK);
      answerShop(Game.OK);
      assertEquals(1, GameCanvas.attackUpgrades);
      assertEquals(50, GameCanvas.coinCount2);
      assertEquals(1, GameCanvas.topItem);
      Game.press(Game.BACK);
      Game.waitState(7);
   }
}
