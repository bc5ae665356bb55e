import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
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
  public static String[] itemNames;
  public static String[] itemDescriptions;
  static int iconPhase;
  String[] infoTexts;
  String[] chapterTitles;
  public static int cooldown;
  static boolean eventFlag;
  public static boolean showHint;
  byte curState;
  int[] paidSoFar;
  static int hitCount;
  int[][] costTable;
  static int[] ownedItems;
  int[] attrs;
  int animTick;
  public static int coinCount;
  public static String[] choiceLabels;
  public static String[] secondTextTable;
  public static Image logoImage;
  public static int interactState;
  public static boolean bonusFlag;
  public static Image backgroundImage;
  public static boolean purchasePending;
  public static int coinCount2;
  public static int topItem;
  public int blinkTick;
  public static int[] coinPrices;
  public static boolean introActive;
  Image bgImage;
  Image bufferImage;
  public static boolean autoRepeat;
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
  static boolean flashPending;
  int hintTick;
  static int hintKey;
  public static boolean attackFx;
  int colRow;
  int arrowY2;
  public static boolean scrollLocked;
  int headOffset;
  int fontHeight;
  public static boolean messagePending;
  public static boolean isTouchEnabled;
  public static boolean actionPending;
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
  public static Image[] cutImages = new Image[3];
  public static Image hintImage;
  public static int[] counters;
  public static Image cursorImage2;
  public static boolean eventPending;
  public static int sceneId;
  public static int cursorX2;
  public static int cursorY;
  int pageIndex;
  public static int fadeTimer;
  int repeatTicks;
  static int screenWidth;
  int activeItem;
  int cursorRow;
  public static boolean levelDone;
  public static boolean dialogShowing;
  public static int gameMode;
  int frameTick;
  int[] enemyHp;
  int[] enemyMp;
  String[] menuLabels;
  String[] ending;
  static int levelGoal;
  static int fadeLevel;
  String[] chapterText;
  String[] chapterText2;
  public static int[] mapTiles;
  public static int[] mapAttributes;
  public static int[] flags;
  static int animFrame4;
  static boolean hasPending;
  static boolean animating;
  static int eventState;
  static boolean cursorVisible;
  byte animPhase;
  byte menuPage;
  public static boolean gameStarted;
  public static boolean extraMode;
  String[] aboutLines;
  static boolean isPaused;
  public static int cameraX2;
  String[] aboutLines2;
  String[] creditLines;
  int offsetX;
  int offsetY;
  public static int battleRound;
  static int pendingAction;
  public static int actionCode;
  int currentLevel;
  static int barWidth;
  public long frameStartTime;
  int fontWidth;
  static int confirmState;
  public static boolean canSave;
  static boolean busy;
  private static boolean resumeLever;
  public static boolean hasFocus;
  public static byte keyState;
  public static byte[] scriptBytes;
  public static byte[][] imageData;
  public static int playerIndex;
  public static byte damageType;
  static int frameRate;
  public static int hpRegen;
  public static int keyReleased;
  // Route 3 is the pause menu (codes as handleKey takes them); routes 0 and 5 list the title's codes.
  private static int[][] routes = {{39, 30, 1, 2, 3, 4, 5, 0, 0}, null, null, {39, 1, 2, 3, 4, 5, 0, 36}, null, {39, 30, 1, 2, 3, 4, 5, 0, 0}};
  public static int[] currentRoute;
  public static int[] goodsIds;
  public static int[] goodsLevels;
  public static int cellHeight;
  public static int cellSize;
  private static Image[] fixedImages;
  int animFrame3;
  public static int[] bonusValues;
  private int decodeMask;
  private static int decodeState;
  int posX;
  int posY;
  public static boolean activeFlag;
  int[] valueTable;
  int[] indexTable;
  String[] textLines;
  public static String[] messageTexts;
  public static String[] promptTexts;
  static int stepCounter;
  static boolean inputLocked;
  static boolean repaintPending;
  static int timerValue;
  static boolean overlayShown;
  public static boolean optionFlag;
  byte modeFlag;
  int[] stats;
  int[][] statTable;
  static int[] sharedValues;
  int subMenuTimer;
  public static String[] menuTitles;
  public static Image titleImage;
  public static int selectedIndex;
  public static boolean soundLoaded;
  byte dialogType;
  int scrollOffset;
  String[] optionLabels;
  static int menuMax;
  public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[1];
  public static Graphics backGraphics;
  public String[] mainMenuTexts;
  static String[] backLabels;
  static int menuCursor;
  public static Player[] players = new Player[1];
  public static Image swordImage;
  public static Image backImage;
  public static Image buttonImage2;
  public static Image buttonImage3;
  public static byte[] musicData = new byte[1];
  public static byte menuMode;
  public static byte[][] soundData = new byte[1][];
  public static Image chooseImage;
  public static Image iconImage2;
  public static Image iconImage3;
  public static Image doorImage;
  public static Image fireImage;
  public static Image flameImage;
  public static Image floorImage;
  public static Image goImage;
  public static Image goHoverImage;
  public static Image archerImage;
  public static Image grassImage;
  public static int hpMax;
  public static int mpMax;
  // /s.mid: one track of 27 bytes, played as audio/midi (dialogTexts[0]).
  public static int[] saveSlots = {27, 0};
  public static int loadStep;
  public static int loadMode;
  public static int[][] goodsTable;
  public static int[] cellHeight2;
  public static Image attackBarImage;
  public static Image backBuffer;
  public Image arrowImage;
  public Image arrowImageAlt;
  public static Image cursorImageAlt;
  public static Image[][] levelTileImages;
  public static Image ceoImage;
  public static Image panelImage2;
  public static Image fireEffectImage;
  public static Image arrowImage3;
  public static Image bladeImage;
  public static Image levelUpImage;
  public static Image flashImage;
  public static Image logoTextImage;
  public static Image magicImage;
  public static Image magicImage2;
  public static Image npcImage;
  public static Image portraitImageAlt;
  public static Image hpBarImage;
  public static Image masterImage;
  public static Image expBarImage;
  public static Image bossImage;
  public static Image digitImage;
  public static Image arrowImage4;
  public static Image chestImage;
  public static String[] dialogTexts = {"audio/midi"};
  public static Image coinImage;
  public static Image scrollImageAlt;
  public static Image weaponImage;
  public static Image armorImage;
  public static Image mainCharImage;
  public static Image helmImage;
  public static String soundLabel;
  private int spareCounter;
  int tickValue;
  int stepValue;
  public static boolean flagActive;
  public static int globalCounter;
  public static String[] messageLines;
  String[] endingLines;
  public static boolean finishedLoading;
  int[][] valueGrid;
  int[] valueList;
  int itemCount;
  byte stateByte;
  public static int sharedCounter;
  public static int sharedValue;
  byte modeByte;
  static boolean levelComplete;
  int cursorFrame;
  int maxFrames;
  public static int bottomBarY;
  public static int introFrame;
  static byte skillIndex;
  int[] damageList;
  public static int animCounter;
  int animFrame;
  public static int[] inventory;
  public static int coinCount3 = 10;
  public static int chapterIndex;
  static int cameraY2;
  public static boolean cameraLocked;
  static int titleX = 5;
  static int titleY = 33;
  static int dialogPhase;
  private static String[] bundleStrings;
  private int resourceOffset = 0;
  private Image bufferedFrame;
  private long decodeSeed;
  int cursorX;
  int animFrame2;
  int menuIndex2;
  public static boolean active;
  public static int[] flagValues;
  static int animPhase2;
  byte viewMode;
  public static boolean ready;
  public static int timer;
  public static int[] stageFlags;
  public static boolean tipShown;
  byte direction;
  Image frameImage;
  static boolean attacking;
  public static int targetIndex;
  private static GameCanvas instance;
  boolean isDead;
  public static int attackOffset;
  public int mouseX;
  public int mouseY;
  public int dragX;
  public int dragY;
  public static boolean initFlags;
  public static int bannerX;
  public static int bannerY;
  public static int bannerW;
  public static int bannerH;
  static int jumpVelocity;
  public static boolean duluOnFlag;
  static boolean guarding;
  public static boolean isCompleted;
  public static Image cursorImage;
  public static int nextEvent;
  private int bufferSize;
  private long deadline;
  private static long elapsedMillis;
  private byte cipherKeyByte = 2;
  private int decodeIndex;
  private int decodeStep;
  public static String[] labelsA;
  public static String[] helpTexts;
  public static int leftX;
  public static int cursorBaseX;
  public static int cursorBaseY;
  public static int arrowX;
  public static int arrowY;
  public static int menuIndex;
  public static int rowIndex;
  public static int mpCost;
  public static String[] attackSkillNames;
  public static int menuItemWidth;
  public static int menuItemHeight;
  static int digitHundreds;
  static int digitOnes;
  static int digitThousands;
  static int digitTens;
  public static Image arrowImage2;
  public int[][] mapConfig;
  private static String[] checkValues;
  private static byte[] data;
  private int blockSize;
  private long bufferLimit;
  private static long hashOffset;
  private static MIDlet midlet;
  private byte formatVersion = 2;
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  private int sha1H0;
  private int sha1H1;
  private int sha1H2;
  private int sha1H3;
  private int sha1H4;
  private long sha1BitCount;
  private int sha1BufferPos;
  private byte[] sha1Buffer;
  private int[] sha1Words;
  private static int startedCount;
  private static long expectedHash5 = 19526L;
  private static long expectedHash7 = -1316284852L;
  private static int expectedHash8 = 19526;
  public static int keyCount;
  public static int comboTimer;
  public static int stateTimer;
  public static final java.util.Random random = new java.util.Random();
  // Per level: experience per kill, base contact damage and enemy defence.
  static int[] levelExp = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
  static int[] contactDamage = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
  static int[] levelDefense = new int[16];
  // World x in pixels where the event script's states fire.
  static int[] triggerX = {100, 100, 100, 300, 1416, 100, 100, 100, 100, 100};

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
      attackFx = true;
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
        drawStatusBar("\u662f", "\u5426");
        if (isOkPressed())
        {
          gameState2 = 6;
          // isTouchEnabled records the player's choice here: OK sets it to true and starts track
          // 0, and Back sets it to false.
          isTouchEnabled = true;
          startPlayer(0);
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
    if (purchasePending)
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
    if (actionPending)
    {
      drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
      startPlayer(0);
      SpriteManager.draw();
      drawMenuPage();
      drawHint();
      return;
    }
    if (isKeyHeld(32768))
    {
      resetActionState(2);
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
    drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
    drawStageHints();
    startPlayer(0);
    SpriteManager.draw();
    drawHud();
    drawHint();
    drawBlinkingText();
    playFlashAnim();
    playTouchAnim();
    updateEffectAnim();
    updateDailyBonus();
    applyFlash();
    updateBanners();
    drawMessage();
    if (cooldown > 0)
      cooldown--;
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
      drawIcon(17, 275, hintKey);
    }
    else
    {
      graphics.setClip(12, 275, 25, 27);
      // The second frame sits 25 pixels further left in the same strip and 3 pixels lower.
      graphics.drawImage(hintImage, -13, 260, 20);
      drawIcon(17, 278, hintKey);
    }
    hintTick++;
  }

  /**
   * Upgrade shop. The list runs from interactState 1 to 5: entries 1 to 4 open a yes/no
   * confirmation paid in coinCount2, and entry 5 starts PurchaseFlow in mode 1.
   */
  private void updateShop()
  {
    clearScreen(536648);
    if (purchasePending)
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
          if (isKeyHeld(49184))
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
          else if (isKeyHeld(65536))
          {
            coinCount = 0;
            introActive = false;
            TextPager.setLayoutPending(false);
          }
        }
        else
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
      drawStatusBar("\u786e\u5b9a", "\u8fd4\u56de");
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
            purchasePending = true;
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
    drawStatusBar(null, "\u5b8c\u6210");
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
    if (isKeyHeld(65536))
    {
      performSave();
      gameState2 = 2;
    }
  }

  private static void resetToMenu()
  {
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
    drawStatusBar("\u662f", "\u5426");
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
      resetStats();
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
    drawStatusBar("\u786e\u5b9a", "\u8fd4\u56de");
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
          levelGoal = 0;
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
   * delay frames. Steps 4, 16 and 18 do not move sceneId on and must be moved elsewhere.
   */
  public static void updateIntro(int delay)
  {
    eventTimer++;
    if (eventTimer == delay)
    {
      switch (sceneId)
      {
        case 0:
          actionPending = true;
          eventTimer = 0;
          scrollLocked = true;
          SpriteManager.sprites[3].setState(1, 1);
          sceneId++;
          return;
        case 1:
          eventTimer = 0;
          eventPending = true;
          scrollLocked = true;
          SpriteManager.sprites[3].setState(2, 1);
          sceneId++;
          setPending(true, false, 1);
          return;
        case 2:
          eventTimer = 0;
          eventPending = true;
          scrollLocked = true;
          if (SpriteManager.sprites[0].state <= 1)
          {
            SpriteManager.sprites[0].setState(1, 1);
            SpriteManager.sprites[0].setFacing(false);
          }
          SpriteManager.sprites[3].setState(3, 1);
          SpriteManager.sprites[4].setState(15, 1);
          SpriteManager.sprites[4].posX = 362496;
          SpriteManager.sprites[4].flags[3] = true;
          SpriteManager.sprites[4].setFacing(false);
          sceneId++;
          setPending(true, false, 1);
          actionPending = true;
          return;
        case 3:
          eventTimer = 0;
          sceneId++;
          return;
        case 4:
          eventTimer = 0;
          SpriteManager.sprites[0].setState(1, 1);
          return;
        case 5:
          eventTimer = 0;
          sceneId++;
          actionPending = true;
          return;
        case 6:
          eventTimer = 0;
          sceneId++;
          return;
        case 7:
          actionPending = true;
          eventTimer = 0;
          sceneId++;
          return;
        case 8:
          eventTimer = 0;
          sceneId++;
          barWidth = 0;
          levelComplete = true;
          return;
        case 9:
          barWidth = 17;
          eventTimer = 0;
          sceneId++;
          return;
        case 10:
          actionPending = true;
          eventTimer = 0;
          sceneId++;
          eventFlag = true;
          scrollLocked = true;
          if (SpriteManager.sprites[0].state == 0)
          {
            SpriteManager.sprites[0].setState(1, 1);
          }
          SpriteManager.sprites[3].setState(7, 1);
          return;
        case 11:
          actionPending = true;
          eventTimer = 0;
          sceneId++;
          return;
        case 12:
          eventTimer = 0;
          sceneId++;
          scrollLocked = true;
          setPending(true, false, 1);
          return;
        case 13:
          eventTimer = 0;
          sceneId++;
          scrollLocked = true;
          setPending(true, false, 1);
          return;
        case 14:
          eventTimer = 0;
          sceneId++;
          scrollLocked = true;
          setPending(true, false, 1);
          actionPending = true;
          return;
        case 15:
          eventTimer = 0;
          scrollLocked = true;
          setPending(true, false, 1);
          // Step 15 moves on only when levelGoal is 28. Otherwise eventTimer is reset and the
          // step repeats.
          if (levelGoal == 28)
          {
            sceneId++;
            return;
          }
          break;
        case 16:
          eventTimer = 0;
          actionPending = true;
          if (levelGoal == 38)
          {
            for (int k = 0; k < 4; k++)
            {
              SpriteManager.sprites[10 + k].setState(1, 1);
            }
            return;
          }
          break;
        case 17:
          eventTimer = 0;
          scrollLocked = true;
          sceneId++;
          for (int k = 0; k < 4; k++)
          {
            SpriteManager.sprites[21 + k].flags[3] = false;
          }
          for (int k = 0; k < 4; k++)
          {
            SpriteManager.sprites[29 + k].setState(2, 1);
            SpriteManager.sprites[40 + k].setState(0, 1);
          }
          SpriteManager.sprites[33].setState(0, 1);
          SpriteManager.sprites[34].setState(2, 1);
          SpriteManager.sprites[35].setState(1, 1);
          SpriteManager.sprites[44].setState(0, 1);
          return;
        case 18:
          eventTimer = 0;
          scrollLocked = true;
          return;
        case 19:
          eventTimer = 0;
          scrollLocked = true;
          sceneId++;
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

    private void drawSlidingPanels() {
        // Centres a 104-pixel area on screen. Each step moves the two 16-pixel doors 10 pixels
        // further apart, and the dark fills shrink to match.
        int x = screenWidth - 104 >> 1;
        int y = screenHeight - 104 >> 1;
        clearScreen(0);
        switch (animFrame3) {
            case 0:
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 34, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 46, y, 57, 81);
                graphics.setClip(x + 30, y, 16, 81);
                // Both halves use the same door image; the left copy is shifted 16 pixels left
                // inside its clip, so each clip shows a different half.
                graphics.drawImage(fixedImages[1], (x + 30) - 16, y, 20);
                graphics.setClip(x + 34, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 34, y, 20);
                break;

            case 1:
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 24, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 56, y, 47, 81);
                graphics.setClip(x + 40, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 40) - 16, y, 20);
                graphics.setClip(x + 24, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 24, y, 20);
                break;

            case 2:
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 14, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 66, y, 37, 81);
                graphics.setClip(x + 50, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 50) - 16, y, 20);
                graphics.setClip(x + 14, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 14, y, 20);
                break;

            case 3:
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 4, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 76, y, 27, 81);
                graphics.setClip(x + 60, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 60) - 16, y, 20);
                graphics.setClip(x + 4, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 4, y, 20);
                break;

            case 4:
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 2, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 86, y, 17, 81);
                graphics.setClip(x + 70, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 70) - 16, y, 20);
                graphics.setClip(x + 2, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 2, y, 20);
                break;

            case 5:
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 2, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 96, y, 7, 81);
                graphics.setClip(x + 80, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 80) - 16, y, 20);
                graphics.setClip(x + 2, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 2, y, 20);
                break;

            case 6: // '\006'
            case 7: // '\007'
                graphics.drawImage(fixedImages[0], x, y, 20);
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 2, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 96, y, 7, 81);
                graphics.drawImage(fixedImages[2], x + 61, y + 12, 20);
                graphics.setClip(x + 80, y, 16, 81);
                graphics.drawImage(fixedImages[1], (x + 80) - 16, y, 20);
                graphics.setClip(x + 2, y, 16, 81);
                graphics.drawImage(fixedImages[1], x + 2, y, 20);
                break;

            // Frames 8 to 10 show only the final image, with no doors drawn.
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                graphics.drawImage(fixedImages[3], x, y, 20);
                break;
        }
        // Steps one frame every 5 ticks. After frame 10 it resets and moves to state 14.
        if (everyNFrames(5)) {
            if (animFrame3 < 10) {
                animFrame3++;
            } else {
                animFrame3 = 0;
                gameState2 = 14;
            }
        }
    }

    public static void clearScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static final void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    // Reveals the first cut image through a growing band: horizontal for 0, vertical otherwise.
    private static boolean drawWipe(int direction) {
        clearScreen(0);
        if (direction == 0) {
            // The band stays centred: with a height of 208 and frameRate at 40, the clip runs from
            // y = 84 with height 40. It grows 4 pixels a frame and reports done once it is larger
            // than the screen.
            graphics.setClip(0, screenHeight - frameRate >> 1, screenWidth, frameRate);
            graphics.drawImage(cutImages[0], 0, 0, 20);
            // The cursor image is drawn after the band has been clipped again to its 22x54 box, so
            // it shows at every step.
            graphics.setClip(cursorX2, cursorY, 22, 54);
            graphics.drawImage(cursorImage2, cursorX2, cursorY, 0);
            frameRate += 4;
            if (frameRate > screenHeight) {
                return true;
            }
        } else {
            graphics.setClip(screenWidth - frameRate >> 1, 0, frameRate, screenHeight);
            graphics.drawImage(cutImages[0], 0, 0, 20);
            graphics.setClip(cursorX2, cursorY, 22, 54);
            graphics.drawImage(cursorImage2, cursorX2, cursorY, 0);
            frameRate += 4;
            if (frameRate > screenWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports load failure as false and leaves the slot unchanged.
     */
    private static boolean loadImage(int slot, String resourcePath) {
        try {
            cutImages[slot] = Image.createImage(resourcePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setupLevel() {
        // levelGoal and fontWidth give each level its starting values; level 0 also clears the
        // five bonus values.
        eventTimer = 0;
        switch (levelIndex) {
            case 0:
                sceneId = 0;
                levelGoal = 0;
                fontWidth = 0;
                scrollLocked = true;
                eventPending = true;
                for (int i = 0; i < 5; i++) {
                    bonusValues[i] = 0;
                }
                break;

            case 1:
                sceneId = 10;
                levelGoal = 10;
                fontWidth = 64;
                scrollLocked = true;
                break;

            case 2:
                sceneId = 13;
                levelGoal = 14;
                fontWidth = 94;
                scrollLocked = true;
                break;

            case 3: // '\003'
                sceneId = 15;
                levelGoal = 20;
                fontWidth = 122;
                break;

            case 4: // '\004'
                sceneId = 15;
                levelGoal = 22;
                fontWidth = 146;
                scrollLocked = true;
                break;

            case 5: // '\005'
                sceneId = 15;
                levelGoal = 27;
                fontWidth = 176;
                break;

            case 6: // '\006'
                sceneId = 16;
                levelGoal = 31;
                fontWidth = 234;
                break;

            case 7: // '\007'
                sceneId = 17;
                levelGoal = 43;
                fontWidth = 324;
                scrollLocked = true;
                break;

            case 8: // '\b'
                sceneId = 17;
                levelGoal = 45;
                fontWidth = 334;
                scrollLocked = true;
                break;

            case 9: // '\t'
                sceneId = 17;
                levelGoal = 47;
                fontWidth = 370;
                scrollLocked = true;
                break;

            case 10: // '\n'
                sceneId = 18;
                levelGoal = 53;
                fontWidth = 408;
                scrollLocked = true;
                break;

            case 11: // '\013'
                sceneId = 18;
                levelGoal = 58;
                fontWidth = 430;
                scrollLocked = true;
                break;

            case 12: // '\f'
                sceneId = 18;
                levelGoal = 62;
                fontWidth = 486;
                scrollLocked = true;
                break;

            case 13: // '\r'
                sceneId = 19;
                levelGoal = 63;
                fontWidth = 488;
                scrollLocked = true;
                break;

            case 14: // '\016'
                sceneId = 20;
                levelGoal = 68;
                fontWidth = 526;
                scrollLocked = true;
                break;

            case 15: // '\017'
                sceneId = 20;
                levelGoal = 70;
                fontWidth = 546;
                scrollLocked = false;
                break;
        }
        stopAllPlayers();
        playerIndex = 0;
        isPaused = true;
        busy = false;
        levelDone = false;
        gameMode = playerIndex;
        gameStarted = false;
        // Level 0 always starts at 0 here, even though the switch above set the same values.
        if (levelIndex == 0) {
            levelGoal = 0;
            fontWidth = 0;
        }
        setSelection(-1);
        // Setup is spread across calls to render. Step 0 loads the script, step 1 loads the tiles
        // and level flags and jumps to 7, and step 7 draws the transition until something outside
        // this method moves confirmState on. Step 8 enters play (state 7), and any other value
        // moves forward by one.
        if (confirmState == 0) {
            damageType = 0;
            loadScript("/script" + levelIndex + ".bin");
            // The level script has to be loaded into scriptBytes before SpriteManager reads it.
            SpriteManager.load(scriptBytes, scriptBytes.length);
            SpriteManager.swapBuffers(false);
            if (frameCount == 0) {
                hasFocus = true;
                frameCount = 1;
            }
            confirmState = 1;
            barWidth = 17;
            clearScreen(0);
            return;
        }
        if (confirmState == 1) {
            playerIndex = 0;
            hasFocus = true;
            SpriteManager.cameraX = 0;
            SpriteManager.cameraY = 0;
            gameStarted = false;
            loadTileImage("/p" + levelIndex + ".bin");
            // These flags depend on levelGoal as well as levelIndex, so for levels 0, 1, 3, 5 and
            // 6 they are set only when that level's starting value is still in place.
            if (levelIndex == 0 && levelGoal == 0) {
                actionPending = true;
            } else if (levelIndex == 1 && levelGoal == 10) {
                actionPending = true;
            } else if (levelIndex == 3 && levelGoal == 20) {
                actionPending = true;
                scrollLocked = false;
            } else if (levelIndex == 5 && levelGoal == 27) {
                scrollLocked = false;
            } else if (levelIndex == 6 && levelGoal == 31) {
                actionPending = true;
                scrollLocked = false;
                extraMode = true;
            } else if (levelIndex == 7) {
                extraMode = true;
            } else if (levelIndex == 8) {
                actionPending = true;
                extraMode = true;
            } else if (levelIndex == 9) {
                extraMode = true;
                actionPending = true;
            } else if (levelIndex == 10) {
                extraMode = true;
                actionPending = true;
            } else if (levelIndex == 12) {
                actionPending = true;
            } else if (levelIndex == 14) {
                actionPending = true;
            } else if (levelIndex == 15) {
                actionPending = true;
                scrollLocked = false;
            }
            SpriteManager.clearCache();
            spriteManager.refresh();
            confirmState = 7;
        }
        if (confirmState == 7) {
            drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
            SpriteManager.draw();
            drawBottomBar();
            drawTransition(screenWidth / 16, 2);
            return;
        }
        if (confirmState == 8) {
            confirmState = 0;
            frameCount = 0;
            gameState2 = 7;
            // The else branch also advances confirmState for values such as 2 to 6 and 9 and
            // higher.
            return;
        } else {
            confirmState++;
            return;
        }
    }

    static final int readUnsignedShort(byte data[], int offset) {
        // Rebuilds a big-endian 16-bit value from two bytes, adding 256 to negative bytes so each
        // acts as 0..255; for bytes 0x01, 0xF4 the result is 1*256 + 244 = 500.
        return ((data[offset++] < 0 ? data[offset - 1] + 256 : data[offset - 1]) << 8) + (data[offset] < 0 ? data[offset] + 256 : data[offset]);
    }

    private void handleKey(int key) {
        switch (gameState2) {
            case 5:
                // Only the low 16 bits of the key are compared as the command code.
                switch (key & 0xffff) {
                    case 33:
                    // Commands 33 and 34 turn touch on, set the label, and then fall through to
                    // start a new game like command 30.
                    case 34:
                        isTouchEnabled = true;
                        soundLabel = isTouchEnabled ? "\u958b\u5553" : "\u95dc\u9589";
                        // fall through

                    case 30:
                        resetStats();
                        gameState2 = 10;
                        return;

                    case 27:
                        enterState(0);
                        return;

                    case 1:
                        loadProgress();
                        gameState2 = 2;
                        return;

                    case 2:
                    case 3:
                    case 4:
                        setPendingOption(key & 0xffff);
                        return;

                    case 5:
                        gameState2 = 0;
                        return;
                }
                break;

            case 9:
                switch (key & 0xffff) {
                    case 1:
                    case 36:
                        gameState2 = 7;
                        currentLevel = 0;
                        return;

                    case 2:
                        initGameState();
                        currentLevel = 0;
                        return;

                    case 5:
                        gameState2 = 0;
                        return;

                    case 3:
                        isTouchEnabled = !isTouchEnabled;
                        soundLabel = isTouchEnabled ? "\u958b\u5553" : "\u95dc\u9589";
                        return;

                    case 4:
                        gameState2 = 11;
                        keyState = 3;
                        return;
                }
                break;

            default:
                return;
        }
        return;
    }

    public static void startMenu() {
        // frameCount = -1 and busy mark the menu entered from here.
        frameCount = -1;
        busy = true;
        gameState2 = 9;
    }

    static int readByte(InputStream inputstream) {
        try {
            // A read failure gives -1, the same value as end of stream, so callers cannot tell the
            // two apart.
            return inputstream.read();
        } catch (Exception exception) {
            return -1;
        }
    }

    private static void setPendingOption(int optionCode) {
        frameCount = 0;
        // Option codes 2 to 4 become keyState values 1 to 3 for state 11.
        keyState = (byte) (optionCode - 1);
        gameState2 = 11;
    }

    // Maps a key code to its bit in the key-state mask.
    private static int keyToFlag(int key) {
        // Digit keys take bits 1 to 512 and '*' and '#' take the high bits. Codes -1 to -7 take
        // 1024 to 0x10000, and any other key returns 0.
        switch (key) {
            case 35: // '#'
                return 0x80000;

            case 42: // '*'
                return 0x40000;

            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 32768;

            case -7:
                return 0x10000;
        }
        return 0;
    }

    // Bit 0x40 mirrors horizontally, bit 0x80 vertically; the offsets are flipped to match.
    private int computeFlip(int tileValue, int baseX, int baseY) {
        int flip = 0;
        // Flip codes are 0 for none, 1 for vertical (0x80), 2 for horizontal (0x40) and 3 for
        // both. offsetX and offsetY are mirrored inside the base position, minus the cell size, so
        // a flipped cell still sits in place.
        if ((tileValue & 0x40) != 0) {
            if ((tileValue & 0x80) != 0) {
                flip = 3;
                offsetX = (baseX - offsetX) - cellSize;
                offsetY = (baseY - offsetY) - cellHeight;
            } else {
                flip = 2;
                offsetX = (baseX - offsetX) - cellSize;
            }
        } else if ((tileValue & 0x80) != 0) {
            flip = 1;
            offsetY = (baseY - offsetY) - cellHeight;
        }
        return flip;
    }

    private static int tileIndex(int col, int row) {
        if (col >= 0 && col < goodsIds[0] && row >= 0 && row < goodsLevels[0]) {
            // Each cell takes two entries in the map data, so the index is doubled; in a 10-column
            // map, col 3, row 2 gives (2*10 + 3) << 1 = 46. Cells outside the map give -1.
            return (row * goodsIds[0] + col) << 1;
        }
        return -1;
    }

    public static byte getTileType(int col, int row) {
        // Cells left, right or above the map count as type 3. There is no check on the lower row
        // bound, so the row must lie inside the data.
        if (col < 0 || col >= goodsIds[0] || row < 0) {
            return 3;
        }
        // The type sits in bits 1 to 5 of the cell's first byte (mask 62, shift 1). Raw type 2 is
        // reported as 1, and raw type 1 as 3.
        byte type = (byte) ((imageData[0][(row * goodsIds[0] + col) * 2] & 62) >> 1);
        if (type == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return type;
    }

    protected final void hideNotify() {
        // While decodeState is 1, a hide only advances that state and leaves playback running; any
        // other hide stops the players and sets both resumeLever and canSave.
        if (decodeState == 1) {
            decodeState++;
            return;
        } else {
            stopAllPlayers();
            resumeLever = true;
            canSave = true;
            return;
        }
    }

    private static void initRoute(int levelIndex, int startStage) {
        gameStage = startStage;
        currentRoute = routes[levelIndex];
        battleRound = 0;
        // Only entries 1 to length - 3 are stages; index 0 and the last two entries are not
        // counted.
        for (int stage = 1; stage <= currentRoute.length - 3; stage++) {
            // A stage counts toward battleRound only when bit 0x20000 is clear.
            if ((currentRoute[stage] & 0x20000) == 0) {
                battleRound++;
            }
        }

        // Moves gameStage forward to the first stage without bit 0x20000, wrapping from length - 3
        // back to 1; with no such stage the skip would never end, so it runs only when battleRound
        // is positive.
        if (battleRound > 0) {
            while ((currentRoute[gameStage] & 0x20000) != 0) {
                gameStage++;
                if (gameStage > currentRoute.length - 3) {
                    gameStage = 1;
                }
            }
        }

        pendingAction = 0;
        actionCode = -1;
    }

    private void gameLoop() {
        while (gameState2 != 0) {
            Thread.yield();
            // While canSave is set the loop only yields and neither runs frames nor counts down
            // the cooldown; hideNotify sets it.
            if (canSave) {
                continue;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            frameStartTime = currentTimeMillis();
            repaintNow();
            // After a hide, the minimum frame time is skipped.
            if (resumeLever) {
                continue;
            }
            // hold each frame for at least 70 ms
            long elapsed;
            // The wait also ends when elapsed is negative, so a clock that has gone backwards does
            // not stall the loop.
            do {
                Thread.yield();
            } while (((elapsed = currentTimeMillis() - frameStartTime) < 70L) && (elapsed >= 0L));
        }
        // The loop ends only when gameState2 reaches 0, after which playback stops and the MIDlet
        // is destroyed.
        stopAllPlayers();
        cMIDlet.instance.destroyApp(true);
    }

    private void render(Graphics g) {
        // inputFlags keeps only bits set in hpRegen now but not on the previous frame, so a held
        // key counts once; defenseLevel then stores this frame's mask for the next comparison.
        inputFlags = ~defenseLevel & hpRegen;
        defenseLevel = hpRegen;
        graphics = g;
        DirectUtils.getDirectGraphics(graphics);
        setClipRect(0, 0, screenWidth, screenHeight);
        try {
            switch (gameState2) {
                case 1: // '\001'
                    restartLevel();
                    break;

                case 2: // '\002'
                    setupLevel();
                    break;

                case 3: // '\003'
                    updateIntroFrame();
                    break;

                case 4: // '\004'
                    updateSplash();
                    break;

                case 5: // '\005'
                    updateTitleMenu();
                    break;

                case 6: // '\006'
                    drawLoading();
                    break;

                case 7: // '\007'
                    updateGame();
                    break;

                case 22: // '\026'
                    updateMenu();
                    break;

                case 26: // '\032'
                    updateShop();
                    break;

                case 23: // '\027'
                    drawShop();
                    break;

                case 9: // '\t'
                    updateGameOver();
                    break;

                case 25: // '\031'
                    drawEndingPage();
                    break;

                case 10: // '\n'
                    drawCredits(aboutLines);
                    break;

                case 12: // '\f'
                    drawCredits(creditLines);
                    break;

                case 15: // '\017'
                    drawCredits(aboutLines2);
                    break;
                case 8: // '\b'
                    updateConfirmMusic();
                    break;
                case 11: // '\013'
                    updateMenu2();
                    break;
                case 13:
                    drawSlidingPanels();
                    break;
                case 14:
                    drawCaidao();
                    break;
                case 16:
                    drawCredits(chapterText);
                    break;

                case 18:
                    updateNewGame();
                    break;
            }
            // Once a release was seen, the whole held mask is cleared after this frame, so a key
            // does not stay active past its release.
            if (keyReleased != 0) {
                hpRegen = 0;
            }
            keyReleased = 0;
            // graphics is valid only during this paint call, so the reference is dropped before
            // returning.
            graphics = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void beginFade() {
        gameState2 = 1;
        // gameState2 is set to 1 before the wait, so the next paint runs restartLevel.
        waitFrames(1, 300);
    }

    /**
     * Help, about and sound-settings screen. It redraws only on the frame where frameCount is 1,
     * so after any change frameCount is set to 0 to clear the screen once and then draw on the
     * next frame.
     */
    private void updateMenu2() {
        if (!isTouchEnabled) {
            stopAllPlayers();
        } else {
            // resume music
            startPlayer(0);
        }

        // Leave the screen when the exit flag is set
        if ((inputFlags & 0x10000) != 0) {
            // When paused, going back sets frameCount to -1 and state 9; otherwise it returns to
            // state 5. In both cases the menu cursor and mode are reset for the next visit.
            if (!isPaused) {
                gameState2 = 5;
            } else {
                frameCount = -1;
                gameState2 = 9;
            }

            menuMode = -1;
            menuCursor = 0;
            damageType = 0;
            return;
        }

        // keyState 3 and 4 use the up key and the 51488 mask to switch menuMode. keyState 2
        // instead toggles isTouchEnabled, which also decides whether music plays at the top of
        // this method.
        if (keyState != 3 && keyState != 4) {
            if (keyState == 2 && isKeyHeld(49184)) {
                isTouchEnabled = !isTouchEnabled;
                frameCount = 0;
            }
        } else if (isUpPressed()) {
            menuMode = 2;
            frameCount = 0;
        } else if (isKeyHeld(51488)) {
            menuMode = 1;
            frameCount = 0;
        }

        if (frameCount == 0) {
            graphics.setColor(0x00000000);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (frameCount == 1) {
            if (keyState == 4) {
                // menuMax is the page count shown in the "cursor+1/max" indicator drawn below.
                menuMax = 1;
                drawWrappedText("武林至尊-张三丰^示例游戏工作室^(STUDIO)^荣誉出品^客服QQ（群）：^1000000^www.studio.example", 0x00ffe45f);
            } else if (keyState == 3) {
                menuMax = 4;
                drawWrappedText("游戏帮助^武学之中。太极拳，是^发展人类本能及潜质的^一种表现形式，强调^“以弱胜强， 以柔制^刚”之道，人人可学，^学之有用，用之有益。^太极拳创始人张三丰^原是少林寺打杂僧人^后因故下山，经历重^重磨难，终于悟出^以柔制胜，后发制人^的道理，创立武当^派，成为人人景仰的^武学宗师。本作讲述^的便是张三丰习武长^悟道的故事……^操作说明：^左软键：确定^右软键：状态与返回^方向键左/数字键4:^向左移动^方向键右/数字键6:^向右移动^方向键上/数字键2:^跳跃^数字键5：^攻击^数字键9:^施放技能^功能键#:切换技能",
                        0x00ffe45f);
            } else if (keyState == 2) {
                // Stops the players before the label is drawn. If isTouchEnabled is on, playMusic
                // restarts on the next call.
                stopAllPlayers();
                menuMax = 1;
                soundLabel = isTouchEnabled ? "音乐：开启" : "音乐：关闭";
                drawWrappedText(soundLabel, 0x00ffe45f);
            }

            if (keyState == 3)
                drawStatusBar("下一页", null);

            drawStatusBar(null, "返回");

            String s = (menuCursor + 1) + "/" + menuMax;

            drawClippedText(s, -1, screenHeight - lineHeight, 0, 0x00ffffff);
        }
        frameCount++;
    }

    private void restartLevel() {
        resetStage();
    }

    /**
     * Loads resources one step per call. loadStep runs from 0 to 15 and drives both the progress
     * bar and the switch; any value above 15 ends loading by moving to state 5.
     */
    private void drawLoading() {
        // The first call, or any call with frameCount at or below 0, clears the screen. Loading
        // setup runs only when loadMode is 0.
        if (frameCount <= 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            if (loadMode == 0)
                initLoading();

            frameCount = 1;
        }

        graphics.setClip(cursorX2, cursorY, 22, 54);
        graphics.drawImage(cursorImage2, cursorX2, cursorY, 0x0);

        drawClippedText("装载中......", -1, screenHeight - 34, 0x00ffffff, 0x00000000);

        // Progress bar width scales with loadStep over 16 steps. For example, with a 240-pixel
        // screen and loadStep 8, the width is 240*8/16 = 120 pixels.
        int barW = screenWidth * loadStep / 16;
        graphics.setColor(0x00ff0000);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        graphics.setColor(0x00ffffff);
        graphics.drawLine(0, screenHeight - 1, barW, screenHeight - 1);

        switch (loadStep) {
            case 0:
                break;
            case 1:
                initResources();
                break;
            case 2:
                spriteManager = new SpriteManager();

                if (cutImages[1] == null)
                    loadImage(1, "/splash1.png");

                if (cutImages[2] == null)
                    loadImage(2, "/splash2.png");
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Steps 3 to 12 map to stages 0 to 9 of loadStageImages. Stage 9 builds the back
                // buffer from the tiles that stage 7 loads, so the order of these steps matters.
                loadStageImages(loadStep - 3);
                break;

            case 13:
            case 14:
                if (loadStep == 13) {
                    loadLevelData();
                }
                break;
            case 15:
                break;

            // This return skips the loadStep++ below, so loadStep stays past 15 until something
            // else resets it.
            default:
                gameState2 = 5;
                frameCount = 1;
                animPhase = 0;
                return;
        }
        loadStep++;
    }

    /**
     * Title menu. A 20-tick cycle draws three frames of cursorImage2, each shifted 22 pixels
     * inside a 22-wide clip, which picks one column of the sheet. At tick 15 the counter resets
     * without drawing.
     */
    private void updateTitleMenu() {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (animPhase == 0) {
            if (subMenuTimer % 20 < 5) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(cursorX2, cursorY, 22, 54);
                graphics.drawImage(cursorImage2, cursorX2, cursorY, 0);
            } else if (subMenuTimer % 20 < 10) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(cursorX2, cursorY, 22, 54);
                graphics.drawImage(cursorImage2, cursorX2 - 22, cursorY, 0);
            } else if (subMenuTimer % 20 < 15) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(cursorX2, cursorY, 22, 54);
                graphics.drawImage(cursorImage2, cursorX2 - 44, cursorY, 0);
            } else {
                subMenuTimer = 0;
            }
            subMenuTimer++;

            drawClippedText("< " + mainMenuTexts[gameStage] + " >", -1, screenHeight - 34, 0x00ffffff,
                    0);

            // gameStage stays within 1 to 6 and wraps around at both ends.
            if (isKeyHeld(5140)) {
                gameStage--;
                if (gameStage < 1) {
                    gameStage = 6;
                }
            } else if (isKeyHeld(10560)) {
                gameStage++;
                if (gameStage > 6) {
                    gameStage = 1;
                }
            } else if (isKeyHeld(49184)) {
                switch (gameStage) {
                    case 1:
						// Option 1 clears progress before reading the save. If the save is valid
						// the flow goes to state 18, otherwise to state 10.
						resetStats();
						if (loadProgress()) {
							gameState2 = 18;
						} else {
							gameState2 = 10;
						}
						break;
                    case 2:
						if (loadProgress()) {
							gameState2 = 22;
						} else {
							// Option 2 keeps the loaded save when it is valid (state 22).
							// Otherwise it clears progress and starts as new (state 10).
							resetStats();
							gameState2 = 10;
						}
						break;
                    case 3:
                    case 4:
                    case 5:
                        setPendingOption(gameStage);
                        break;
                    case 6:
                        gameState2 = 0;
                        break;
                }
            }
        }
        updateSprites();
        if (isTouchEnabled)
            startPlayer(0);
    }

    /**
     * Game-over and dialog screen. frameCount is incremented first, so the full redraw block runs
     * only when it starts the call at -1, which is why callers set frameCount to -1 to request a
     * redraw.
     */
    private void updateGameOver() {
        frameCount++;
        soundLabel = isTouchEnabled ? "：开启" : "：关闭";
        if (!isTouchEnabled)
            stopAllPlayers();
        else
            startPlayer(0);

        if (frameCount == 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);

            if (!busy)
                SpriteManager.draw();

            if (busy) {
                SpriteManager.draw();
                drawClippedText("游戏失败", -1, screenHeight >> 1, 0, 0x00ffffff);
            }
            drawDialogFrame();

            if (!busy)
                drawStatusBar("确认", null);
            else
                drawStatusBar("退出", "继续游戏");

            frameCount++;
        }

        if (!busy) {
            // currentLevel is half the height of the dialog clip. It grows or shrinks by 4 each
            // frame to animate the box open (dialogType 0) or closed (dialogType 1).
            clipGraphics(graphics, 0, (screenHeight >> 1) - currentLevel,
                    screenWidth, currentLevel << 1);

            drawMenuItems(screenWidth >> 1, screenHeight >> 1);
            drawCursorItem(screenHeight >> 1);

            if (dialogType == 0) {
                // While opening, the box grows until its half-height reaches half the height of
                // backLabels.length+1 lines. Input is ignored until then.
                if (currentLevel < lineHeight * (backLabels.length + 1) / 2) {
                    currentLevel += 4;
                    return;
                }
            } else if (dialogType == 1) {
                if (currentLevel > 0) {
                    currentLevel -= 4;
                    frameCount = -1;
                    return;
                }
            }

            updateMenuCursor();

            // Action codes 1, 2, 4, 5 and 0x24 first close the dialog (dialogType 1). Once
            // currentLevel reaches 0, a later frame runs handleKey. Any other code is handled
            // right away.
            if (currentLevel == 0 || pendingAction <= 0
                    || (actionCode != 1
                    && actionCode != 2
                    && actionCode != 4
                    && actionCode != 5
                    && actionCode != 0x24)) {
                if (pendingAction > 0) {
                    handleKey(actionCode);
                    frameCount = -1;
                    pendingAction = 0;
                    dialogType = 0;
                }
                return;
            }
            dialogType = 1;
            return;
        }

        // When busy, the back key starts PurchaseFlow in mode 5 and the OK key exits the game.
        if (purchasePending)
            PurchaseFlow.update();
        else if (isBackPressed()) {
            purchasePending = true;
            PurchaseFlow.mode = 5;
        } else if (isOkPressed())
            gameState2 = 0;
    }

    /**
     * Reads a.bin: a 2-byte count followed by that many SpriteSheet records. Returns the total
     * number of bytes consumed, or 0 on any error.
     */
    private int loadLevelData() {
        try {
            InputStream in = loadResource(this.getClass(), "/a.bin");
            int len = readShort2(in);
            int pos = 2; // 2 bytes header
            SpriteManager.layers = new SpriteSheet[len];

            for (int i = 0; i < len; i++) {
                SpriteManager.layers[i] = new SpriteSheet();
                pos += SpriteManager.layers[i].load(in);
            }

            in.close();
            return pos;
        } catch (Exception e) {
            System.out.println("err");
        }

        return 0;
    }

    private void loadStageImages(int stage) {
        try {

            // Each stage loads only the images that are still null, so running a stage again does
            // no extra work. Any load error silently ends the rest of that stage.
            switch (stage) {

                case 0:
                	if (cursorImage == null)
						cursorImage = Image.createImage("/dalog.png");
					return;

                case 1:
                	if (bgImage == null) {
						bgImage = Image.createImage("/lvbackback.png");
					}
					if (bufferImage == null) {
						bufferImage = Image.createImage("/lvpro.png");
					}
					if (iconImage2 == null) {
						iconImage2 = Image.createImage("/daobing.png");
					}
					return;

                case 2:
                	if (mainCharImage == null) {
						mainCharImage = Image.createImage("/zhujiao.png");
					}
					if (helmImage == null) {
						helmImage = Image.createImage("/zhujiao2.png");
					}
					if (attackBarImage == null) {
						attackBarImage = Image.createImage("/attackpro.png");
					}
					return;

                case 5:
                	if (iconImage2 == null) {
						iconImage2 = Image.createImage("/daobing.png");
					}
					if (portraitImageAlt == null) {
						portraitImageAlt = Image.createImage("/qiangbing.png");
					}
					if (weaponImage == null) {
						weaponImage = Image.createImage("/xiaoheshang.png");
					}

					if (npcImage == null) {
						npcImage = Image.createImage("/npc.png");
					}
					if (expBarImage == null) {
						expBarImage = Image.createImage("/shouling.png");
					}
					if (bossImage == null) {
						bossImage = Image.createImage("/shouling2.png");
					}
					if (coinImage == null) {
						coinImage = Image.createImage("/tietouheshang.png");
					}
					if (archerImage == null) {
						archerImage = Image.createImage("/gongjianshou.png");
					}
					if (buttonImage3 == null) {
						buttonImage3 = Image.createImage("/tianbao.png");
					}
					if (grassImage == null) {
						grassImage = Image.createImage("/cao.png");
					}
					if (bladeImage == null) {
						bladeImage = Image.createImage("/dao.png");
					}
					if (floorImage == null) {
						floorImage = Image.createImage("/diban.png");
					}
					if (iconImage3 == null) {
						iconImage3 = Image.createImage("/dici.png");
					}
					if (fireImage == null) {
						fireImage = Image.createImage("/huo.png");
					}
					if (swordImage == null) {
						swordImage = Image.createImage("/jian.png");
					}
					if (hpBarImage == null) {
						hpBarImage = Image.createImage("/key.png");
					}
					if (chestImage == null) {
						chestImage = Image.createImage("/luoshi.png");
					}
					if (doorImage == null) {
						doorImage = Image.createImage("/men.png");
					}
					if (flameImage == null) {
						flameImage = Image.createImage("/penhuo.png");
					}
					if (buttonImage2 == null) {
						buttonImage2 = Image.createImage("/tieqiu.png");
					}
					if (digitImage == null) {
						digitImage = Image.createImage("/shu.png");
					}
					if (levelUpImage == null) {
						levelUpImage = Image.createImage("/levelup.png");
					}
					if (backImage == null) {
						backImage = Image.createImage("/back1.png");
					}
					if (arrowImageAlt == null) {
						arrowImageAlt = Image.createImage("/cool2.png");
					}
					if (scrollImageAlt == null) {
						scrollImageAlt = Image.createImage("/wenzi.png");
					}
					if (chooseImage == null) {
						chooseImage = Image.createImage("/choose.png");
					}
					if (arrowImage4 == null) {
						arrowImage4 = Image.createImage("/stage.png");
					}
					if (flashImage == null) {
						flashImage = Image.createImage("/level.png");
					}
					if (goImage == null) {
						goImage = Image.createImage("/go.png");
					}
					if (goHoverImage == null) {
						goHoverImage = Image.createImage("/go2.png");
					}
					// flameImage is already set from penhuo.png by the earlier check in this
					// stage, so this branch never loads anything.
					if (flameImage == null) {
						flameImage = Image.createImage("/fire2.png");
					}
					if (arrowImage3 == null) {
						arrowImage3 = Image.createImage("/jiantou.png");
					}
					if (armorImage == null) {
						armorImage = Image.createImage("/yan.png");
					}
			        return;
				case 7:
					// For each of the 4 levels, slot 0 holds the main tile sheet and slot 1 holds
					// the alternate sheet.
					for (int i = 0; i < 4; i++) {
						if (levelTileImages[i][0] == null)
						{
							levelTileImages[i][0] = Image.createImage("/level" + (i + 1) + "_tile.png");
						}
						if (levelTileImages[i][1] == null)
						{
							levelTileImages[i][1] = Image.createImage("/level" + (i + 1) + "_0_tile.png");
						}
					}
					return;
				case 8:
					if (masterImage == null) {
						masterImage = Image.createImage("/shifu.png");
					}
					if (fireEffectImage == null) {
						fireEffectImage = Image.createImage("/fire.png");
					}
					if (panelImage2 == null) {
						panelImage2 = Image.createImage("/dici.png");
					}
					if (ceoImage == null) {
						ceoImage = Image.createImage("/ceo.png");
					}
					if (arrowImage == null) {
						arrowImage = Image.createImage("/cool.png");
					}
					if (magicImage == null) {
						magicImage = Image.createImage("/magic.png");
					}
					if (magicImage2 == null) {
						magicImage2 = Image.createImage("/magic2.png");
					}
					return;
				case 9:
					{
						// Buffer size rounded down to whole cells
						mpMax = screenWidth + cellSize * 2 & ~(cellSize - 1);
						hpMax = screenHeight - 16 + cellHeight * 2 & ~(cellHeight - 1);
						backBuffer = Image.createImage(mpMax, hpMax);

						for (int i = 0; i < 4; i++) {
							// This stores how many tiles fit across each sheet. It needs stage 7
							// and loadTileImage to have run first, otherwise the images are null
							// or cellSize is 0.
							goodsTable[i][0] = levelTileImages[i][0].getWidth() / cellSize;
							goodsTable[i][1] = levelTileImages[i][1].getWidth() / cellSize;
						}
						backGraphics = backBuffer.getGraphics();
						DirectUtils.getDirectGraphics(backGraphics);
					}

					return;
				default:
				break;
			}

        } catch (Exception e) {
        }

    }

    /**
     * Logo-stage images, plus the first splash and the sound bank. A failure partway through
     * leaves the later fields null.
     */
    private static void loadLogoImages() {
        try {
            Image.createImage("/red.png");
			cursorImage2 = Image.createImage("/logozj.png");
			logoTextImage = Image.createImage("/logoyazi.png");
            cursorImageAlt = Image.createImage("/king86.png");
            if (cutImages[0] == null)
                loadImage(0, "/splash.png");
            loadSounds("/s.mid");

        } catch (Exception e) {
        }
    }

    private static void loadScript(String res) {
        DataInputStream in;

        try {
            in = new DataInputStream(loadResource(res.getClass(), res));

            // The script is a 2-byte signed length followed by the bytes. A short read or missing
            // resource leaves scriptBytes partly filled or unchanged.
            short len = in.readShort();
            scriptBytes = new byte[len];

            for (short i = 0; i < len; i++)
                scriptBytes[i] = in.readByte();
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * s.mid holds the tracks back to back. saveSlots gives, per track, its length at index 2i and
     * its content-type index at 2i+1, which is used to look up dialogTexts.
     */
    private static void loadSounds(String res) {
        try {
            InputStream in = loadResource("a".getClass(), res);

            int i = 0;
            while (i < players.length) {
                // Each track: length and content type index come from saveSlots
                int len = saveSlots[i << 1];
                soundData[i] = new byte[len];
                readBytes(in, soundData[i], 0, len);

                if (soundData[i] != null) {
                    soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                    musicData[i] = (byte) saveSlots[(i << 1) + 1];
                    players[i] = Manager.createPlayer(soundStreams[i], dialogTexts[musicData[i]]);
                    players[i].realize();
                }
                i++;
			}
            in.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The map header is four 2-byte values (columns, rows, cellSize, cellHeight), then rows*cols*4
     * bytes. Returns 8 plus the bytes read, or -1 on error. For example, 10x5 gives cellHeight2
     * 100 and 200 data bytes.
     */
    private int loadTileImage(String pngName) {
        int count = 0;
        try {
            InputStream in = loadResource(this.getClass(), pngName);

            imageData = new byte[1][];
            goodsIds = new int[1];
            goodsLevels = new int[1];
            cellHeight2 = new int[1];

            int i = 0;
            while (i < 1) {
                // Header of four shorts, then the map data
                goodsIds[0] = readShort2(in);
                goodsLevels[0] = readShort2(in);

                cellSize = readShort2(in);
                cellHeight = readShort2(in);

                int nBytes = goodsLevels[0] * goodsIds[0] * 2;
                int pixLen = nBytes * 2;
                cellHeight2[0] = nBytes;
                imageData[0] = new byte[pixLen];
                count = 8 + readBytes(in, imageData[0], 0, pixLen);

                i++;
            }

            in.close();
            return count;
        } catch (Exception e) {
            System.out.println("err");
        }
        return -1;
    }

    /**
     * Checks only the first player. It returns true only when that player is in the STARTED state.
     */
    private static boolean isPlayerReady() {
        for (int i = 0; i < 1; i++)
            if (players[i] != null && players[i].getState() == Player.STARTED)
                return true;
        return false;
    }

    private static void updateBanners(){
        if (levelComplete) {
            drawTransition(screenWidth / 16, 3);
        }
        // The banner blinks: odd phases draw the image, even phases draw nothing, and animCounter
        // keeps counting across phases until it passes 60.
        if (hasPending) {
            switch (fadeLevel) {
            default:
                break;

            // Phase changes at counter 10, 20, 30, 40; phase 5 ends the banner and resets both
            // counters.
            case 1:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 10)
                    fadeLevel++;
                break;

            case 2:
                animCounter++;
                if (animCounter > 20)
                    fadeLevel++;
                break;

            case 3:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 30)
                    fadeLevel++;
                break;

            case 4:
                animCounter++;
                if (animCounter > 40)
                    fadeLevel++;
                break;

            case 5:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 60) {
                    fadeLevel = 0;
                    animCounter = 0;
                    hasPending = false;
                }
                break;
            }
        }
        // This second banner shares fadeLevel and animCounter with the first, so both must not run
        // together; its last phase clears hasPending, not cursorVisible.
        if (cursorVisible)
            switch (fadeLevel) {
            default:
                break;

            case 1:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goHoverImage, 20, 130, 0);
                animCounter++;
                // Returning right after a phase change skips nothing else, since this is the last
                // step of the method.
                if (animCounter > 10) {
                    fadeLevel++;
                    return;
                }
                break;

            case 2:
                animCounter++;
                if (animCounter > 20) {
                    fadeLevel++;
                    return;
                }
                break;

            case 3:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goHoverImage, 20, 130, 0);
                animCounter++;
                if (animCounter > 30) {
                    fadeLevel++;
                    return;
                }
                break;

            case 4:
                animCounter++;
                if (animCounter > 40) {
                    fadeLevel++;
                    return;
                }
                break;

            case 5:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goHoverImage, 20, 130, 0);
                animCounter++;
                if (animCounter > 60) {
                    fadeLevel = 0;
                    animCounter = 0;
                    hasPending = false;
                }
                break;
            }
    }

private void updateMenuCursor()
    {
        if(battleRound > 1)
        {
            // Masks 0x1414 and 0x2940 group the key flags that move the cursor back or forward.
            if((inputFlags & 0x1414) != 0)
            {
                // Steps backward, wrapping below 1 to currentRoute.length - 3, and skips entries
                // flagged 0x20000; if every entry in that range is flagged this never ends.
                do
                {
                    gameStage--;
                    if(gameStage <= 0)
                        gameStage = currentRoute.length - 3;
                } while((currentRoute[gameStage] & 0x20000) != 0);
                frameCount = 0;
            } else
            if((inputFlags & 0x2940) != 0)
            {
                // Forward step wraps past currentRoute.length - 3 back to 1, skipping flagged
                // entries.
                do
                {
                    gameStage++;
                    if(gameStage > currentRoute.length - 3)
                        gameStage = 1;
                } while((currentRoute[gameStage] & 0x20000) != 0);
                frameCount = 0;
            }
            if(((inputFlags & 0x4020) != 0 || (inputFlags & 0x8000) != 0) && battleRound > 1)
            {
                actionCode = currentRoute[gameStage];
                pendingAction = 3;
            }
        } else
        {
            // With one round or fewer the last route entry is taken as the action at once, and at
            // round 0 it is handled immediately.
            actionCode = currentRoute[currentRoute.length - 1];
            pendingAction = 3;
            if(battleRound == 0)
            {
                handleKey(actionCode);
                return;
            }
        }
    }

    /**
     * While cooldown is positive key presses are dropped; otherwise the held-key state is
     * replaced, not merged, so only one key counts at a time.
     */
    public final void keyPressed(int key) {

        if(cooldown > 0)
            return;
        else
            hpRegen = keyToFlag(key);

    }

    public final void keyReleased(int key) {

        int flag = keyToFlag(key);
        // A release clears the flag from held keys when it is in defenseLevel; other keys are
        // recorded in keyReleased instead.
        if((defenseLevel & flag) != 0)
            hpRegen &= ~flag;
        else
            keyReleased |= flag;
    }

    public final void keyRepeated(int key) {

        if(cooldown > 0)
            return;
        else
            hpRegen = keyToFlag(key);

    }

    private static boolean loadProgress() {
        Object obj = null;
        try {
            RecordStore store;
            // The record is read in the fixed order gold, fadeTimer, eight counters, six inventory
            // slots, hitCount; the writer must use the same layout.
            if((store = RecordStore.openRecordStore("wudangs", true)).getNumRecords() > 0)
            {
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteStream);
                gold = input.readInt();
                fadeTimer = input.readInt();
                for(int j = 0; j < 8; j++)
                    counters[j] = input.readInt();

                for(int k = 0; k < 6; k++)
                    inventory[k] = input.readInt();

                hitCount = input.readInt();
                input.close();
                store.closeRecordStore();
                return true;
            } else
            {
                store.closeRecordStore();
                return false;
            }
        }
        catch(Exception ex) {
            return false;
        }
    }

    private static boolean loadMessageState() {
        Object obj = null;
        try {
            RecordStore store;
            // Layout is three ints, a boolean, then two ints, read in that order.
            if((store = RecordStore.openRecordStore("wudangsmsg", true)).getNumRecords() > 0)
            {
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteStream);
                attackUpgrades = input.readInt();
                magicUpgrades = input.readInt();
                expValue = input.readInt();
                autoRepeat = input.readBoolean();
                coinCount3 = input.readInt();
                coinCount2 = input.readInt();
                input.close();
                byteStream.close();
                store.closeRecordStore();
                return true;
            } else
            {
                store.closeRecordStore();
                return false;
            }
        }
        catch(Exception ex) {
            return false;
        }
    }

    private void updateIntroFrame() {
        drawIcon(introFrame + 1);
        // After 25 intro frames the menu route is built and state moves to 8; each earlier frame
        // waits 30 ms before advancing.
        if(introFrame >= 24)
        {
            initRoute(5, 1);
            resetActionState(10);
            gameState2 = 8;
            frameCount = 0;
            frameSub = 0;
            bottomBarY = 0;
        } else
        {
             try {
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            introFrame++;
        }
    }

    private void resetStats() {
        levelIndex = 0;
        gold = 0;
        // counters[3]/[4] and [5]/[6] are current and maximum pairs drawn as bars in drawHud, so
        // the maximums must stay nonzero.
        counters[7] = 0;
        counters[3] = 100;
        counters[6] = 100;
        counters[4] = 100;
        counters[1] = 20;
        counters[2] = 0;
        counters[0] = 1;
        counters[5] = 100;
        confirmState = 0;
        menuMode = -1;
        fontWidth = 0;
        levelGoal = 0;
        actionPending = false;
        finishedLoading = false;
        animFrame = 0;
        selectedIndex = 0;
        skillIndex = 0;
        extraMode = false;
        // Five item slots are reset but only the first four inventory slots.
        for(int j = 0; j < 5; j++)
        {
            paidSoFar[j] = 0;
            ownedItems[j] = 1;
        }

        for(int k = 0; k < 4; k++)
            inventory[k] = 1;

        hitCount = 0;
        eventState = 0;
    }

    /**
     * Runs only while cameraLocked is set; cameraX2 must be nonzero or the division throws.
     */
    private static void updateDailyBonus() {
        if(cameraLocked)
        {
            chapterIndex++;
            // bonusValues[n] guards each reveal, so a sprite is set up only once while
            // chapterIndex stays in its band of cameraX2 ticks.
            if(chapterIndex / cameraX2 == 1)
            {
                if(bonusValues[0] == 0)
                {
                    // Each fifth of the cycle reveals the next bonus sprite once; with cameraX2
                    // 100, chapterIndex 100 through 199 gives 1 and reveals the sprite at 11 +
                    // cameraY2.
                    SpriteManager.sprites[11 + cameraY2].setState(2, 1);
                    bonusValues[0] = 1;
                    SpriteManager.sprites[11 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / cameraX2 == 2)
            {
                if(bonusValues[1] == 0)
                {
                    SpriteManager.sprites[12 + cameraY2].setState(2, 1);
                    bonusValues[1] = 1;
                    SpriteManager.sprites[12 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / cameraX2 == 3)
            {
                if(bonusValues[2] == 0)
                {
                    SpriteManager.sprites[13 + cameraY2].setState(2, 1);
                    bonusValues[2] = 1;
                    SpriteManager.sprites[13 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / cameraX2 == 4)
            {
                if(bonusValues[3] == 0)
                {
                    SpriteManager.sprites[14 + cameraY2].setState(2, 1);
                    bonusValues[3] = 1;
                    SpriteManager.sprites[14 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / cameraX2 == 5 && bonusValues[4] == 0)
            {
                // The fifth reveal unlocks the camera and restarts chapterIndex at zero, so the
                // cycle ends after five reveals.
                SpriteManager.sprites[15 + cameraY2].setState(2, 1);
                bonusValues[4] = 1;
                SpriteManager.sprites[15 + cameraY2].setFacing(true);
                cameraLocked = false;
                chapterIndex = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        if (decodeState < 1) {
            // Decode one bundled string per frame while showing a blank screen
            if (resourceOffset < 20) {
                bundleStrings[resourceOffset] = decodeKey(bundleStrings[resourceOffset]);
                resourceOffset++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (bufferedFrame != null)
                g.drawImage(bufferedFrame, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        render(g);
    }

    public static void startPlayer(int index) {
        // Playback is skipped when sound is off, the index is negative, or resumeLever is set, and
        // also while a player is already ready.
        if(!isTouchEnabled ||  index < 0 || resumeLever)
            return;
        if(isPlayerReady())
        {
            return;
        } else
        {
            // Other players are stopped first so only one track sounds at a time.
            stopAllPlayers();
            try
            {
                if(players[index] != null)
                {
                    players[index].realize();
                    players[index].prefetch();
                    players[index].start();
                }
                return;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            return;
        }
    }

    private void drawCredits(String content[])
    {
        startPlayer(0);
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(cutImages[0], 0, 0, 20);
        if(activeItem == 0)
        {
            // The first 30 frames grow the black bars; after that the text scrolls up by maxFrames
            // pixels per frame.
            if(frameTick >= 30)
            {
                graphics.setClip(0, 30, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                for(int i = 0; i < content.length; i++)
                    drawClippedText(content[i], -1, (screenHeight - 30 - cursorFrame) + i * (lineHeight + 1), 0xffffff, 0);

                cursorFrame += maxFrames;
                // Once the last line has scrolled past the top area, activeItem switches to the
                // closing phase, which shrinks the bars back to zero.
                if(cursorFrame > (content.length + 1) * lineHeight + screenHeight - 60)
                    activeItem = 1;
            } else
            {
                frameTick++;
            }
        } else
        if(frameTick > 0)
        {
            frameTick--;
        } else
        {
            activeItem = 0;
            cursorFrame = 0;
            stopAllPlayers();
            if(gameState2 == 15)
                initGameState();
            else if(gameState2 == 10)
                gameState2 = 2;
            else
                gameState2 = 14;
        }
        // Flag 0x10000 skips straight to the closing phase; holding a 0x900 key scrolls eight
        // times faster.
        if((inputFlags & 0x10000) != 0)
            activeItem = 1;
        if((defenseLevel & 0x900) != 0)
            maxFrames = 8;
        else
            maxFrames = 1;
        graphics.setColor(0);
        // The bars are frameTick pixels tall at top and bottom, giving the letterbox open and
        // close.
        graphics.fillRect(0, 0, screenWidth, frameTick);
        graphics.fillRect(0, screenHeight - frameTick, screenWidth, frameTick);
        if(levelIndex != 15)
            drawStatusBar(null, "\u8df3\u8fc7");
        else
            drawStatusBar(null, "\u7ed3\u675f");
    }

    private void drawEndingPage()
    {
        clearScreen(0);
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        // The left margin centres a ten-character line so every page starts at the same x.
        int x = (screenWidth - font.stringWidth("\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475")) >> 1;
        int y = (50 - ((lineHeight + 1) << 1)) >> 1;
        graphics.setColor(0xffffff);
        graphics.drawString(endingLines[fontHeight], x, y + 60, 20);
        graphics.drawString(endingLines[fontHeight + 1], x, y + lineHeight + 1 + 60, 20);
        if((inputFlags & 0x8000) != 0 || (inputFlags & 0x4020) != 0)
        {
            // Each page shows two lines; the chapter ends when the page starting at
            // enemyMp[iconPhase] - 1 is confirmed, so that count must be odd or the end is never
            // hit.
            if(fontHeight == enemyMp[iconPhase] - 1)
            {
                gameState2 = 2;
                levelIndex++;
                actionPending = false;
                iconPhase++;
                performSave();
            }
            fontHeight += 2;
        }
        drawBottomBar();
        drawStatusBar("\u4e0b\u4e00\u9875", null);
    }

    public static void exitMidlet() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    private static void showMainMenu()
    {
        gameState2 = 3;
    }

    private static void releaseTempImage()
    {
        cursorImageAlt = null;
        System.gc();
    }

    private static void drawStatusBar(String left, String right) {
        if(left != null)
            drawClippedText(left, 3, screenHeight - lineHeight, 0, 0xffffff);
        // The comparison is by reference, so it only matches when callers pass this same literal.
        if(right == "\u72b6\u6001" && counters[7] > 0 && dialogPhase >= 0 && dialogPhase <= 10)
        {
            // dialogPhase 0 to 10 draws the hint in red and 11 to 20 in white, then it wraps to 0,
            // making the hint blink.
            dialogPhase++;
            drawClippedText("\u52a0\u70b9", (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xff0000);
        } else
        if(right == "\u72b6\u6001" && counters[7] > 0 && dialogPhase >= 11 && dialogPhase <= 20)
        {
            if(dialogPhase < 20)
                dialogPhase++;
            else
                dialogPhase = 0;
            drawClippedText("\u52a0\u70b9", (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xffffff);
        } else
        if(right != null)
            drawClippedText(right, (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xffffff);
    }

    private static void drawBackground() {
        if(bottomBarY < 17 && cutImages[0] != null)
            graphics.drawImage(cutImages[0], 0, 0, 20);
    }

    private static void drawMenuItems(int x, int y) {
        // Labels are centred on y, then lifted 13 pixels; the first row starts one lineHeight
        // below rowY.
        int rowY = y - (backLabels.length * lineHeight) / 2;
        int row = 1;
        rowY -= 13;
        for(int i = 0; i < backLabels.length; i++)
        {
            String label = backLabels[i];
            if(i == 2)
                label = (new StringBuffer()).append(backLabels[i]).append(soundLabel).toString();
            drawTextWithShadow(label, x, rowY + row * lineHeight, 0, 0xffffff, 17);
            row++;
        }
    }

    private static void drawCursorItem(int y) {
        if(battleRound <= 0)
            return;
        int rowY = y - (backLabels.length * lineHeight) / 2 - 13;
        // The extra 10 pixels apply when the first route entry's low 16 bits are not 39.
        if((currentRoute[0] & 0xffff) != 39)
            rowY += 10;
        int index = gameStage - 1;
        // Hidden entries before the cursor do not take a row
        for(int i = 0; i < gameStage; i++)
            if((currentRoute[i] & 0x20000) != 0)
                index--;

        String label = backLabels[index];
        // The third label gets soundLabel appended, matching drawMenuItems so the highlight
        // overlays the same text.
        if(index == 2)
            label = (new StringBuffer()).append(backLabels[index]).append(soundLabel).toString();
        drawTextWithShadow(label, -1, rowY + index * lineHeight + lineHeight, 0, 0x6299d2, 20);
    }

    private void drawHud() {
        if(levelDone)
            return;
        drawBottomBar();
        if(!actionPending && gameState2 == 7)
        {
            drawStatusBar("\u83dc\u5355", "\u72b6\u6001");
            graphics.setClip(0, 0, 145, 49);
            graphics.drawImage(arrowImage, 0, 0, 20);
            graphics.setColor(0xff0000);
            // Bar width scales to 61 pixels; with 50 of 100 it is 30 pixels.
            graphics.fillRect(46, 4, (61 * counters[3]) / counters[4], 7);
            graphics.setColor(255);
            graphics.fillRect(46, 14, (61 * counters[5]) / counters[6], 7);
            graphics.setColor(0xffff00);
            // The level need is 4 times (level squared plus 13 times level); at level 1 that is
            // 56, so hitCount 28 fills half of 39 pixels.
            graphics.fillRect(67, 26, (39 * hitCount) / (4 * (counters[0] * counters[0] + 13 * counters[0])), 7);
            drawNumber(counters[3], 67, 5, 1, true);
            drawNumber(counters[4], 95, 5, 1, false);
            drawNumber(counters[5], 67, 15, 2, true);
            drawNumber(counters[6], 95, 15, 2, false);
            drawNumber(counters[0], 53, 27);
            drawNumber((hitCount * 100) / (4 * (counters[0] * counters[0] + 13 * counters[0])), 81, 26, 0, false);
            if(eventState > 0)
            {
                if(eventState % 2 == 0)
                    graphics.setColor(0xff9c00);
                else
                    graphics.setColor(0xff3000);
                // The gauge width is 20 times eventState over 500 times ownedItems[2], so
                // ownedItems[2] must not be zero.
                graphics.fillRect(25, 42, (20 * eventState) / (ownedItems[2] * 500), 3);
            }
            graphics.setClip(5, 33, 16, 16);
            switch(skillIndex)
            {
            case 0:
                // skillIndex chooses which 24-pixel column of arrowImage4 shows through a 23-pixel
                // clip.
                graphics.setClip(titleX, titleY, 23, 23);
                graphics.drawImage(arrowImage4, titleX - 24, titleY - 33, 20);
                return;

            case 1:
                graphics.setClip(titleX, titleY, 23, 23);
                graphics.drawImage(arrowImage4, titleX - 72, titleY - 33, 20);
                return;

            case 2:
                graphics.setClip(titleX, titleY, 23, 23);
                graphics.drawImage(arrowImage4, titleX, titleY - 33, 20);
                return;

            case 3:
                graphics.setClip(titleX, titleY, 23, 23);
                graphics.drawImage(arrowImage4, titleX - 48, titleY - 33, 20);
                return;
            }
        } else
        if(gameState2 == 23)
            drawStatusBar("\u786e\u5b9a", null);
    }

    private void drawTileMap(Graphics g, int col0, int row0, int col1, int row1)
    {
        // Positions wrap modulo hpMax and mpMax, so the map is drawn into a ring buffer the size
        // of those values rather than at screen positions.
        int y = (row0 * cellHeight) % hpMax;
        for(int row = row0; row <= row1; row++)
        {
            int x = (col0 * cellSize) % mpMax;
            for(int col = col0; col <= col1; col++)
            {
                // tileIndex returns -1 for a cell with no tile data, and such a cell gets its clip
                // set but nothing drawn.
                int idx = tileIndex(col, row);
                g.setClip(x, y, cellSize, cellHeight);
                if(idx != -1)
                {
                    int layer = 0;
                    // Two passes per cell: layer 0 reads entries cellHeight2[0] further into
                    // imageData[0] and draws from image 1; layer 1 reads at idx and draws from
                    // image 0.
                    do
                    {
                        if(layer > 1)
                            break;
                        int offset = 0;
                        if(layer < 1)
                            offset = cellHeight2[0];
                        int attr;
                        // An attribute of -1 marks an empty slot in that layer.
                        if((attr = imageData[0][idx + offset]) != -1)
                        {
                            int cols;
                            if(layer == 1)
                                cols = goodsTable[damageList[levelIndex]][0];
                            else
                                cols = goodsTable[damageList[levelIndex]][1];
                            // Bit 0 of the attribute byte is the high bit of the tile number; bits 6-7 select a transform
                            int tileNumber = (imageData[0][idx + offset + 1] & 0xff) + ((attr & 1) << 8);
                            // The sheet is read in rows of cols tiles; with cols 8 and tile 19 the
                            // source cell is row 2, column 3.
                            int offY = (tileNumber / cols) * cellHeight;
                            int offX = (tileNumber % cols) * cellSize;
                            offsetX = offX;
                            offsetY = offY;
                            // A transformed tile is drawn through computeFlip using the offset
                            // fields set above, not the locals.
                            if(layer > 0)
                                if((attr & 0xc0) == 0)
                                {
                                    g.drawImage(levelTileImages[damageList[levelIndex]][0], x - offX, y - offY, 20);
                                } else
                                {
                                    int transform = computeFlip(attr, levelTileImages[damageList[levelIndex]][0].getWidth(), levelTileImages[damageList[levelIndex]][0].getHeight());
                                    g.drawRegion(levelTileImages[damageList[levelIndex]][0], 0, 0, levelTileImages[damageList[levelIndex]][0].getWidth(), levelTileImages[damageList[levelIndex]][0].getHeight(), transform, x - offsetX, y - offsetY, 20);
                                }
                            else
                            if((attr & 0xc0) == 0)
                            {
                                g.drawImage(levelTileImages[damageList[levelIndex]][1], x - offX, y - offY, 20);
                            } else
                            {
                                int transform = computeFlip(attr, levelTileImages[damageList[levelIndex]][1].getWidth(), levelTileImages[damageList[levelIndex]][1].getHeight());
                                g.drawRegion(levelTileImages[damageList[levelIndex]][1], 0, 0, levelTileImages[damageList[levelIndex]][1].getWidth(), levelTileImages[damageList[levelIndex]][1].getHeight(), transform, x - offsetX, y - offsetY, 20);
                            }
                        }
                        layer++;
                    } while(true);
                }
                // Stepping past the buffer width wraps the next cell back to the left edge.
                if((x += cellSize) >= mpMax)
                    x -= mpMax;
            }

            // Same wrap vertically; with hpMax 160 and cellHeight 16, the row after y 144 is drawn
            // at y 0.
            if((y += cellHeight) >= hpMax)
                y -= hpMax;
        }

    }

    private static void drawBackBuffer(int offX, int offY, int w, int h, int x, int y)
    {
        graphics.setClip(x, y, w, h);
        // clipRect on the same rectangle leaves the clip unchanged; the image is shifted so the
        // source point offX, offY lands at x, y.
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(backBuffer, x - offX, y - offY, 20);
    }

	/**
	 * Redraws only newly exposed tile columns/rows into the back buffer, then blits that wrapping
	 * buffer to the screen in up to four pieces. The bottom 16 pixels are left for other drawing.
	 */
	private void drawScrollingMap(int px, int py) {
		int startX, endX, startY, endY;
		Graphics g;

		if (levelDone) {
			clearScreen(0);
			return;
		}

		g = backGraphics;

		startX = px / cellSize;
		endX = startX + screenWidth / cellSize + 1;

		startY = py / cellHeight;
		endY = startY + (screenHeight - 16) / cellHeight + 1;

		// hasFocus forces a full redraw of the visible tile range; mouseX/dragX and mouseY/dragY
		// then hold the tile range the buffer currently covers.
		if (hasFocus) {
			hasFocus = false;

			drawTileMap(g, startX, startY, endX, endY);

			mouseX = startX;
			dragX = endX;
			mouseY = startY;
			dragY = endY;
		}

		// After a horizontal scroll, only the columns outside the previous range are drawn. Moving
		// right by one tile with a previous dragX of 10 draws from column 11 up to the new endX.
		if (mouseX != startX) { // start X
			int xs, xe;
			if (mouseX < startX) {
				xs = dragX + 1;
				xe = endX;
			} else {
				xs = startX;
				xe = mouseX - 1;
			}

			drawTileMap(g, xs, startY, xe, endY);

			mouseX = startX;
			dragX = endX;
		}

		// Uses the new startX..endX, so this must run after the column update above or the corner
		// tiles would be missed.
		if (mouseY != startY) { // start Y
			int ys, ye;

			if (mouseY < startY) {
				ys = dragY + 1;
				ye = endY;
			} else {
				ys = startY;
				ye = mouseY - 1;
			}

			drawTileMap(g, startX, ys, endX, ye);

			mouseY = startY;
			dragY = endY;
		}

		// mpMax and hpMax act as the back buffer's width and height here; the view origin wraps
		// inside them.
		startX = px % mpMax;
		startY = py % hpMax;
		endX = (px + screenWidth) % mpMax;
		endY = (py + (screenHeight - 16)) % hpMax;

		// If the view does not cross the buffer's right edge, one horizontal piece covers it;
		// otherwise it is split at the wrap point. The same split applies vertically, giving one,
		// two or four copies.
		if (endX > startX) {
			if (endY <= startY) {
				drawBackBuffer(startX, startY, screenWidth, screenHeight - 16 - endY, 0, 0);

				drawBackBuffer(startX, 0, screenWidth, endY, 0, screenHeight - 16 - endY);
			} else {
				drawBackBuffer(startX, startY, screenWidth, screenHeight - 16, 0, 0);
			}
		} else {
			if (endY > startY) {
				drawBackBuffer(startX, startY, screenWidth - endX, screenHeight - 16, 0, 0);

				drawBackBuffer(0, startY, endX, screenHeight - 16, screenWidth - endX, 0);
			} else {
				drawBackBuffer(startX, startY, screenWidth - endX, screenHeight - 16 - endY, 0, 0);

				drawBackBuffer(startX, 0, screenWidth - endX, endY, 0, screenHeight - 16 - endY);

				drawBackBuffer(0, startY, endX, screenHeight - 16 - endY, screenWidth - endX
						, 0);

				drawBackBuffer(0, 0, endX, endY, screenWidth - endX, screenHeight - 16 - endY);
			}
		}
	}

	/**
	 * Resets the per-level action state. From level 15 on it also saves, and adds 200 to
	 * counters[1] whenever that value is under 200.
	 */
	public static void initGameState() {
		frameCount = 1;
		attacking = false;
		targetIndex = -1;
		jumpVelocity = 0;
		guarding = false;
		duluOnFlag = false;
		gameState2 = 5;
		isPaused = false;
		if (levelIndex >= 0xf) {
			performSave();
			if (counters[1] < 200)
				counters[1] += 200;
		}
	}

	protected final void showNotify() {
		canSave = false;
		resumeLever = false;
		// On returning to view in state 7 with no action pending, the game moves to state 9 and
		// restarts route 3.
		if (gameState2 == 7 && !actionPending && !duluOnFlag) {
			frameCount = -1;
			gameState2 = 9;

			initRoute(3, 1);

			resetActionState(2);
		}
	}

	/**
	 * When decodeState is below 1, the loop repaints at a fixed step of bufferSize milliseconds
	 * until elapsedMillis reaches deadline, then starts the game. Otherwise it loads the font and
	 * logos and enters the main loop.
	 */
	public final void run() {
		if (decodeState < 1) {
			while (elapsedMillis < deadline) {
				// While hidden the loop spins without advancing elapsedMillis, so the timed phase
				// only counts while shown.
				if (!isShown()) {
					continue;
				}
				long l3 = System.currentTimeMillis();
				onPauseHook();
				repaint();
				serviceRepaints();
				long timeout = System.currentTimeMillis();
				int frameTime = (int) (timeout - l3);
				// Sleeps away the rest of the step. elapsedMillis advances by exactly one step
				// either way, so a slow frame does not shorten the phase.
				if (frameTime < bufferSize) {
					try {
						Thread.sleep(bufferSize - frameTime);
					} catch (Exception exception) {
					}
					elapsedMillis += bufferSize;
				} else {
					elapsedMillis += bufferSize;
				}
			}

			incrementStarted();
			try {
				startGame();
			} catch (Exception exception) {
			}
			return;
		}
		font = Font.getFont(64, 0, 8);
		lineHeight = (short) font.getHeight();
		Thread.yield();
		loadLogoImages();
		beginFade();
		gameLoop();
	}

	/**
	 * Draws text split at '^' as centred, vertically scrolled lines; the
	 * scroll position follows the pending menu input.
	 */
	private static void drawWrappedText(String text, int color) {
		int lineStart, lineEnd, y;

		// A pending input of 1 scrolls down one line and any other pending value scrolls up,
		// within 0..menuMax-1. damageType tracks menuCursor at 10 per step and is multiplied by
		// the line height below. Once the whole text has fit (isCompleted), menuMode 2 still
		// scrolls back up.
		if (menuMode == -1 || isCompleted) {
			if (isCompleted && (damageType > 0) && (menuMode == 2 && (menuCursor > 0))) {
				damageType -= 10;
				menuCursor--;
				clearInput();
			}

		} else {
			if (menuMode == 1) {
				if (menuCursor < menuMax - 1) {
					menuCursor++;
					damageType += 10;
				}
			} else {
				if (menuCursor > 0) {
					menuCursor--;
					damageType -= 10;
				}
			}
			clearInput();
		}

		lineStart = 0;
		// Each line is lineHeight+1 pixels tall, with a 2-pixel top margin; scrolled lines start
		// above the top.
		y = 2 - damageType * (lineHeight + 1);
		isCompleted = false;
		do {
			// Only ten lines fit. Stopping here leaves isCompleted false, which marks that more
			// text follows.
			if (y >= (lineHeight + 1) * 10 + 2) {
				return;
			}
			lineEnd = text.indexOf('^', lineStart);
			if (lineEnd == -1)
				lineEnd = text.length();

			String text2 = text.substring(lineStart, lineEnd);
			// Lines scrolled above the top are skipped but still advance y. The dark copy offset
			// by one pixel gives a drop shadow.
			if (y >= 2) {
				drawClippedText(text2, (screenWidth - font.stringWidth(text2)) / 2
						+ 1, y + 1, 4473924, 0);

				drawClippedText(text2, -1, y, color, -1);
			}

			y += lineHeight + 1;
			// A trailing '^' yields one final empty line, because lineStart can equal
			// text.length().
			if ((lineStart = lineEnd + 1) <= text.length())
				continue;
			break;
		} while (true);

		// Reached only when every line fit within the ten visible rows.
		isCompleted = true;

	}

	/**
	 * A shadowColor below 0 disables the four-way outline; an x of -1 centres the text.
	 */
	private static void drawTextWithShadow(String text, int x, int y, int color, int shadowColor, int anchor) {
		if (x == -1) {
			x = (screenWidth - font.stringWidth(text)) / 2;
		}
		graphics.setFont(font);
		if (shadowColor >= 0) {
			graphics.setColor(shadowColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static void drawClippedText(String text, int x, int y, int color, int shadowColor) {
		if (x == -1)
			x = (screenWidth - font.stringWidth(text)) / 2;
		graphics.setFont(font);
		// Resets the clip to the full screen, since other draw calls leave narrow clips behind.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (shadowColor >= 0) {
			graphics.setColor(shadowColor);
			graphics.drawString(text, x + 1, y, 20);
			graphics.drawString(text, x - 1, y, 20);
			graphics.drawString(text, x, y + 1, 20);
			graphics.drawString(text, x, y - 1, 20);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}

	private static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void resetActionState(int i) {
		cooldown = i;
		defenseLevel = 0;
		inputFlags = 0;
		hpRegen = 0;
	}

	private static void clearInput() {
		menuMode = -1;
	}

	private void drawMenuPage() {
		setClipRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(cursorImage, 0, 0, 20);
		graphics.setFont(font);
		// Centres a fixed-width box that is ten wide characters across, so every page starts at
		// the same x.
		int textX = (screenWidth - font
				.stringWidth("\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475")) >> 1;
		int textY = (50 - 2 * (lineHeight + 1)) >> 1;
		graphics.setColor(16777215);
		// Shows two lines per page starting at fontWidth, so menuLabels needs entries at fontWidth
		// and fontWidth+1.
		graphics.drawString(menuLabels[fontWidth], textX - 5, textY, 20);
		graphics.drawString(menuLabels[fontWidth + 1], textX - 5, textY
				+ lineHeight + 1, 20);
		// Either of these key bits turns the page. enemyHp[levelGoal] gives the page count of the
		// current dialogue.
		if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x4020) != 0) {
			// the last page of this dialogue triggers its scripted event
			if (fontWidth == enemyHp[levelGoal] - 1) {
				if (levelGoal == 0) {
					SpriteManager.sprites[playerIndex].setFacing(false);
					SpriteManager.sprites[4].setFacing(true);
				} else if (levelGoal == 7) {
				} else if (levelGoal == 1) {
					SpriteManager.sprites[4].flags[3] = false;
					SpriteManager.sprites[playerIndex].switchToActor(0, 0, 1, false);

					setPending(true, false, 1);
				} else if (levelGoal == 4) {
					nextEvent = 4;
				} else if (levelGoal == 5) {
					SpriteManager.sprites[0].setState(1, 1);
				} else if (levelGoal == 10) {
					SpriteManager.sprites[4].setFacing(true);
					SpriteManager.sprites[3].setState(6
							, 1);
				} else if (levelGoal == 0x11) {
					SpriteManager.sprites[0].setFacing(false);
				} else if (levelGoal == 0x12) {
					initFlags = false;
					SpriteManager.sprites[0x1a].setState(2
							, 1);
					SpriteManager.sprites[0x1e].setState(2
							, 1);
					SpriteManager.sprites[0x1f].setState(2
							, 1);
					SpriteManager.sprites[0x20].setState(2
							, 1);
					SpriteManager.sprites[0x21].setState(2
							, 1);
					SpriteManager.sprites[0x22].setState(2
							, 1);
					SpriteManager.sprites[0x23].setState(2
							, 1);
					SpriteManager.sprites[0x24].setState(2
							, 1);
				} else if (levelGoal == 0x15) {
					SpriteManager.sprites[0].setState(1
							, 1);
					SpriteManager.sprites[0].setFacing(false);
					extraMode = false;
				} else if (levelGoal == 0x1b) {
					SpriteManager.sprites[4].setState(2
							, 1);
					SpriteManager.sprites[4].setFacing(true);
				} else if (levelGoal == 0x1f) {
					SpriteManager.setPendingShift(5);
				} else if (levelGoal == 0x34) {
					SpriteManager.sprites[0].setState(1
							, 1);
				} else if (levelGoal == 0x39) {
					SpriteManager.sprites[0].setFacing(false);
				} else if (levelGoal == 0x3c) {
					SpriteManager.sprites[0xd].setState(2
							, 1);
					SpriteManager.sprites[0xd].setFacing(true);
				}
				// levelGoal advances exactly once per finished dialogue, moving to the next
				// scripted event.
				actionPending = false;
				levelGoal++;
			}
			fontWidth += 2;
		}
		drawBottomBar();
		drawStatusBar("\u4e0b\u4e00\u9875", null);
	}

	/**
	 * Record layout: four ints, a boolean, then two ints. If serialising fails, buf stays null and
	 * the store step throws and is swallowed.
	 */
	public static void saveMessageState() {
		byte buf[] = null;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

			dataOS.writeInt(attackUpgrades);
			dataOS.writeInt(magicUpgrades);
			dataOS.writeInt(expValue);
			dataOS.writeBoolean(autoRepeat);

			dataOS.writeInt(coinCount3);
			dataOS.writeInt(coinCount2);

			buf = byteArrayOS.toByteArray();

			byteArrayOS.close();
			dataOS.close();
		} catch (Exception e) {
		}
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore("wudangsmsg", true);
			if (recordStore.getNumRecords() > 0) {
				// The store holds a single record; record 1 is overwritten in place.
				recordStore.setRecord(1, buf, 0, buf.length);
			} else {
				recordStore.addRecord(buf, 0, buf.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void clipGraphics(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	private static void setSelection(int index) {
		if (index < 0) {
			finishedLoading = false;
			return;
		}
		selectedIndex = index;
		finishedLoading = true;
	}

	private static void drawIconAt(int index, int x, int y) {
		switch (index) {
		case 0:
			// arrowImage3 is treated as a 15-pixel-wide frame strip; the icon index picks the
			// frame by offsetting 15 px per frame, in world coordinates relative to the camera.
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - SpriteManager.cameraX, y - SpriteManager.cameraY - 9 - 17, 0);
			break;
		case 1:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - SpriteManager.cameraX - 15, y - SpriteManager.cameraY - 9 - 17, 0);

			break;
		case 2:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - SpriteManager.cameraX - 30, y - SpriteManager.cameraY - 9 - 17, 0);

			break;
		case 3:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - SpriteManager.cameraX - 45, y - SpriteManager.cameraY - 9 - 17, 0);
			break;
		}
	}

	public static void setPending(boolean on, boolean cursorVisible, int fadeLevel) {
		hasPending = on;
		GameCanvas.fadeLevel = fadeLevel;
		GameCanvas.cursorVisible = cursorVisible;
	}

	private void playFlashAnim() {
		if (attackFx) {
			// Cycles three 23-pixel frames of levelUpImage inside a fixed clip window.
			switch (animFrame2 % 3) {
			case 0:
				graphics.setClip(40, 0, 23, 42);
				graphics.drawImage(levelUpImage, 40
						, 0, 20);
				break;
			case 1:
				graphics.setClip(40, 0, 23, 42);
				graphics.drawImage(levelUpImage, 17
						, 0, 20);
				break;
			case 2:
				graphics.setClip(40, 0, 23, 42);
				graphics.drawImage(levelUpImage, -6
						, 0, 20);
				break;
			}

			// shake amplitude halves every second frame
			switch (animFrame2) {
			case 0:
				attackOffset = 32;
				break;
			case 2:
				attackOffset = 16;
				break;
			case 4:
				attackOffset = 8;
				break;
			case 6:
				attackOffset = 4;
				break;
			case 8:
				attackOffset = 2;
				break;
			}

			// Even frames shift right and odd frames shift left by attackOffset, so the image
			// shakes side to side.
			switch (animFrame2) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 8:

				graphics.setClip(60 + attackOffset, 80, 73, 40);
				graphics.drawImage(flashImage, 60 + attackOffset
						, 80, 20);

				break;
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
				graphics.setClip(60 - attackOffset, 80, 73, 40);
				graphics.drawImage(flashImage, 60 - attackOffset
						, 80, 20);
				break;
			}

			animFrame2++;

			// After frame 9 the image rests at its last offset, until frame 31 ends the effect and
			// resets the counter.
			if (animFrame2 > 9) {
				graphics.setClip(60 - attackOffset, 80, 73, 40);
				graphics.drawImage(flashImage, 60 - attackOffset
						, 80, 20);
			}
			if (animFrame2 > 30) {
				attackFx = false;
				animFrame2 = 0;
			}

		}
	}

	public static void showSkillEffect(int bannerLeft, int bannerWidth, int bannerHeight, int bannerTop) {
		bannerW = bannerWidth;
		bannerH = bannerHeight;
		bannerX = bannerLeft;
		bannerY = bannerTop;
	}

	public static void triggerEvent(int camX, boolean locked, int camY) {
		cameraLocked = locked;
		cameraX2 = camX;
		chapterIndex = 0;
		cameraY2 = camY;
	}

	/**
	 * Ignored while an animation is already running; the coordinates are shifted to the frame's
	 * top-left corner.
	 */
	public final void startTouch(int x, int y) {
		if (isDead) {
			return;
		}
		isDead = true;
		cursorX = 0;

		menuIndex2 = x - 17;
		cursorRow = y - 34;
	}

	public static void showPrompt(boolean animate) {
		animating = animate;
	}

	/**
	 * Plays frames 0..2 and then stops, so the frame-3 case is never reached through this counter.
	 */
	private void playTouchAnim() {
		if (isDead) {
			switch (cursorX) {
			case 0:
				graphics.setClip(menuIndex2 - SpriteManager.cameraX, cursorRow - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - SpriteManager.cameraX,
						cursorRow - SpriteManager.cameraY, 20);
				break;
			case 1:
				graphics.setClip(menuIndex2 - SpriteManager.cameraX, cursorRow - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - SpriteManager.cameraX - 28,
						cursorRow - SpriteManager.cameraY, 20);
				break;
			case 2:
				graphics.setClip(menuIndex2 - SpriteManager.cameraX, cursorRow - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - SpriteManager.cameraX - 56,
						cursorRow - SpriteManager.cameraY, 20);
				break;
			case 3:
				graphics.setClip(menuIndex2 - SpriteManager.cameraX, cursorRow - SpriteManager.cameraY, 26, 25);
				graphics.drawImage(attackBarImage, menuIndex2 - SpriteManager.cameraX - 78,
						cursorRow - SpriteManager.cameraY, 20);
				break;
			}

			cursorX++;
			if (cursorX > 2)
				isDead = false;
		}
	}

	private static void drawIcon(int tick) {
		graphics.setColor(15395305);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Centres a 102x44 logo. Each pair of ticks shows the next frame, and tick 0..1 shows only
		// the background.
		int deltaX = (screenWidth - 102) >> 1;
		int deltaY = (screenHeight - 44) >> 1;
		switch (tick / 2) {
		case 0:
			return;
		case 1:
			graphics.setClip(deltaX - 67 - 12, deltaY - 29, 67, 69);
			graphics.drawImage(cursorImageAlt
					, deltaX - 67 - 12, deltaY - 29, 20);
			break;
		case 2:
			graphics.setClip(deltaX - 67 + 30, deltaY - 29, 67, 69);
			graphics.drawImage(cursorImageAlt
					, deltaX - 67 + 30, deltaY - 29, 20);
			break;
		case 3:
			graphics.setClip(deltaX - 28, deltaY - 30, 67, 69);
			graphics.drawImage(cursorImageAlt
					, deltaX - 28 - 67, deltaY - 30, 20);
			break;
		case 4:
			graphics.setClip(deltaX - 28, deltaY - 30, 67, 69);
			graphics.drawImage(cursorImageAlt
					, deltaX - 28 - 135, deltaY - 30, 20);
			break;
		case 5:
			graphics.setClip(deltaX - 16, deltaY - 20, 48, 47);
			graphics.drawImage(cursorImageAlt
					, deltaX - 16, deltaY - 20 - 70, 20);
			break;
		case 6:
			graphics.setClip(deltaX - 6, deltaY - 8, 108, 53);
			graphics.drawImage(cursorImageAlt
					, deltaX - 6  - 48, deltaY - 8 - 70, 20);
			break;
		case 7:
			graphics.setClip(deltaX - 2, deltaY - 2, 104, 46);
			graphics.drawImage(cursorImageAlt
					, deltaX - 2, deltaY - 2 - 122, 20);
			break;
		default:
			graphics.setClip(deltaX, deltaY, 102, 44);
			graphics.drawImage(cursorImageAlt
					, deltaX - 104, deltaY - 122, 20);

			break;
		}
	}

	/** Draws up to four digits from the digit strip, centred on posX. */
	private static void drawNumber(int number, int posX, int posY) {

		// Values above 9999 are clamped to four digits. Negative numbers give negative digits and
		// are not handled.
		if (number > 9999)
			number = 9999;
		int offsetY = posY - 86;
		byte numAlncX = 9;
		int[] digits = new int[4];
		digits[3] = number / 1000;
		digits[2] = number / 100 % 10;
		digits[1] = number / 10 % 10;
		digits[0] = number % 10;
		int toCount = 4;
		// drop leading zeros, but always keep at least two digits
		while ((toCount > 2) && (digits[toCount - 1] <= 0))
			toCount--;
		// Centres the digits. For 7, toCount is 2, so the drawing starts 9 px left of posX and
		// shows "07".
		int frontZeroCount = (toCount * numAlncX) / 2;
		posX -= frontZeroCount;

		int startX = posX;
		for (int i = 0; i < toCount; i++) {
			int digit = digits[toCount - 1 - i];
			graphics.setClip(startX + i * numAlncX, posY, 9, 13);
			// The digit strip has 9-pixel glyphs in order, so shifting by digit*9 brings the
			// wanted glyph under the clip.
			graphics.drawImage(arrowImage4, startX  + (i - digit) * numAlncX, offsetY, 0);
		}
	}

	private void drawBlinkingText() {

		graphics.setFont(font);
		// Shows the hint for the first 5 of every 10 ticks. blinkTick%10 can never reach 10, so
		// the second branch never runs.
		if ((blinkTick % 10) < 5) {
			drawClippedText("0\u952e\u5546\u5e97", (screenWidth - screenWidth / 2) + 20
					, screenHeight - (lineHeight + 2), 0, 16711680);

		} else if ((blinkTick % 10) >= 10 && (blinkTick % 10) < 30) {
			drawClippedText("0\u952e\u5546\u5e97", 80, screenHeight - lineHeight, 0
					, 16711680);
			if ((blinkTick % 10) == 30) {
				blinkTick = 0;
			}
		}

		blinkTick++;
	}

	private static void drawBottomBar() {
		// A 22-pixel bar at the bottom: two 1-pixel rule lines above a 20-pixel fill.
		graphics.setClip(0, screenHeight - 20 - 2, screenWidth, 20 + 2);
		graphics.setColor(10308889);
		graphics.drawLine(0, screenHeight - 20 - 2, screenWidth, screenHeight - 20 - 2);
		graphics.setColor(4269078);
		graphics.drawLine(0, screenHeight - 20 - 1, screenWidth, screenHeight - 20 - 1);
		graphics.setColor(1705732);
		graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
	}

	private static void updateEffectAnim() {
		// Shows frame 0 for ticks 1..6, then frame 1 until the counter passes 10, then clears
		// itself.
		if (animating) {
			switch (animPhase2) {
			case 0:
				graphics.setClip(140, 0, 25, 27);
				graphics.drawImage(arrowImage3, 140, 0, 0);
				timer++;
				if (timer > 5) {
					animPhase2++;
				}
				break;
			case 1:
				graphics.setClip(140, 0, 25, 27);
				graphics.drawImage(arrowImage3, 115, 0, 0);
				timer++;
				if (timer > 10) {
					animPhase2 = 0;
					timer = 0;
					animating = false;
				}
				break;
			}
		}
	}

	private static void drawStageHints() {

		switch (levelIndex) {

		case 2:
			drawIconAt(0, 757, 380);
			break;
		case 9:
			// Level 9 shows extra hints only while the dialogue event sits at 0x33.
			if (levelGoal == 0x33) {
				drawIconAt(1, 2195, 220);
				drawIconAt(0, 1659, 327);
				drawIconAt(1, 924, 176);
				drawIconAt(1, 176, 305);
			} else {
				drawIconAt(0, 502, 327);
			}
			break;
		default:
			break;
		}
	}

	public static void performSave() {
		// Maps a level index to its save slot. Unlisted levels keep the previous gold.
		switch (levelIndex) {
		case 0x0:
			gold = 0;
			break;
		case 0x1:
			gold = 1;
			break;
		case 0x4:
			gold = 2;
			break;
		case 0x6:
			gold = 3;
			break;
		case 0x07:
			gold = 4;
			break;
		case 0x9:
			gold = 5;
			break;
		case 0xa:
			gold = 6;
			break;
		case 0xc:
			gold = 7;
			break;
		case 0xe:
			gold = 8;
			break;
		default:
			break;
		}

		byte[] binData = null;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

			// Record layout: stage, score, 8 player stats, 6 item counts, then hitCount, all
			// as ints. counters and inventory must hold at least that many entries.
			dataOS.writeInt(gold);

			dataOS.writeInt(fadeTimer);

			for (int c = 0; c < 8; c++)
				dataOS.writeInt(counters[c]);

			for (int c = 0; c < 6; c++)
				dataOS.writeInt(inventory[c]);

			dataOS.writeInt(hitCount);

			binData = byteArrayOS.toByteArray();

			byteArrayOS.close();
			dataOS.close();
		} catch (Exception e) {
		}

		try {
			RecordStore recordStore = RecordStore.openRecordStore("wudangs", true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, binData, 0, binData.length);
			} else {
				recordStore.addRecord(binData, 0, binData.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception recordstoreexception) {
		}
	}

    /**
     * Icons are 15px wide cells in a strip, and n picks the cell.
     */
    private static void drawIcon(int x, int y, int n) {
        graphics.setClip(x, y, 15, 15);
        graphics.drawImage(arrowImage2, (x - 15 * n), y, 20);
    }

    private static void drawMessage() {
        // The banner timer counts down each frame, and the text is shown only while it is
        // positive.
        bannerY--;
        if (bannerY > 0) {
            drawClippedText(attackSkillNames[bannerX], bannerW - 25, bannerH - 70 + bannerY, 0, 16777215);
        }
    }

    private void drawShop() {
        graphics.setClip(35 - menuItemWidth, 75 - menuItemHeight, 176, 220);
        graphics.drawImage(backImage, 35 - menuItemWidth, 75 - menuItemHeight, 20);

        graphics.setColor(16777215);

        drawClippedText(labelsA[menuIndex], 135 - menuItemWidth, 165 - menuItemHeight, 0, 16777215);

        drawClippedText(helpTexts[menuIndex], 135 - menuItemWidth, 190 - menuItemHeight, 0, 16777215);

        drawHud();

        if (isKeyHeld(32768)) gameState2 = 7;

        drawNumber(counters[0], 85 - menuItemWidth, 88 - menuItemHeight, 0, false);

        drawNumber(hitCount, 172 - menuItemWidth, 88 - menuItemHeight, 0, false);

        drawNumber(counters[3], 85 - menuItemWidth, 105 - menuItemHeight, 0, true);

        drawNumber(counters[4], 113 - menuItemWidth, 105 - menuItemHeight, 0, false);

        drawNumber(counters[5], 165 - menuItemWidth, 105 - menuItemHeight, 0, true);

        drawNumber(counters[6], 193 - menuItemWidth, 105 - menuItemHeight, 0, false);

        drawNumber(counters[1], 85 - menuItemWidth, 124 - menuItemHeight, 0, false);

        drawNumber(counters[2], 172 - menuItemWidth, 124 - menuItemHeight, 0, false);

        drawNumber(counters[7], 172 - menuItemWidth, 149 - menuItemHeight, 0, false);

        graphics.setClip(50 - menuItemWidth, 172 - menuItemHeight, 70, 51);
        // The list image is shifted up 17px per scroll step inside a fixed clip window.
        graphics.drawImage(scrollImageAlt, 50 - menuItemWidth, 172 - 17 * mpCost - menuItemHeight, 0);
        graphics.setClip(cursorBaseX - menuItemWidth, cursorBaseY + 17 * rowIndex - menuItemHeight, 8, 25);
        graphics.drawImage(arrowImage4, cursorBaseX - 29 - menuItemWidth, cursorBaseY + 17 * rowIndex - 59 - menuItemHeight, 0);
        graphics.setClip(cursorBaseX + 72 - menuItemWidth, cursorBaseY + 17 * rowIndex - menuItemHeight, 8, 25);
        graphics.drawImage(arrowImage4, cursorBaseX + 72 - 39 - menuItemWidth, cursorBaseY + 17 * rowIndex - 59 - menuItemHeight, 0);

        drawFooter();

        // A purchase needs the held key, at least one point in counters[7] and stock below
        // coinCount3. Each purchase spends one point and raises the stat tied to the selected
        // item.
        if (isKeyHeld(16416) && counters[7] > 0 && inventory[menuIndex] < coinCount3 && counters[7] > 0) {
            inventory[menuIndex]++;
            if (menuIndex == 0) counters[1] = counters[1] + 2;
            if (menuIndex == 1) counters[2] = counters[2] + 2;
            if (menuIndex == 2) counters[4] = counters[4] + 5;
            if (menuIndex == 3) counters[6] = counters[6] + 5;
            counters[7]--;
        }

        switch (menuIndex) {
            case 0: {
                graphics.setClip(arrowX - menuItemWidth, arrowY + 66 - menuItemHeight, 10, 8);
                graphics.drawImage(arrowImage4, arrowX - 85 - menuItemWidth, arrowY + 66 - 25 - menuItemHeight, 0);
                break;
            }
            case 1:
            case 2: {
                graphics.setClip(arrowX - menuItemWidth, arrowY - menuItemHeight, 10, 8);
                graphics.drawImage(arrowImage4, arrowX - 85 - menuItemWidth, arrowY - 15 - menuItemHeight, 0);
                graphics.setClip(arrowX - menuItemWidth, arrowY + 66 - menuItemHeight, 10, 8);
                graphics.drawImage(arrowImage4, arrowX - 85 - menuItemWidth, arrowY + 66 - 25 - menuItemHeight, 0);
                break;
            }
            case 3: {
                graphics.setClip(arrowX - menuItemWidth, arrowY - menuItemHeight, 10, 8);
                graphics.drawImage(arrowImage4, arrowX - 85 - menuItemWidth, arrowY - 15 - menuItemHeight, 0);
                break;
            }
        }

        // Three rows are visible, and mpCost scrolls the list by one, so menuIndex covers 0..3.
        // The cursor moves first and the list scrolls only at the edge.
        if (isKeyHeld(2304)) {
            if (rowIndex < 2) {
                rowIndex++;
            } else if (mpCost < 1) {
                mpCost++;
            }
            if (menuIndex < 3) menuIndex++;
        }

        if (isKeyHeld(1028)) {
            if (rowIndex > 0) {
                rowIndex--;
            } else if (mpCost > 0) {
                mpCost--;
            }
            if (menuIndex > 0) menuIndex--;
        }

        graphics.setColor(16777215);

        graphics.setClip(45 - menuItemWidth, 240 - menuItemHeight, 96, 14);
        drawClippedText(itemNames[menuIndex], 45 - menuItemWidth, 240 - menuItemHeight, 0, 16777215);

        drawNumber(inventory[menuIndex], 150 - menuItemWidth, 243 - menuItemHeight, 0, true);

        drawNumber(coinCount3, 178 - menuItemWidth, 243 - menuItemHeight, 0, false);
    }

    /**
     * Glyphs are 7x7 cells in a horizontal strip. Digit d sits at column d, row n selects the
     * strip row, and column 10 is the plus sign. Numbers under 1000 are right-aligned at x. At
     * 1000 and above the ones digit moves to x+7, so 1234 draws 1 at x-14, 2 at x-7, 3 at x and 4
     * at x+7.
     */
    private static void drawNumber(int num, int x, int y, int n, boolean plus) {
        if (num >= 1000) {
            digitThousands = num / 1000;
            digitHundreds = num / 100 % 10;
            digitTens = num / 10 % 10;
            digitOnes = num % 10;
            graphics.setClip(x, y, 7, 7);
            graphics.drawImage(digitImage, (x - 7 * digitTens), (y - 7 * n), 0);
            graphics.setClip((x - 7), y, 7, 7);
            graphics.drawImage(digitImage, (x - 7 - 7 * digitHundreds), (y - 7 * n), 0);
            graphics.setClip((x - 14), y, 7, 7);
            graphics.drawImage(digitImage, (x - 14 - 7 * digitThousands), (y - 7 * n), 0);
            graphics.setClip(x + 7, y, 7, 7);
            graphics.drawImage(digitImage, (x + 7 - 7 * digitOnes), (y - 7 * n), 0);
        } else {
            if (num >= 100) {
                digitHundreds = num / 100 % 10;
                digitTens = num / 10 % 10;
                digitOnes = num % 10;
                graphics.setClip(x, y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 * digitOnes), (y - 7 * n), 0);
                graphics.setClip((x - 7), y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 - 7 * digitTens), (y - 7 * n), 0);
                graphics.setClip((x - 14), y, 7, 7);
                graphics.drawImage(digitImage, (x - 14 - 7 * digitHundreds), (y - 7 * n), 0);
            } else {
                digitTens = num / 10 % 10;
                digitOnes = num % 10;
                graphics.setClip(x, y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 * digitOnes), (y - 7 * n), 0);
                graphics.setClip((x - 7), y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 - 7 * digitTens), (y - 7 * n), 0);
            }
        }
        if (plus) {
            graphics.setClip(x + 7, y, 7, 7);
            graphics.drawImage(digitImage, (x + 7 - 70), (y - 7 * n), 0);
        }
    }

    private void drawFooter() {
        graphics.setClip(60, 206, 16, 12);
        graphics.drawImage(arrowImage4, 60, 185, 0);

        drawNumber(coinCount2, 90, 206);
    }

    /**
     * Each of n columns 16px apart is filled barWidth wide. barWidth runs 0..16 for a full wipe.
     * Mode 1 ends in confirmState 1, mode 2 ends below 0 with confirmState 8, and mode 3 picks the
     * next state by levelIndex.
     */
    private static void drawTransition(int n, int n2) {
        graphics.setColor(0);
        setClipRect(0, 0, screenWidth, screenHeight);
        if (n2 == 1) {
            barWidth++;
            if (barWidth > 16) {
                confirmState = 1;
                return;
            }
        } else if (n2 == 2) {
            barWidth--;
            if (barWidth < 0) {
                confirmState = 8;
                return;
            }
        } else if (n2 == 3) {
            barWidth++;
            if (barWidth > 16) {
                // The two level lists together cover 0..15 and do not overlap, so exactly one
                // branch runs.
                if (levelIndex == 0 || levelIndex == 3 || levelIndex == 5 || levelIndex == 6 || levelIndex == 8 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13) {
                    gameState2 = 25;
                }
                if (levelIndex == 1 || levelIndex == 2 || levelIndex == 4 || levelIndex == 7 || levelIndex == 10 || levelIndex == 12 || levelIndex == 14 || levelIndex == 15) {
                    // Level 2 also hands control back to the menu unless autoRepeat is set.
                    if (levelIndex == 2) {
                        levelIndex++;
                        gameState2 = 2;

                        if (!GameCanvas.autoRepeat) {
                            GameCanvas.purchasePending = true;
                            PurchaseFlow.mode = 0;
                        }
                    } else if (levelIndex != 15) {
                        levelIndex++;
                        gameState2 = 2;
                    } else {
                        gameState2 = 15;
                    }
                }
                levelComplete = false;
                return;
            }
        }
        for (int i = 0; i < n; i++) {
            graphics.fillRect(i * 16, 0, barWidth, screenHeight);
        }
    }

    /**
     * leftX starts at -1, so n+1 frames are painted. While canSave is set the loop only yields and
     * counts nothing. The elapsed >= 0 test ends a wait if the clock goes backwards.
     */
    private static void waitFrames(int n, int n2) {
        Object unusedRef = null;
        long unusedTime = 0L;
        Object unusedRef2 = null;
        long currentTimeMillis = currentTimeMillis();
        leftX = -1;
        while (leftX < n) {
            Thread.yield();
            if (canSave) {
                continue;
            }
            repaintNow();
            leftX++;
            long elapsed;
            do {
                Thread.yield();
                Object t = null;
                long n3 = 0L;
                Object t2 = null;
            } while ((elapsed = currentTimeMillis() - currentTimeMillis) < n2 && elapsed >= 0L);
            Object t = null;
            long n3 = 0L;
            Object t2 = null;
            currentTimeMillis = currentTimeMillis();
        }
    }

    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    private static void stopAllPlayers() {
        try {
            for (int i = 0; i < players.length; i++) {
                // 400 is Player.STARTED, so only playing players are stopped and released. Any
                // exception stops the sweep silently.
                if (players[i] != null && players[i].getState() == 400) {
                    players[i].stop();
                    players[i].deallocate();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Columns per sprite: 0 is the animation frame (0..2), 5 is the frame timer (a new frame every
     * 3 ticks), 6 and 7 are the timer and reload for the vertical step in 9, 8 is the horizontal
     * step count, 3 and 4 are the step sizes, and 1 and 2 are the origin.
     */
    private void updateSprites() {
        for (int i = 0; i <= 5; ++i) {
            graphics.setClip(mapConfig[i][1] - mapConfig[i][8] * mapConfig[i][3],
                    mapConfig[i][2] - mapConfig[i][9] * mapConfig[i][4], 30, 21);

            graphics.drawImage(logoTextImage, mapConfig[i][1] - 30 * mapConfig[i][0] - mapConfig[i][8] * mapConfig[i][3],
                    mapConfig[i][2] - mapConfig[i][9] * mapConfig[i][4], 0);
            mapConfig[i][5]--;
            mapConfig[i][6]--;
            mapConfig[i][8]++;
            // Once a sprite is more than 30px off the left edge its steps reset, which wraps it
            // back near its origin.
            if (mapConfig[i][1] - mapConfig[i][8] * mapConfig[i][3] < -30) {
                mapConfig[i][9] = 1;
                mapConfig[i][8] = 1;

            }

            if (mapConfig[i][6] < 0) {
                mapConfig[i][6] = mapConfig[i][7];
                mapConfig[i][9]++;
            }

            if (mapConfig[i][5] < 0) {
                mapConfig[i][5] = 2;
                mapConfig[i][0]++;
                if (mapConfig[i][0] > 2) {
                    mapConfig[i][0] = 0;
                }
            }
        }
    }

    /**
     * This is the RC4 key schedule: the state becomes a permutation of 0..255 and the key is
     * repeated cyclically. An empty key throws ArithmeticException from the modulo.
     */
    private void initCipher(byte[] array) {
        for (int i = 0; i < 256; ++i) this.rc4State[i] = (byte) i;
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            final byte b;

            n = (n + this.rc4State[j] + array[j % array.length] & 0xFF);
            b = this.rc4State[j];
            this.rc4State[j] = this.rc4State[n];
            this.rc4State[n] = b;

        }
        this.rc4I = (this.rc4J = 0);
    }

    /**
     * The hash walks the bytes from last to first: n = n*147 XOR byte, starting at 147. Bytes are
     * signed, so values above 127 are XORed as negatives. Overflow wraps silently, and reversing
     * the walk order changes every stored hash.
     */
    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int n = 147;
        try {
            for (int i = bytes.length; i > 0; --i) n = n * 147 ^ bytes[i - 1];
        } catch (Exception ex) {
        }
        return n;
    }

    /**
     * This returns 0 until incrementStarted has run at least once. Timing loops that rely on it
     * see no elapsed time before then.
     */
    public static long currentTimeMillis() {
        if (startedCount >= 1) return System.currentTimeMillis();
        return 0L;
    }

    /**
     * It returns null until startup has been counted. Without a class, the path is made absolute
     * so it resolves from the jar root.
     */
    public static InputStream loadResource(final Class clazz, String s) {
        if (startedCount >= 1) {
            if (clazz != null) return clazz.getResourceAsStream(s);
            if (!s.startsWith("/")) s = "/" + s;
            return "".getClass().getResourceAsStream(s);
        }
        return null;
    }

    // Each char is shifted down by one and XORed with its index.
    private String decodeKey(final String s) {
        char[] array = new char[s.length()];
        s.getChars(0, s.length(), array, 0);

        int c = (char) 0;

        for (int i = 0; i < array.length; ++i) array[i] = (char) (array[i] - 1 ^ c++);

        return new String(array);
    }

    /**
     * The keystream indices carry over between calls. Two successive calls therefore equal one
     * call over the joined range, so initCipher must run again before reusing a key.
     */
    private void rc4Crypt(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        int n4 = this.rc4I;
        int i = this.rc4J;
        for (int j = 0; j < n3; ++j) {

            byte b;
            n4 = (n4 + 1 & 0xFF);
            i = (i + this.rc4State[n4] & 0xFF);

            // swap
            b = this.rc4State[n4];
            this.rc4State[n4] = this.rc4State[i];
            this.rc4State[i] = b;
            array2[n2 + j] = (byte) (array[n + j] ^ this.rc4State[this.rc4State[n4] + this.rc4State[i] & 0xFF]);
        }
        this.rc4I = n4;
        this.rc4J = i;
    }

    /**
     * These are the SHA-1 initial values. sha1H4 is first cleared and then set to its real start
     * value, so only the second store counts. The buffers are reallocated here because sha1Finish
     * releases them.
     */
    private final void initSHA1() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = 0;
        this.sha1BitCount = 0L;
        this.sha1BufferPos = 0;
        this.sha1H4 = -1009589776;
        this.sha1Buffer = new byte[64];
        this.sha1Words = new int[80];
    }

    private static void writeInt2(final byte[] array, final int n, final int n2) {
        array[n] = (byte) (n2 >>> 24);
        array[n + 1] = (byte) (n2 >>> 16);
        array[n + 2] = (byte) (n2 >>> 8);
        array[n + 3] = (byte) n2;
    }

    /**
     * This processes one 64-byte block starting at offset i. The caller must ensure i+64 <= array
     * length. The bit count grows by 512 per block, which is how the padding learns the message
     * length.
     */
    private void sha1Block(final byte[] array, int i) {
        final int[] words = this.sha1Words;
        for (int j = 0; j < 16; ++j) {
            words[j] = (array[i] << 24 | (array[i + 1] & 0xFF) << 16 | (array[i + 2] & 0xFF) << 8 | (array[i + 3] & 0xFF));
            i += 4;
        }
        for (int k = 16; k < 80; ++k) {
            final int n2 = words[k - 3] ^ words[k - 8] ^ words[k - 14] ^ words[k - 16];
            words[k] = (n2 << 1 | n2 >>> 31);
        }
        int n3 = this.sha1H0;
        int n4 = this.sha1H1;
        int n5 = this.sha1H2;
        int n6 = this.sha1H3;
        int n7 = this.sha1H4;
        int n8 = 0;
        int n9;
        while (n8 < 20) {
            n9 = (n3 << 5 | n3 >>> 27) + (n4 & n5 | ~n4 & n6) + n7 + words[n8] + 1518500249;
            n7 = n6;
            n6 = n5;
            n5 = (n4 << 30 | n4 >>> 2);
            n4 = n3;
            n3 = n9;

            ++n8;
        }
        while (n8 < 40) {
            n9 = (n3 << 5 | n3 >>> 27) + (n4 ^ n5 ^ n6) + n7 + words[n8] + 1859775393;
            n7 = n6;
            n6 = n5;
            n5 = (n4 << 30 | n4 >>> 2);
            n4 = n3;
            n3 = n9;

            ++n8;
        }
        while (n8 < 60) {
            n9 = (n3 << 5 | n3 >>> 27) + (n4 & n5 | n4 & n6 | n5 & n6) + n7 + words[n8] - 1894007588;
            n7 = n6;
            n6 = n5;
            n5 = (n4 << 30 | n4 >>> 2);
            n4 = n3;
            n3 = n9;

            ++n8;
        }
        while (n8 < 80) {
            n9 = (n3 << 5 | n3 >>> 27) + (n4 ^ n5 ^ n6) + n7 + words[n8] - 899497514;
            n7 = n6;
            n6 = n5;
            n5 = (n4 << 30 | n4 >>> 2);
            n4 = n3;
            n3 = n9;

            ++n8;
        }

        this.sha1H0 += n3;
        this.sha1H1 += n4;
        this.sha1H2 += n5;
        this.sha1H3 += n6;
        this.sha1H4 += n7;
        this.sha1BitCount += 512L;
    }

    private final void sha1Finish(final byte[] array, final int n) {
        final byte[] buffer = this.sha1Buffer;
        if (buffer != null) {
            int pos = this.sha1BufferPos;
            // The total length in bits is full blocks plus buffered bytes times 8. For example, 3
            // leftover bytes after one block gives 512 + 24 = 536.
            final long n2 = this.sha1BitCount + (pos << 3);
            buffer[pos++] = -128;
            // When the 0x80 marker leaves no room for the 8-byte length, i.e. more than 56 bytes
            // are used, one extra zero-padded block is hashed first.
            if (pos > 56) {
                while (pos < 64) buffer[pos++] = 0;

                this.sha1Block(buffer, 0);
                pos = 0;
            }
            while (pos < 56) buffer[pos++] = 0;

            writeInt2(buffer, 56, (int) (n2 >> 32));
            writeInt2(buffer, 60, (int) n2);
            this.sha1Block(buffer, 0);
            // The buffers are dropped, so a second finish skips the padding and only rewrites the
            // same digest. sha1Update after this point fails until initSHA1 runs again.
            this.sha1Buffer = null;
            this.sha1Words = null;
        }
        writeInt2(array, n, this.sha1H0);
        writeInt2(array, n + 4, this.sha1H1);
        writeInt2(array, n + 8, this.sha1H2);
        writeInt2(array, n + 12, this.sha1H3);
        writeInt2(array, n + 16, this.sha1H4);
    }

    private final byte[] sha1Digest() {
        final byte[] array = new byte[20];
        this.sha1Finish(array, 0);
        return array;
    }

    /**
     * This first tops up a partly filled buffer, then hashes whole 64-byte blocks straight from
     * the input and keeps the tail in the buffer. It needs sha1Buffer from initSHA1.
     */
    private final void sha1Update(final byte[] array, int n, int i) {
        if (this.sha1BufferPos > 0) {
            final int n2 = 64 - this.sha1BufferPos;
            if (i >= n2) {
                System.arraycopy(array, n, this.sha1Buffer, this.sha1BufferPos, n2);
                this.sha1Block(this.sha1Buffer, 0);
                this.sha1BufferPos = 0;
                n += n2;
                i -= n2;
            }
        }
        while (i >= 64) {
            this.sha1Block(array, n);
            n += 64;
            i -= 64;
        }
        System.arraycopy(array, n, this.sha1Buffer, this.sha1BufferPos, i);
        this.sha1BufferPos += i;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : ((startedCount >= 1) ? Display.getDisplay(midlet).getCurrent() : null);

    }

    private void incrementStarted() {
        ++startedCount;
    }

    private static int readInt2(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    private byte[] decryptData(final byte[] array, final byte[] array2) {
        final int length = array2.length;

        // The blob must start with the expected format byte and hold at least 36 bytes: an 8-byte
        // header, an 8-byte length/marker pair and a 20-byte trailing SHA-1 digest. Anything
        // shorter or with another first byte is rejected before any hashing.
        if (length < 36 || array2[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }

        // 开头0, 7, 开头处的数据 + key，生成 ctx
        this.initSHA1();
        // The RC4 key is the SHA-1 of header bytes 1..7 followed by the whole caller key. A change
        // to either one gives a different keystream, so the trailing digest check fails.
        this.sha1Update(array2, 1, 7);
        this.sha1Update(array, 0, array.length);
        // 把 sha1Digest 作为 key 进行 RC4 加密
        this.initCipher(this.sha1Digest());

        // 开头8 跳过，取长度-28，28 == 8 + 20
        final byte[] array3 = new byte[length - 8];
        // Everything after the 8-byte header is decrypted in one pass. For a 100-byte blob that is
        // 92 bytes: the first 72 are covered by the check below and the last 20 are the stored
        // digest.
        this.rc4Crypt(array2, 8, array3, 0, length - 8);
        // The check digest covers the plain header, all 8 bytes including the format byte, plus
        // the decrypted body without its last 20 bytes. It does not cover the ciphertext.
        this.initSHA1();
        this.sha1Update(array2, 0, 8);
        this.sha1Update(array3, 0, length - 28);
        final byte[] sha1Digest = this.sha1Digest();
        for (int i = 0; i < 20; ++i) {
            if (sha1Digest[i] != array3[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        // The first decrypted int sizes the result array. The second must be -1, a marker that the
        // body decrypted as expected.
        final int n = readInt2(array3, 0);
        final int int2 = readInt2(array3, 4);

        final byte[] array4 = new byte[n];
        if (int2 != -1) {
            throw new IllegalArgumentException();
        }

        // The result holds length-36 bytes copied from offset 8. With a 100-byte blob, 64 payload
        // bytes are copied. When the stored length is smaller than this, arraycopy throws.
        System.arraycopy(array3, 8, array4, 0, length - 36);
        return array4;
    }

    private byte[] loadData() {
        try {
            final byte[] array = new byte[16];
            // Two 8-byte halves form the 16-byte key. Each decoded string must yield at least 8
            // bytes, or arraycopy throws and the method returns null.
            System.arraycopy(this.decodeKey("bf784d7g").getBytes(), 0, array, 0, 8);
            System.arraycopy(this.decodeKey("f:e57b24").getBytes(), 0, array, 8, 8);
            return this.decryptData(array, data);
        } catch (Exception ex) {
            return null;
        }
    }

    private void loadImages() {
        try {
            data = this.loadData();
            // The first 4 bytes per checkValues entry are read as big-endian ints and kept as
            // decimal strings. The image starts at byte 80, so these entries must fit inside that
            // 80-byte prefix, which means at most 20 of them.
            int n = 0;
            for (int i = 0; i < GameCanvas.checkValues.length; ++i) {
                GameCanvas.checkValues[i] = Integer.toString(((data[n] & 0xFF) << 24 | (data[n + 1] & 0xFF) << 16 | (data[n + 2] & 0xFF) << 8 | (data[n + 3] & 0xFF)));

                n += 4;
            }

            // data is cleared after use, so loadImages works only once per loaded blob.
            bufferedFrame = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (bufferedFrame == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * The text is drawn in black offset one pixel in four directions and then in white on top,
     * giving an outline. Anchor 20 is TOP|LEFT.
     */
    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        graphics.setColor(0);
        graphics.drawString(s, n, n2 - 1, 20);
        graphics.drawString(s, n - 1, n2, 20);
        graphics.drawString(s, n + 1, n2, 20);
        graphics.drawString(s, n, n2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 20);
    }

    public void startGame() throws Exception {
        ((cMIDlet) midlet).enableExtendedMode();
        ((cMIDlet) midlet).enableAdvancedMode();
    }

    private void onPauseHook() {
    }

    public GameCanvas(final MIDlet owner) {
        this.blockSize = 64;
        this.bufferLimit = 2048L;
        GameCanvas.hashOffset = 0L;
        GameCanvas.midlet = owner;
        this.loadImages();

        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);

    }

    public void start2() {
        new Thread(this).start();
    }

    // Integrity checks: true when the stored hash no longer matches the decoded value.
    public static boolean checkIntegrity0() {
        return GameCanvas.expectedHash7 != hashString(checkValues[7]) - GameCanvas.hashOffset;
    }

    public static boolean checkIntegrity1() {
        return GameCanvas.expectedHash8 != hashString(checkValues[8]) - GameCanvas.hashOffset;
    }

    public static boolean checkIntegrity2() {
        return GameCanvas.expectedHash5 != hashString(checkValues[5]) - GameCanvas.hashOffset;
    }

  /**
   * The hand-over once start-up is done: the next run() takes the game branch and paint draws the
   * game.
   */
  static void enterGame(GameCanvas canvas)
  {
    decodeState = 1;
    instance = canvas;
  }

  /**
   * State 1, the first frame of the game: the screen size, the saved coins, upgrades and unlock,
   * then the logo.
   */
  private void resetStage()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    loadMessageState();
    showMainMenu();
  }

  private void initLoading()
  {
    loadStep = 0;
    releaseTempImage();
  }

  /**
   * Loading step 1: the tables the menus and levels read. No text ships with the game, so each
   * text table holds empty strings, as many as its readers need.
   */
  private void initResources()
  {
    levelTileImages = new Image[4][2];
    goodsTable = new int[4][2];
    // The back buffer is sized from the cell size of the first map.
    loadTileImage("/p0.bin");
    damageList = new int[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    // Dialogue g ends on the page that starts at line enemyHp[g] - 1.
    enemyHp = new int[] {1, 3, 5, 7, 9, 11, 13, 15, 17, 63, 65, 67, 69, 93, 95, 97, 99, 101, 103, 121, 123, 145, 147,
        149, 151, 153, 175, 177, 179, 181, 233, 235, 237, 239, 241, 243, 245, 247, 249, 251, 253, 255, 323, 325, 333, 335,
        369, 371, 373, 375, 377, 379, 407, 409, 411, 413, 415, 429, 431, 433, 435, 485, 487, 489, 491, 493, 495, 525, 527,
        545, 547, 549, 551, 553, 555, 557};
    enemyMp = new int[] {13, 25, 39, 41, 47, 51, 55, 63};
    menuLabels = emptyTexts(558);
    endingLines = emptyTexts(64);
    aboutLines = aboutLines2 = creditLines = chapterText = emptyTexts(1);
    mainMenuTexts = emptyTexts(7);
    chapterTitles = emptyTexts(9);
    backLabels = emptyTexts(5);
    choiceLabels = emptyTexts(5);
    secondTextTable = emptyTexts(2);
    labelsA = helpTexts = itemNames = attackSkillNames = emptyTexts(4);
    counters = new int[8];
    inventory = new int[6];
    ownedItems = new int[5];
    paidSoFar = new int[5];
    bonusValues = new int[5];
    attrs = new int[] {5, 5, 5, 5, 5};
    costTable = new int[5][5];
    for (int i = 0; i < 5; i++)
      for (int k = 0; k < 5; k++)
        costTable[i][k] = 10;
    frameCounts = new int[] {0, 1, 2, 3, 4};
    buttonCoords = new int[3][10];
    coinPrices = new int[] {0, 100, 100, 100, 100};
    mapConfig = new int[6][10];
    // The door panels of state 13 have no art: blank images stand in.
    Image blank = Image.createImage(1, 1);
    fixedImages = new Image[] {blank, blank, blank, blank};
  }

  private static String[] emptyTexts(int count)
  {
    String[] texts = new String[count];
    for (int i = 0; i < count; i++)
      texts[i] = "";
    return texts;
  }

  /**
   * The box behind the pause and game-over rows, centred on the screen.
   */
  private static void drawDialogFrame()
  {
    int half = lineHeight * (backLabels.length + 1) / 2;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(10308889);
    graphics.drawRect(0, (screenHeight >> 1) - half, screenWidth - 1, half << 1);
  }

  /**
   * A declined purchase: the declined unlock (mode 0) leaves play for the title, any other offer
   * goes back to play.
   */
  static void resumeGame()
  {
    if (PurchaseFlow.mode == 0)
      initGameState();
    else
      gameState2 = 7;
  }

  // Actor reports each buffered combo step; nothing in the game keeps a combo count.
  static void onComboHit(int steps)
  {
  }
}
