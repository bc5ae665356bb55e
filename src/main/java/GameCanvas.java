import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main game canvas: all per-frame update and draw work is done by static and instance routines
 * that switch on gameState2, drawing through the shared static graphics.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  int cameraX;
  int cameraY;
  public static boolean started;
  public static int counter;
  int currentPage;
  int[] slotValues;
  int[] slotLimits;
  String[] menuTexts;
  public static String[] itemNames;
  public static String[] itemDescriptions;
  String[] helpTexts;
  static int stageIndex;
  static int iconPhase;
  String[] infoTexts;
  String[] chapterTitles;
  static int cooldown;
  static boolean eventFlag;
  public static boolean showHint;
  byte curState;
  int[] paidSoFar;
  static int hitCount;
  int[][] costTable;
  static int[] ownedItems;
  int[] attrs;
  int animTick;
  byte menuMode;
  public static int coinCount;
  public static String[] choiceLabels;
  public static String[] secondTextTable;
  public static Image logoImage;
  public static int interactState;
  public static boolean bonusFlag;
  public static Image backgroundImage;
  public static boolean actionPending;
  public static int coinCount2;
  public static int topItem;
  public int blinkTick;
  public static int[] coinPrices;
  public static boolean introActive;
  byte subState;
  Image bgImage;
  Image bufferImage;
  public static boolean autoRepeat;
  static boolean eventActive;
  int idleTicks;
  public static int gold;
  int[] frameCounts;
  static int flashColor;
  public static int attackUpgrades;
  public static int expValue;
  public static int magicUpgrades;
  int[][] buttonCoords;
  public static Font font;
  public static Graphics graphics;
  public static int levelIndex;
  public static SpriteManager spriteManager;
  static int screenHeight;
  static int eventStep;
  static boolean flashPending;
  int hintTick;
  static int hintKey;
  public static boolean attackFx;
  int colRow;
  int arrowY2;
  public static boolean sceneChanged;
  int headOffset;
  int fontHeight;
  public static boolean messagePending;
  public static boolean isTouchEnabled;
  public static boolean cutscenePlaying;
  public static short lineHeight;
  public static int gameState2;
  public static int defenseLevel;
  public static int inputFlags;
  public static int menuSelection;
  int cursorTarget;
  public static int frameCount;
  public static int gameStage;
  public static int frameSub;
  public static int eventTimer;
  public static Image[] cutImages;
  public static Image hintImage;
  public static int[] counters;
  public static Image cursorImage2;
  public static boolean sceneFlag;
  public static int storyStep;
  public static int cursorX2;
  public static int cursorY;
  int pageIndex;
  public static int fadeTimer;
  int repeatTicks;
  static int screenWidth;

  /**
   * Adds experience only while counters[3] is above zero. Gained experience is multiplied by (1 +
   * expValue), so each purchase of the double-experience upgrade adds one more multiple.
   */
  public static void gainExp(int amount)
  {
    if (counters[3] <= 0)
      return;
    hitCount += (amount * (1 + expValue));
    // Each level needs 4 * (level^2 + 13 * level) experience
    int threshold = 4 * (counters[0] * counters[0] + 13 * counters[0]);
    if (threshold <= hitCount)
    {
      counters[0]++;
      // Experience does not carry over. Anything above the threshold is lost, so one large gain
      // such as 99999 raises the level by exactly one.
      hitCount = 0;
      // Levelling up restores counters[3] from counters[4] and counters[5] from counters[6].
      counters[3] = counters[4];
      counters[5] = counters[6];
      // counters[7] grows by 2 up to level 5, 3 up to 10, 4 up to 15, 5 up to 20 and 6 above that.
      // The "> 20" branch catches every higher level first, so the +7 branch is never reached.
      if (counters[0] >= 0 && counters[0] <= 5)
      {
        counters[7] += 2;
      }
      else if (counters[0] > 5 && counters[0] <= 10)
      {
        counters[7] += 3;
      }
      else if (counters[0] > 10 && counters[0] <= 15)
      {
        counters[7] += 4;
      }
      else if (counters[0] > 15 && counters[0] <= 20)
      {
        counters[7] += 5;
      }
      else if (counters[0] > 20)
      {
        counters[7] += 6;
      }
      else if (counters[0] > 26 && counters[0] <= 30)
      {
        counters[7] += 7;
      }
      GameCanvas.attackFx = true;
    }
  }

  /**
   * True when any bit of keyMask is set in inputFlags, so a mask that joins several keys matches
   * any one of them.
   */
  static boolean isKeyHeld(int keyMask)
  {
    if ((inputFlags & keyMask) != 0)
      return true;
    return false;
  }

  /**
   * Fills the screen with flashColor for one frame after flashPending is set, then clears the
   * request.
   */
  private static void applyFlash()
  {
    if (flashPending)
    {
      clearScreen(flashColor);
      flashPending = false;
    }
  }

  /**
   * Asks whether to turn on music. Step 0 runs the wipe until drawWipe reports it is done, then
   * step 1 shows the question. Either answer moves on to state 6 and resets the step to 0 for the
   * next visit.
   */
  private void updateConfirmMusic()
  {
    switch (cursorTarget)
    {
      case 0:
        if (drawWipe(1))
        {
          cursorTarget = 1;
          return;
        }
        break;
      case 1:
        graphics.drawImage(cutImages[0], 0, 0, 20);
        graphics.setClip(cursorX2, cursorY, 22, 54);
        graphics.drawImage(cursorImage2, cursorX2, cursorY, 0);
        drawClippedText("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, screenHeight - lineHeight - 12, 0xffe45f, 0);
        drawOptions("\u662f", "\u5426");
        if (isOkPressed())
        {
          gameState2 = 6;
          // isTouchEnabled records the player's choice here: OK sets it to true and starts track
          // 0, and Back sets it to false.
          isTouchEnabled = true;
          GameCanvas.startMusic(0);
          cursorTarget = 0;
          return;
        }
        else if (isBackPressed())
        {
          gameState2 = 6;
          isTouchEnabled = false;
          cursorTarget = 0;
        }
        break;
      default:
        break;
    }
  }


  /**
   * Logo splash. frameSub advances once every 5 frames, so after nine advances (45 frames) the
   * state moves to 8 and both counters are reset.
   */
  private static void updateSplash()
  {
    clearScreen(0);
    // Centres a 174x93 clip, for example x = (240 - 174) >> 1 = 33 on a 240-wide screen.
    setClipRect((screenWidth - 174) >> 1, (screenHeight - 93) >> 1, 174, 93);
    frameCount++;
    if (frameCount % 5 == 0)
    {
      frameSub++;
      if (frameSub > 8)
      {
        gameState2 = 8;
        frameCount = 0;
        frameSub = 0;
      }
    }
  }

  /**
   * One gameplay frame. The order of checks sets priority: a pending purchase, the key 1 menu, a
   * pending message, a cutscene, OK to pause, then Back. Each of these returns before any world
   * update.
   */
  private void updateGame()
  {
    if (actionPending)
    {
      PurchaseFlow.update();
      return;
    }
    if (isKeyHeld(1))
    {
      gameState2 = 26;
      topItem = 2;
      return;
    }
    if (messagePending)
    {
      gameState2 = 16;
      return;
    }
    // During a cutscene only the camera, music, sprites and overlays are drawn. Player, enemy and
    // trigger logic is frozen.
    if (cutscenePlaying)
    {
      followFocus(SpriteManager.focusX, SpriteManager.focusY);
      startMusic(0);
      SpriteManager.drawAll();
      drawCutscene();
      drawHint();
      return;
    }
    if (isKeyHeld(32768))
    {
      pauseGame();
      gameState2 = 9;
      initRoute(3, 1);
      // -1 is the starting frame count for state 9.
      frameCount = -1;
      return;
    }
    if (isKeyHeld(65536))
    {
      gameState2 = 23;
      return;
    }
    // The camera follows focus after the sprite update, so it tracks this frame's positions. The
    // flash runs after the overlays and covers them for that frame.
    spriteManager.update();
    followFocus(SpriteManager.focusX, SpriteManager.focusY);
    updateScene();
    startMusic(0);
    SpriteManager.drawAll();
    drawStatusBar();
    drawHint();
    updatePlayer();
    updateEnemies();
    updateItems();
    updateEffects();
    updateTriggers();
    applyFlash();
    updateCamera();
    drawMessages();
    if (cooldown > 0)
      cooldown--;
    checkGameOver();
  }

  private static boolean isOkPressed()
  {
    return isKeyHeld(0x8000);
  }
  private static boolean isBackPressed()
  {
    return isKeyHeld(0x10000);
  }

  private static boolean isUpPressed() { return isKeyHeld(0x404); }

  /**
   * Draws hintKey over hintImage, switching between two frames every 3 ticks.
   */
  private void drawHint()
  {
    if (!showHint)
      return;
    // Two-frame blinking key hint in the lower left corner
    if (hintTick % 6 < 3)
    {
      graphics.setClip(12, 272, 25, 27);
      graphics.drawImage(hintImage, 12, 257, 20);
      drawHintKey(17, 275, hintKey);
    }
    else
    {
      graphics.setClip(12, 275, 25, 27);
      // The second frame sits 25 pixels further left in the same strip and 3 pixels lower.
      graphics.drawImage(hintImage, -13, 260, 20);
      drawHintKey(17, 278, hintKey);
    }
    hintTick++;
  }

  /**
   * Upgrade shop. The list runs from interactState 1 to 5: entries 1 to 4 open a yes/no
   * confirmation paid in coinCount2, and entry 5 starts PurchaseFlow in mode 1.
   */
  private void updateIntro()
  {
    clearScreen(536648);
    if (actionPending)
    {
      PurchaseFlow.update();
      return;
    }
    // topItem 0 or 1 picks a blinking result line from secondTextTable: 0 follows a purchase and 1
    // follows a shortfall.
    if (topItem == 0 || topItem == 1)
    {
      graphics.setFont(font);
      if (blinkTick % 10 < 5)
        drawClippedText(secondTextTable[topItem], screenWidth - (screenWidth / 4) * 3, 20, 0x00000000, 0x00ff0000);
      else if (blinkTick % 10 >= 10 && blinkTick % 10 < 30)
      {
        drawClippedText(secondTextTable[topItem], screenWidth - (screenWidth / 4) * 3, 20, 0x00000000, 0x00ff0000);
        if (blinkTick % 10 == 30)
          blinkTick = 0;
      }
      blinkTick++;
    }
    if (introActive)
    {
      TextPager.drawPage(graphics, choiceLabels[interactState], 0xffffff, 0, (screenHeight - 150) >> 1, screenWidth, screenHeight);
      if (TextPager.isPageDone())
      {
        TextPager.drawOptions(graphics, "\u662f", "\u5426");
        // coinCount acts as a one-frame guard. It is set to 1 only after the options are drawn, so
        // the key press that opened the dialog is not read as its answer.
        if (coinCount == 1)
        {
          if (GameCanvas.isKeyHeld(49184))
          {
            // The price is checked before the upgrade is applied and coins are taken only on
            // success. Not having enough coins leaves the balance unchanged and sets topItem to 1.
            if (coinCount2 >= coinPrices[interactState])
            {
              switch (interactState)
              {
                case 1:
                  attackUpgrades++;
                  break;
                case 2:
                  expValue++;
                  break;
                case 3:
                  // Gaining 99999 experience always gives exactly one level, because gainExp drops
                  // any overflow. Nothing is gained while counters[3] is 0.
                  gainExp(99999);
                  break;
                case 4:
                  magicUpgrades++;
                  break;
              }
              coinCount2 -= coinPrices[interactState];
              topItem = 0;
            }
            else
              topItem = 1;
            coinCount = 0;
            introActive = false;
            TextPager.setLayoutPending(false);
          }
          else if (GameCanvas.isKeyHeld(65536))
          {
            coinCount = 0;
            introActive = false;
            TextPager.setLayoutPending(false);
          }
        }
        coinCount = 1;
      }
    }
    else
    {
      // Both images load lazily once. A failed load is ignored, so they can stay null.
      try
      {
        if (logoImage == null)
          logoImage = Image.createImage("/MsgChoose.png");
        if (backgroundImage == null)
          backgroundImage = Image.createImage("/splash2.png");
      }
      catch (Exception _ex)
      {
      }
      graphics.setColor(0);
      graphics.setFont(font);
      drawClippedText("\u592a\u6781\u5e01\u4e3a\uff1a".concat(String.valueOf(coinCount2)), screenWidth - (screenWidth / 4) * 3, 0, 0, 0xffffff);
      drawClippedText("\u5347\u7ea7\u653b\u51fb\u529b2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20), 0, 0xffffff);
      drawClippedText("\u5347\u7ea7\u7ecf\u9a8c\u503c2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 40), 0, 0xffffff);
      drawClippedText("\u4eba\u7269\u7b49\u7ea7\u53471\u7ea7", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 60), 0, 0xffffff);
      drawClippedText("\u5347\u7ea7\u9b54\u6cd5\u653b\u51fb\u529b2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 80), 0, 0xffffff);
      drawClippedText(" \u5145\u503c\u592a\u6781\u5e01", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 100), 0, 0xffffff);
      drawBottomBar();
      drawOptions("\u786e\u5b9a", "\u8fd4\u56de");
      if ((inputFlags & 0x10000) != 0)
      {
        gameState2 = 7;
        return;
      }
      // The cursor moves in 20-pixel steps matching the text rows, for example row 2 is 40 pixels
      // below the base row.
      graphics.setClip(20, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20 * interactState), 25, 25);
      graphics.drawImage(logoImage, 20, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20 * interactState), 0);
      System.out.println("doubleexp = ".concat(String.valueOf(expValue)));
      if ((inputFlags & 0x404) != 0)
      {
        // Moving up from 1 reaches 0, which then wraps to 5.
        if (interactState >= 1)
          interactState--;
        if (interactState == 0)
          interactState = 5;
      }
      if ((inputFlags & 0x900) != 0)
      {
        // Moving down from 5 reaches 6, which then wraps to 1, so interactState stays between 1
        // and 5.
        if (interactState <= 5)
          interactState++;
        if (interactState == 6)
          interactState = 1;
      }
      if ((inputFlags & 0x4020) != 0 || (inputFlags & 0x8000) != 0)
      {
        switch (interactState)
        {
          case 1:
          case 2:
          case 3:
          case 4:
            introActive = true;
            break;
          case 5:
            PurchaseFlow.mode = 1;
            actionPending = true;
            break;
        }
      }
    }
  }

  /**
   * Rotates the first five entries by one place. reverse moves values[0] to the end, otherwise
   * values[4] moves to the front. Needs at least 5 elements.
   */
  private static void rotateArray(int[] values, boolean reverse)
  {
    int zero = 0;
    if (reverse)
    {
      int first = values[zero];
      for (int k = zero; k < 4; k++)
        values[k] = values[k + 1];
      values[4] = first;
      return;
    }
    int last = values[4];
    for (int k = 4; k > zero; k--)
      values[k] = values[k - 1];
    values[zero] = last;
  }

  /**
   * Upgrade screen. Five icons slide between buttonCoords rows: arrowY2 1 or 2 means a slide is
   * running, and colRow goes 2 to 0 or 1 to 2 in steps every 6 frames before pageIndex changes.
   */
  private void drawCaidao()
  {
    clearScreen(0);
    graphics.drawImage(bgImage, 0, 0, 20);
    for (int i = 0; i < 10; i += 2)
    {
      graphics.setClip(buttonCoords[colRow][i], buttonCoords[colRow][i + 1], 45, 44);
      graphics.drawImage(bufferImage, buttonCoords[colRow][i], buttonCoords[colRow][i + 1], 20);
      if (arrowY2 == 0)
      {
        graphics.setClip(buttonCoords[colRow][i] + 7, buttonCoords[colRow][i + 1] + 3, 34, 35);
        graphics.drawImage(bufferImage, buttonCoords[colRow][i] + 7 - 45 - frameCounts[i / 2] * 34, buttonCoords[colRow][i + 1] + 3 - (i == 0 ? 0 : 35), 20);
        continue;
      }
      graphics.setClip(buttonCoords[colRow][i] + 7, buttonCoords[colRow][i + 1] + 3, 34, 35);
      graphics.drawImage(bufferImage, buttonCoords[colRow][i] + 7 - 45 - frameCounts[i / 2] * 34, buttonCoords[colRow][i + 1] + 3 - 35, 20);
    }
    graphics.setClip(173, 93, 53, 19);
    switch (pageIndex)
    {
      case 0:
        graphics.drawImage(bufferImage, 118, 23, 20);
        break;
      case 1:
        graphics.drawImage(bufferImage, 173, 4, 20);
        break;
      case 2:
        graphics.drawImage(bufferImage, 12, 23, 20);
        break;
      case 3:
        graphics.drawImage(bufferImage, 65, 23, 20);
        break;
      case 4:
        graphics.drawImage(bufferImage, 173, 23, 20);
        break;
    }
    drawNumber(hitCount, 145, 196);
    drawNumber(ownedItems[pageIndex], 202, 152);
    // The remaining cost is shown only while the item is below its cap in attrs[pageIndex].
    if (ownedItems[pageIndex] < attrs[pageIndex])
    {
      graphics.setClip(101, 276, 40, 20);
      graphics.drawImage(bufferImage, 101, 226, 20);
      drawNumber(costTable[pageIndex][ownedItems[pageIndex]] - paidSoFar[pageIndex], 120, 302);
    }
    drawOptions(null, "\u5b8c\u6210");
    if (everyNFrames(6))
    {
      if (arrowY2 == 1)
      {
        if (colRow > 0)
          colRow--;
        else
        {
          arrowY2 = 0;
          pageIndex--;
          if (pageIndex < 0)
            pageIndex = 4;
        }
      }
      else if (arrowY2 == 2)
      {
        if (colRow < 2)
          colRow++;
        else
        {
          colRow = 0;
          arrowY2 = 0;
          pageIndex++;
          if (pageIndex > 4)
            pageIndex = 0;
          rotateArray(frameCounts, false);
        }
      }
    }
    // The reverse rotation happens when the slide starts, while the forward rotation happens when
    // it ends, so the icons line up with pageIndex in both directions.
    if (isKeyHeld(1028) && arrowY2 == 0)
    {
      rotateArray(frameCounts, true);
      colRow = 2;
      arrowY2 = 1;
    }
    else if (isKeyHeld(2304) && arrowY2 == 0)
    {
      colRow = 1;
      arrowY2 = 2;
    }
    else if ((defenseLevel & 0x4020) != 0 && arrowY2 == 0 && ownedItems[pageIndex] < attrs[pageIndex])
    {
      // Holding the key for a while spends points in steps of ten
      if (curState > 6 && (costTable[pageIndex][ownedItems[pageIndex]] - paidSoFar[pageIndex]) >= 10)
      {
        if (hitCount >= 10)
        {
          paidSoFar[pageIndex] += 10;
          hitCount -= 10;
        }
      }
      else
      {
        curState++;
        if (hitCount > 0)
        {
          paidSoFar[pageIndex]++;
          hitCount--;
        }
      }
      // Paying enough buys one level and keeps any overpayment toward the next cost.
      if (paidSoFar[pageIndex] >= costTable[pageIndex][ownedItems[pageIndex]])
      {
        paidSoFar[pageIndex] -= costTable[pageIndex][ownedItems[pageIndex]];
        ownedItems[pageIndex]++;
      }
    }
    else if ((defenseLevel & 0x4020) == 0)
      curState = 0;
    if (GameCanvas.isKeyHeld(65536))
    {
      saveProgress();
      gameState2 = 2;
    }
  }

  private static void resetToMenu()
  {
    loadResources(10);
    gameState2 = 5;
    initRoute(0, 1);
    gameState2 = 6;
    menuSelection = 0;
    frameCount = 0;
  }

  /**
   * Reads a big-endian unsigned 16-bit value, for example bytes 0x01 0x2C give 300. At end of
   * stream read returns -1, which shows as 0xff.
   */
  public static int readShort2(InputStream inputStream) throws Exception
  {
    int i = inputStream.read();
    int j = inputStream.read();
    return ((i & 0xff) << 8) | (j & 0xff);
  }

  /**
   * Returns len, or -1 if a read throws. Values read at end of stream are stored as (byte)-1 and
   * are not detected.
   */
  public static int readBytes(InputStream inputStream, byte[] buffers, int offset, int len)
  {
    try
    {
      for (int i = 0; i < len; i++)
        buffers[offset + i] = (byte)inputStream.read();

      return len;
    }
    catch (Exception _ex)
    {
    }
    return -1;
  }

  /**
   * Confirming deletes the "wudangs" store. A store that is missing or fails to delete is ignored,
   * and in-memory data is reset either way.
   */
  private void updateNewGame()
  {
    clearScreen(0);
    graphics.setColor(0xffffff);
    graphics.setFont(font);
    graphics.drawString("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u5c06\u4f1a\u6e05\u7a7a", screenWidth >> 1, 2, 17);
    graphics.drawString("\u4ee5\u524d\u7684\u6e38\u620f\u8bb0\u5f55\uff0c\u5305\u62ec", screenWidth >> 1, 22, 17);
    graphics.drawString("\u5173\u5361\u548c\u9053\u5177\u3002\u662f\u5426\u5f00\u59cb", screenWidth >> 1, 42, 17);
    graphics.drawString("\u65b0\u7684\u6e38\u620f\uff1f", screenWidth >> 1, 62, 17);
    drawOptions("\u662f", "\u5426");
    if (isKeyHeld(32768))
    {
      try
      {
        RecordStore.deleteRecordStore("wudangs");
      }
      catch (RecordStoreNotFoundException _ex)
      {
      }
      catch (RecordStoreException _ex)
      {
      }
      resetData();
      gameState2 = 10;
      return;
    }
    if ((inputFlags & 0x10000) != 0)
    {
      gameState2 = 5;
      return;
    }
  }

  /**
   * Chapter select. fadeTimer is the cursor and wraps between 0 and gold, so only unlocked
   * chapters can be chosen.
   */
  private void updateMenu()
  {
    if (animTick % 20 >= 10 && animTick % 20 >= 15)
      animTick = 0;
    animTick++;
    for (int i = 0; i < chapterTitles.length; i++)
    {
      if (i == fadeTimer)
        drawClippedText(new StringBuffer().append("< ").append(chapterTitles[i]).append(" >").toString(), -1, 4 + i * 20, 0xf9bb38, 0);
      else if (i <= gold)
        drawClippedText(chapterTitles[i], -1, 4 + i * 20, 0x036b8d, 0);
      else
        drawClippedText(chapterTitles[i], -1, 4 + i * 20, 0x646665, 0);
    }
    drawOptions("\u786e\u5b9a", "\u8fd4\u56de");
    if (isKeyHeld(0x1414))
    {
      fadeTimer--;
      if (fadeTimer < 0)
        fadeTimer = gold;
    }
    else if (isKeyHeld(0x2940))
    {
      fadeTimer++;
      if (fadeTimer > gold)
        fadeTimer = 0;
    }
    else if (isKeyHeld(49184))
    {
      gameState2 = 2;
      switch (fadeTimer)
      {
        // Chapter 0 clears stage state and goes to state 10. The other chapters set a start level
        // and an offset and stay in state 2.
        case 0:
          stageIndex = 0;
          levelIndex = 0;
          iconPhase = 0;
          headOffset = 0;
          fontHeight = 0;
          gameState2 = 10;
          return;
        case 1:
          levelIndex = 1;
          iconPhase = 1;
          fontHeight = 14;
          return;
        case 2:
          levelIndex = 4;
          iconPhase = 2;
          fontHeight = 26;
          return;
        case 3:
          levelIndex = 6;
          iconPhase = 3;
          fontHeight = 40;
          return;
        case 4:
          levelIndex = 7;
          iconPhase = 4;
          fontHeight = 42;
          return;
        case 5:
          levelIndex = 9;
          iconPhase = 5;
          fontHeight = 48;
          return;
        case 6:
          levelIndex = 10;
          iconPhase = 6;
          fontHeight = 52;
          return;
        case 7:
          levelIndex = 12;
          iconPhase = 7;
          fontHeight = 56;
          return;
        case 8:
          levelIndex = 14;
          iconPhase = 8;
          fontHeight = 64;
          break;
      }
    }
    else if (isBackPressed())
      gameState2 = 5;
  }

  /**
   * Returns true once every n calls. The counter is shared by all callers.
   */
  private boolean everyNFrames(int n)
  {
    repeatTicks++;
    if (repeatTicks >= n)
    {
      repeatTicks = 0;
      return true;
    }
    return false;
  }

  /**
   * Story script. It moves forward one step when eventTimer reaches delay, so each step waits
   * delay frames. Steps 4, 16 and 18 do not move storyStep on and must be moved elsewhere.
   */
  public static void updateStory(int delay)
  {
    eventTimer++;
    if (eventTimer == delay)
    {
      switch (storyStep)
      {
        case 0:
          cutscenePlaying = true;
          eventTimer = 0;
          sceneChanged = true;
          SpriteManager.sprites[3].setAction(1, 1);
          storyStep++;
          return;
        case 1:
          eventTimer = 0;
          sceneFlag = true;
          sceneChanged = true;
          SpriteManager.sprites[3].setAction(2, 1);
          storyStep++;
          setPending(true, false, 1);
          return;
        case 2:
          eventTimer = 0;
          sceneFlag = true;
          sceneChanged = true;
          if (SpriteManager.sprites[0].action <= 1)
          {
            SpriteManager.sprites[0].setAction(1, 1);
            SpriteManager.sprites[0].setActive(false);
          }
          SpriteManager.sprites[3].setAction(3, 1);
          SpriteManager.sprites[4].setAction(15, 1);
          SpriteManager.sprites[4].posX = 362496;
          SpriteManager.sprites[4].flags[3] = true;
          SpriteManager.sprites[4].setActive(false);
          storyStep++;
          setPending(true, false, 1);
          cutscenePlaying = true;
          return;
        case 4:
          eventTimer = 0;
          SpriteManager.sprites[0].setAction(1, 1);
          return;
        case 5:
          eventTimer = 0;
          storyStep++;
          cutscenePlaying = true;
          return;
        case 6:
          eventTimer = 0;
          storyStep++;
          return;
        case 7:
          cutscenePlaying = true;
          eventTimer = 0;
          storyStep++;
          return;
        case 8:
          eventTimer = 0;
          storyStep++;
          eventStep = 0;
          eventActive = true;
          return;
        case 9:
          eventStep = 17;
          eventTimer = 0;
          storyStep++;
          return;
        case 10:
          cutscenePlaying = true;
          eventTimer = 0;
          storyStep++;
          eventFlag = true;
          sceneChanged = true;
          if (SpriteManager.sprites[0].action == 0)
          {
            SpriteManager.sprites[0].setAction(1, 1);
          }
          SpriteManager.sprites[3].setAction(7, 1);
          return;
        case 11:
          cutscenePlaying = true;
          eventTimer = 0;
          storyStep++;
          return;
        case 12:
          eventTimer = 0;
          storyStep++;
          sceneChanged = true;
          setPending(true, false, 1);
          return;
        case 13:
          eventTimer = 0;
          storyStep++;
          sceneChanged = true;
          setPending(true, false, 1);
          return;
        case 14:
          eventTimer = 0;
          storyStep++;
          sceneChanged = true;
          setPending(true, false, 1);
          cutscenePlaying = true;
          return;
        case 15:
          eventTimer = 0;
          sceneChanged = true;
          setPending(true, false, 1);
          // Step 15 moves on only when stageIndex is 28. Otherwise eventTimer is reset and the
          // step repeats.
          if (stageIndex == 28)
          {
            storyStep++;
            return;
          }
          break;
        case 16:
          eventTimer = 0;
          cutscenePlaying = true;
          if (stageIndex == 38)
          {
            for (int k = 0; k < 4; k++)
            {
              SpriteManager.sprites[10 + k].setAction(1, 1);
            }
            return;
          }
          break;
        case 17:
          eventTimer = 0;
          sceneChanged = true;
          storyStep++;
          for (int k = 0; k < 4; k++)
          {
            SpriteManager.sprites[21 + k].flags[3] = false;
          }
          for (int k = 0; k < 4; k++)
          {
            SpriteManager.sprites[29 + k].setAction(2, 1);
            SpriteManager.sprites[40 + k].setAction(0, 1);
          }
          SpriteManager.sprites[33].setAction(0, 1);
          SpriteManager.sprites[34].setAction(2, 1);
          SpriteManager.sprites[35].setAction(1, 1);
          SpriteManager.sprites[44].setAction(0, 1);
          return;
        case 18:
          eventTimer = 0;
          sceneChanged = true;
          return;
        case 19:
          eventTimer = 0;
          sceneChanged = true;
          storyStep++;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sets gameState2 to 5 after initRoute, so whatever state initRoute may have set is overwritten.
   */
  private static void enterState(int state)
  {
    initRoute(state, 1);
    gameState2 = 5;
    gameStage = 5;
    frameCount = 1;
  }
}
