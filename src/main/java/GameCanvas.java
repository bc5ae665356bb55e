/*
 * Runs a MIDP game on one canvas. run starts gameLoop, which repaints synchronously and then waits
 * until 70 ms have passed. Each paint goes to render, which turns the key callbacks' masks into
 * this frame's new presses (inputFlags) and dispatches on gameState to one update-and-draw routine
 * per screen: loading, title menu, level setup, play, the pause menu, shop, upgrade and status
 * screens, and the scrolling text and ending pages. Nearly all state is static and shared between
 * those routines, and every drawing helper draws through the static graphics that render sets for
 * one frame only. Until enterGame sets decodeState to 1, paint and run take a start-up branch
 * instead, which shows the image the constructor decrypted and decodes bundled strings one per
 * frame. Progress lives in the record store "wudangs", coins and purchased upgrades in
 * "wudangsmsg", and maps, scripts, sprite sheets and the music track are read from resources
 * during loading and level setup.
 */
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
 * that switch on gameState, drawing through the shared static graphics.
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
  static int endingChapter;
  String[] infoTexts;
  String[] chapterTitles;
  /**
   * Frames during which keyPressed and keyRepeated ignore keys. gameLoop decrements it every frame
   * and updateGame does too, so in play it falls by two per frame. resetInput sets it, for example
   * to 10 after the logo intro.
   */
  public static int cooldown;
  static boolean eventFlag;
  public static boolean showHint;
  /**
   * Frames the confirm key has been held on the upgrade screen. Up to 6 it pays one point a frame;
   * above 6 it pays ten a frame while at least ten are owed. Releasing the key resets it to 0.
   */
  byte payHoldTicks;
  /**
   * Experience already paid toward the next level of each of the five upgrade items. When it
   * reaches the cost, the cost is subtracted and any surplus carries over to the next level.
   */
  int[] paidSoFar;
  /**
   * Experience gathered since the last level-up. gainExp clears it on each level-up, the upgrade
   * screen spends it, and it is saved as the last int of the progress record.
   */
  static int expPoints;
  /**
   * Cost of the next level, indexed [item][current level]; initResources fills every cell with 10.
   */
  int[][] costTable;
  /**
   * Level of each upgrade item. resetStats sets all five to 1, and the upgrade screen raises them
   * one at a time.
   */
  static int[] upgradeLevels;
  /**
   * Per-item maximum level; payments and the cost display stop once upgradeLevels reaches it.
   */
  int[] upgradeCaps;
  int animTick;
  public static int shopAnswerArmed;
  public static String[] choiceLabels;
  public static String[] shopResultTexts;
  public static Image shopCursorImage;
  public static int shopRow;
  public static boolean bonusFlag;
  public static Image backgroundImage;
  public static boolean purchasePending;
  /**
   * Coin balance spent in the shop. It is read and written together with the upgrade counts in the
   * "wudangsmsg" record by loadMessageState and saveMessageState, not with the progress record.
   */
  public static int coinCount2;
  /**
   * Which shop result line is shown: 0 after a purchase, 1 after a shortfall. Play sets it to 2
   * when it opens the shop, and 2 shows no line.
   */
  public static int shopResult;
  /**
   * Tick counter shared by the shop result line and the in-play shop hint; both draw on the first
   * five of every ten ticks.
   */
  public int blinkTick;
  /**
   * Coin price per shop row, indexed by shopRow; rows 1 to 4 cost 100 each. The rows start at 1,
   * so entry 0 is never used as a price.
   */
  public static int[] coinPrices;
  public static boolean shopConfirmShowing;
  Image bgImage;
  Image upgradeSheetImage;
  /**
   * Saved with the coin record. drawTransition checks it when level 2 is finished: while it is
   * false, PurchaseFlow is started in mode 0 before the next level is played.
   */
  public static boolean autoRepeat;
  int idleTicks;
  /**
   * Highest chapter the chapter select lets the player pick. performSave derives it from
   * levelIndex and writes it first in the progress record.
   */
  public static int unlockedChapter;
  /**
   * Which icon column of the upgrade sheet each of the five button slots shows; rotateArray shifts
   * it by one place per slide.
   */
  int[] iconOrder;
  /**
   * Colour that applyFlash fills the whole screen with, once, while flashPending is set.
   */
  static int flashColor;
  /**
   * Counts of shop purchases. Rows 1 and 4 raise attackUpgrades and magicUpgrades, and row 2
   * raises expUpgrades, which multiplies gained experience in gainExp. All three are saved in the
   * coin record.
   */
  public static int attackUpgrades;
  public static int expUpgrades;
  public static int magicUpgrades;
  /**
   * Upgrade screen button positions: one row per slide position (slideRow 0 to 2), each row
   * holding x,y pairs for the five buttons.
   */
  int[][] buttonCoords;
  public static Font font;
  /**
   * The Graphics of the frame being painted. render sets it on entry and sets it to null when the
   * frame finishes, so the static drawing helpers may only run from inside render.
   */
  public static Graphics graphics;
  public static int levelIndex;
  public static SpriteManager spriteManager;
  /**
   * Canvas size, taken once in initFirstFrame; layouts, wipes and the back buffer size are all
   * computed from these.
   */
  static int screenHeight;
  static boolean flashPending;
  int hintTick;
  /**
   * Icon cell drawn inside the blinking hint by drawHint.
   */
  static int hintKey;
  public static boolean levelUpFx;
  /**
   * Current slide position of the upgrade buttons (a row of buttonCoords), moved every six frames
   * while slideDirection is 1 or 2.
   */
  int slideRow;
  int slideDirection;
  public static boolean scrollEnabled;
  int headOffset;
  /**
   * Index in endingLines of the first line on the current ending page; each confirmed page adds 2.
   */
  int endingLine;
  public static boolean messagePending;
  public static boolean musicEnabled;
  /**
   * While set, play stops updating sprites and draws the map, the sprites and the current dialogue
   * page instead; finishing a dialogue clears it.
   */
  public static boolean cutsceneActive;
  /**
   * Height of the small proportional font, set in run; text layouts step by this, often plus one.
   */
  public static short lineHeight;
  /**
   * Selects the screen render runs: 0 ends gameLoop, 1 start-up, 2 level setup, 3 logo intro, 4
   * splash, 5 title menu, 6 loading, 7 play, 8 music prompt, 9 pause or game-over menu, 10, 12, 15
   * and 16 scrolling texts, 11 info pages, 13 sliding panels, 14 upgrade screen, 18 new-game
   * confirm, 22 chapter select, 23 status screen, 25 ending page, 26 shop.
   */
  public static int gameState;
  /**
   * The key mask as it stood on the last frame. render compares it with rawHeldKeys to find new
   * presses, and screens that need continuous input, such as paying on the upgrade screen, test it
   * directly.
   */
  public static int heldKeys;
  /**
   * Keys that went down this frame: bits set in rawHeldKeys but clear in heldKeys. isKeyHeld and
   * most screens read this, so a press acts once.
   */
  public static int inputFlags;
  public static int menuSelection;
  int musicPromptStep;
  /**
   * Frame counter reused by many screens, each with its own meaning. Several screens treat 0 as
   * "draw the background now", and setting it to -1 before entering state 9 makes that screen's
   * first increment land on 0.
   */
  public static int frameCount;
  /**
   * Cursor row. In the title menu it runs 1 to 6; in the route menus it indexes currentRoute
   * between 1 and length - 3.
   */
  public static int menuRow;
  public static int frameSub;
  /**
   * Frames since the last story step fired; advanceScene compares it with its delay.
   */
  public static int eventTimer;
  /**
   * Slot 0 holds the title backdrop used by the wipe, title, prompt and text screens; slots 1 and
   * 2 are loaded on the loading screen.
   */
  public static Image[] cutImages = new Image[3];
  public static Image hintImage;
  /**
   * Player values as the code uses them: [0] level, [1] and [2] raised by status items 0 and 1,
   * [3] and [4] current and maximum of the red bar, [5] and [6] of the blue bar, [7] unspent
   * points.
   */
  public static int[] playerStats;
  public static Image titleLogoImage;
  public static boolean eventPending;
  /**
   * Story step for advanceScene; setupLevel sets each level's first step.
   */
  public static int sceneId;
  public static int titleLogoX;
  public static int titleLogoY;
  /**
   * Selected upgrade item, 0 to 4; it changes only when a slide finishes.
   */
  int pageIndex;
  /**
   * Chapter chosen in chapter select, between 0 and unlockedChapter; saved second in the progress
   * record.
   */
  public static int selectedChapter;
  /**
   * Counter behind everyNFrames, shared by the sliding panels and the upgrade screen. It is not
   * reset when a screen is entered, so the first step on a new screen can come early.
   */
  int repeatTicks;
  static int screenWidth;
  /**
   * 0 while the scrolling text opens or scrolls, 1 while its letterbox bars close.
   */
  int scrollTextClosing;
  int hitEffectY;
  /**
   * When set, the map is replaced by a black screen and drawHud draws nothing.
   */
  public static boolean levelDone;
  public static boolean cameraMoved;
  public static int cameraTarget;
  /**
   * Height of the black bars at top and bottom of the scrolling text. It grows to 30 before the
   * text starts and shrinks to 0 before the screen is left.
   */
  int letterboxHeight;
  /**
   * Per dialogue, one past the line index at which its last page starts; filled in initResources.
   */
  int[] dialogueLineEnds;
  int[] endingLineEnds;
  String[] dialogueLines;
  String[] ending;
  /**
   * Which dialogue is current. drawDialoguePage runs its end-of-dialogue event and then adds one;
   * setupLevel sets the starting value per level.
   */
  static int dialogueIndex;
  /**
   * Phase 1 to 5 of the go banner; 0 shows nothing.
   */
  static int bannerPhase;
  String[] chapterText;
  String[] chapterText2;
  public static int[] mapTiles;
  public static int[] mapAttributes;
  public static int[] flags;
  static int animFrame4;
  /**
   * Whether each go banner runs; updateBanners shows how the two share their counters.
   */
  static boolean goBannerShowing;
  static boolean animating;
  /**
   * Gauge value shown in drawHud; resetStats sets it to 0.
   */
  static int manaPool;
  static boolean goBannerAltShowing;
  /**
   * Title screen phase; the menu runs only in phase 0, which drawLoading sets.
   */
  byte animPhase;
  byte menuPage;
  public static boolean gameStarted;
  public static boolean extraMode;
  String[] aboutLines;
  /**
   * True while a game is in progress; the info screen uses it to return to the pause menu instead
   * of the title.
   */
  static boolean inGame;
  public static int spawnInterval;
  String[] aboutLines2;
  String[] creditLines;
  int offsetX;
  int offsetY;
  /**
   * How many entries of currentRoute lack bit 0x20000, as counted by initRoute.
   */
  public static int menuItemCount;
  /**
   * Set to 3 when an entry is chosen; the pause menu runs the action once this is above 0 and then
   * clears it.
   */
  static int pendingAction;
  /**
   * The chosen route value, later passed to handleMenuAction.
   */
  public static int actionCode;
  /**
   * Half the height of the pause menu box, which opens and closes in steps of 4.
   */
  int dialogHalfHeight;
  /**
   * Width of each transition bar; drawTransition moves it by one per frame.
   */
  static int barWidth;
  public long frameStartTime;
  /**
   * Index in dialogueLines of the first line on the current dialogue page.
   */
  int dialogueLine;
  /**
   * Progress of level setup across frames; setupLevel explains the steps.
   */
  static int setupStep;
  /**
   * Set by hideNotify and cleared by showNotify; gameLoop and waitFrames skip frames while it is
   * set.
   */
  public static boolean suspended;
  static boolean gameOver;
  /**
   * Also set on hide: startPlayer will not start music, and gameLoop skips its frame wait.
   */
  private static boolean appHidden;
  /**
   * Makes drawScrollingMap draw the whole visible tile range into the back buffer on its next
   * call.
   */
  public static boolean fullRedraw;
  /**
   * Info page to show: title rows 3 to 5 give pages 2 to 4, the title route codes 2 to 4 give 1 to
   * 3, and the pause menu gives 3.
   */
  public static byte infoPage;
  /**
   * Bytes of the current level script, read by loadScript and passed to SpriteManager.load.
   */
  public static byte[] scriptBytes;
  /**
   * Level map. mapData[0] holds two layers of two bytes per cell, an attribute byte and the low
   * byte of the tile number. The first layerOffsets[0] bytes feed getTileType and the top drawing
   * pass; the rest feed the bottom pass.
   */
  public static byte[][] mapData;
  public static int playerIndex;
  /**
   * Text lines scrolled off the top in drawWrappedText, ten per page.
   */
  public static byte textScrollLines;
  /**
   * Width or height of the band revealed by drawWipe; it grows by 4 each frame.
   */
  static int wipeSize;
  /**
   * Key mask written by the key callbacks; keyPressed replaces it with the single key's bit.
   */
  public static int rawHeldKeys;
  /**
   * Bits of keys released before render had seen them held; render clears rawHeldKeys after the
   * frame if any are set.
   */
  public static int keyReleased;
  // Route 3 is the pause menu (codes as handleMenuAction takes them); routes 0 and 5 list the
  // title's codes.
  private static int[][] routes = {{39, 30, 1, 2, 3, 4, 5, 0, 0}, null, null, {39, 1, 2, 3, 4, 5, 0, 36}, null, {39, 30, 1, 2, 3, 4, 5, 0, 0}};
  /**
   * Route used by the menu code. Index 0 is a header, entries 1 to length - 3 are selectable
   * values (bit 0x20000 hides one), and the last entry is the action used when there is at most
   * one visible entry.
   */
  public static int[] currentRoute;
  public static int[] mapColumns;
  public static int[] mapRows;
  public static int cellHeight;
  public static int cellSize;
  /**
   * Images of the sliding door panels: [0] base, [1] panel edge, [2] overlay in steps 6 and 7, [3]
   * the full picture of steps 8 to 10.
   */
  private static Image[] fixedImages;
  int panelStep;
  /**
   * Five once-only flags for updateTimedSpawns; setupLevel clears them on level 0.
   */
  public static int[] bonusValues;
  private int decodeMask;
  /**
   * 0 during start-up, when paint and run take their start-up branches. enterGame sets it to 1,
   * and the first hide after that moves it to 2 without stopping playback.
   */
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
  static int textPageCount;
  /**
   * One-track sound setup: soundData keeps the bytes, soundStreams wraps them, trackTypes picks
   * the MIME type and players holds the realised Player.
   */
  public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[1];
  /**
   * Graphics of backBuffer, where drawTileMap draws tiles before drawScrollingMap copies them to
   * the screen.
   */
  public static Graphics backGraphics;
  public String[] mainMenuTexts;
  static String[] pauseMenuLabels;
  static int textPageIndex;
  public static Player[] players = new Player[1];
  public static Image swordImage;
  public static Image backImage;
  public static Image ironBallImage;
  public static Image buttonImage3;
  public static byte[] trackTypes = new byte[1];
  public static byte scrollRequest;
  public static byte[][] soundData = new byte[1][];
  public static Image chooseImage;
  public static Image saberSoldierImage;
  public static Image spikeImage;
  public static Image doorImage;
  public static Image fireImage;
  public static Image flameImage;
  public static Image floorImage;
  public static Image goImage;
  public static Image goImageAlt;
  public static Image archerImage;
  public static Image grassImage;
  /**
   * Size of the ring buffer of tiles, computed in loading stage 9 as the view plus two cells,
   * rounded to whole cells.
   */
  public static int backBufferHeight;
  public static int backBufferWidth;
  // /s.mid: one track of 27 bytes, played as audio/midi (mimeTypes[0]).
  public static int[] trackInfo = {27, 0};
  /**
   * Loading step 0 to 16, one per frame; it also sets the length of the progress line.
   */
  public static int loadStep;
  public static int loadMode;
  /**
   * How many tiles fit across each tile sheet, [tile set][0 top, 1 bottom]; used to turn a tile
   * number into a position on the sheet.
   */
  public static int[][] sheetColumns;
  /**
   * Byte offset in mapData[0] where the second layer starts: columns times rows times 2.
   */
  public static int[] layerOffsets;
  public static Image hitEffectImage;
  public static Image backBuffer;
  public Image hudImage;
  public Image hudImageAlt;
  public static Image companyLogoImage;
  /**
   * Tile sheets per tile set: [i][0] from level(i+1)_tile.png for the top pass and [i][1] from
   * level(i+1)_0_tile.png for the bottom pass.
   */
  public static Image[][] levelTileImages;
  public static Image ceoImage;
  public static Image spikeImageAlt;
  public static Image fireEffectImage;
  public static Image hintArrowImage;
  public static Image bladeImage;
  public static Image levelUpImage;
  public static Image levelBannerImage;
  public static Image logoTextImage;
  public static Image magicImage;
  public static Image magicImage2;
  public static Image npcImage;
  public static Image spearSoldierImage;
  public static Image keyImage;
  public static Image masterImage;
  public static Image chiefImage;
  public static Image bossImage;
  public static Image digitImage;
  public static Image stageImage;
  public static Image fallingRockImage;
  public static String[] mimeTypes = {"audio/midi"};
  public static Image ironHeadMonkImage;
  public static Image statListImage;
  public static Image littleMonkImage;
  public static Image armorImage;
  public static Image mainCharImage;
  public static Image mainCharImageAlt;
  public static String soundLabel;
  private int spareCounter;
  int tickValue;
  int stepValue;
  public static boolean flagActive;
  public static int globalCounter;
  public static String[] messageLines;
  String[] endingLines;
  public static boolean hasSelection;
  int[][] valueGrid;
  int[] valueList;
  int itemCount;
  byte stateByte;
  public static int sharedCounter;
  public static int sharedValue;
  byte modeByte;
  static boolean levelComplete;
  int scrollTextOffset;
  int scrollTextSpeed;
  public static int bottomBarY;
  public static int introFrame;
  static byte skillIndex;
  /**
   * Tile set used by each of the 16 levels.
   */
  int[] levelTileSet;
  public static int animCounter;
  int animFrame;
  /**
   * Level of each status item; the first four are bought on the status screen up to maxStatLevel.
   * All six are saved.
   */
  public static int[] statLevels;
  /**
   * Cap for statLevels; starts at 10 and is overwritten when the coin record is loaded.
   */
  public static int maxStatLevel = 10;
  /**
   * Ticks since startTimedSpawns; divided by spawnInterval to choose the next reveal.
   */
  public static int spawnTick;
  static int spawnOffset;
  public static boolean spawnsActive;
  /**
   * Top-left corner of the skill icon in the HUD.
   */
  static int skillIconX = 5;
  static int skillIconY = 33;
  /**
   * Phase 0 to 20 of the blinking status label.
   */
  static int hintBlinkPhase;
  /**
   * Strings decoded in place by paint, one per start-up frame.
   */
  private static String[] bundleStrings;
  private int resourceOffset = 0;
  /**
   * Image cut from the decrypted data and shown centred during start-up.
   */
  private Image bufferedFrame;
  private long decodeSeed;
  /**
   * Frame counter of the hit effect; hitEffectX and hitEffectY hold its world position.
   */
  int hitEffectFrame;
  int levelUpFrame;
  int hitEffectX;
  public static boolean active;
  public static int[] flagValues;
  /**
   * Frame of the prompt arrow animation; timer counts its ticks.
   */
  static int promptFrame;
  byte viewMode;
  public static boolean ready;
  public static int timer;
  public static int[] stageFlags;
  public static boolean tipShown;
  byte direction;
  Image frameImage;
  static boolean attacking;
  public static int targetIndex;
  /**
   * Canvas that repaintNow drives; set by enterGame.
   */
  private static GameCanvas instance;
  /**
   * While true, startHitEffect ignores new requests.
   */
  boolean hitEffectActive;
  /**
   * Horizontal shake of the level banner in pixels.
   */
  public static int levelUpShake;
  /**
   * Tile columns and rows the back buffer currently holds, kept by drawScrollingMap so that only
   * newly exposed tiles are drawn.
   */
  public int bufferStartCol;
  public int bufferStartRow;
  public int bufferEndCol;
  public int bufferEndRow;
  public static boolean initFlags;
  /**
   * Skill name popup: which name, where, and for how many more frames.
   */
  public static int skillNameIndex;
  public static int skillNameTimer;
  public static int skillNameX;
  public static int skillNameY;
  static int jumpVelocity;
  public static boolean duluOnFlag;
  static boolean guarding;
  public static boolean isCompleted;
  public static Image dialogImage;
  public static int nextEvent;
  /**
   * Start-up timing: run's start-up branch adds bufferSize to elapsedMillis per frame until
   * elapsedMillis reaches deadline.
   */
  private int bufferSize;
  private long deadline;
  private static long elapsedMillis;
  private byte cipherKeyByte = 2;
  private int decodeIndex;
  private int decodeStep;
  public static String[] statTitles;
  public static String[] helpTexts;
  /**
   * Frames painted so far by waitFrames.
   */
  public static int framesWaited;
  /**
   * Status screen layout: cursor base, arrow position, selected item, visible row and list scroll.
   */
  public static int cursorBaseX;
  public static int cursorBaseY;
  public static int arrowX;
  public static int arrowY;
  public static int menuIndex;
  public static int rowIndex;
  public static int statScroll;
  public static String[] attackSkillNames;
  public static int statOffsetX;
  public static int statOffsetY;
  /**
   * Scratch digits for the five-argument drawNumber.
   */
  static int digitHundreds;
  static int digitOnes;
  static int digitThousands;
  static int digitTens;
  public static Image arrowImage2;
  public int[][] mapConfig;
  /**
   * Decimal strings of the first ints of the decrypted data; checkIntegrity0 to 2 compare their
   * hashes.
   */
  private static String[] checkValues;
  /**
   * Holds the encrypted bytes when loadImages starts, then the decrypted bytes, and is set to null
   * once the image is built.
   */
  private static byte[] data;
  private int blockSize;
  private long bufferLimit;
  /**
   * Subtracted from every integrity hash; the constructor sets it to 0.
   */
  private static long hashOffset;
  /**
   * MIDlet that owns the canvas; used for the Display and to end the app when the load fails.
   */
  private static MIDlet midlet;
  /**
   * Format byte that the first byte of the encrypted data must equal.
   */
  private byte formatVersion = 2;
  /**
   * RC4 permutation and its two indices, kept between rc4Crypt calls so that one key stream can
   * span several calls.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * SHA-1 chaining values, followed by the processed bit count, the partial block buffer and its
   * fill, and the 80-word schedule.
   */
  private int sha1H0;
  private int sha1H1;
  private int sha1H2;
  private int sha1H3;
  private int sha1H4;
  private long sha1BitCount;
  private int sha1BufferPos;
  private byte[] sha1Buffer;
  private int[] sha1Words;
  /**
   * Zero until run's start-up branch ends; while it is zero, currentTimeMillis returns 0 and
   * loadResource and currentDisplayable return null.
   */
  private static int startedCount;
  /**
   * Hashes that the checkIntegrity methods compare with the check values.
   */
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
   * Adds experience only while playerStats[3] is above zero. Gained experience is multiplied by (1
   * + expUpgrades), so each purchase of the double-experience upgrade adds one more multiple.
   */
  public static void gainExp(int amount)
  {
    if (playerStats[3] <= 0)
      return;
    // With expUpgrades 1 a 10-point kill adds 20, and with 2 it adds 30.
    expPoints += (amount * (1 + expUpgrades));
    // Each level needs 4 * (level^2 + 13 * level) experience
    int threshold = 4 * (playerStats[0] * playerStats[0] + 13 * playerStats[0]);
    // At level 1 the need is 4 * (1 + 13) = 56; at level 2 it is 4 * (4 + 26) = 120.
    if (threshold <= expPoints)
    {
      playerStats[0]++;
      // Any surplus above the need is dropped here instead of being carried into the next level.
      expPoints = 0;
      // Levelling up restores playerStats[3] from playerStats[4] and playerStats[5] from
      // playerStats[6].
      playerStats[3] = playerStats[4];
      playerStats[5] = playerStats[6];
      // playerStats[7] grows by 2 up to level 5, 3 up to 10, 4 up to 15, 5 up to 20 and 6 above
      // that. The "> 20" branch catches every higher level first, so the +7 branch is never
      // reached.
      if (playerStats[0] >= 0 && playerStats[0] <= 5)
      {
        playerStats[7] += 2;
      }
      else if (playerStats[0] > 5 && playerStats[0] <= 10)
      {
        playerStats[7] += 3;
      }
      else if (playerStats[0] > 10 && playerStats[0] <= 15)
      {
        playerStats[7] += 4;
      }
      else if (playerStats[0] > 15 && playerStats[0] <= 20)
      {
        playerStats[7] += 5;
      }
      else if (playerStats[0] > 20)
      {
        playerStats[7] += 6;
      }
      else if (playerStats[0] > 26 && playerStats[0] <= 30)
      {
        playerStats[7] += 7;
      }
      // levelUpFx starts playLevelUpAnim on the following play frames.
      levelUpFx = true;
    }
  }

  /**
   * Tests the bits that went down this frame (inputFlags), not keys that stay held, so it is true
   * for one frame per press.
   */
  static boolean isKeyHeld(int keyMask)
  {
    if ((inputFlags & keyMask) != 0)
      return true;
    return false;
  }

  private static void applyFlash()
  {
    if (flashPending)
    {
      // clearScreen resets the clip to the full screen before filling.
      clearScreen(flashColor);
      flashPending = false;
    }
  }

  private void updateConfirmMusic()
  {
    // State 8. Step 0 runs the vertical wipe until it covers the width; step 1 redraws the
    // backdrop and the prompt every frame and waits for an answer.
    switch (musicPromptStep)
    {
      case 0:
        if (drawWipe(1))
        {
          musicPromptStep = 1;
          return;
        }
        break;
      case 1:
        graphics.drawImage(cutImages[0], 0, 0, 20);
        graphics.setClip(titleLogoX, titleLogoY, 22, 54);
        graphics.drawImage(titleLogoImage, titleLogoX, titleLogoY, 0);
        drawTextOutlined("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, screenHeight - lineHeight - 12, 0xffe45f, 0);
        // Labels for the answer keys: key code -6 (isOkPressed) accepts and key code -7
        // (isBackPressed) refuses.
        drawStatusBar("\u662f", "\u5426");
        if (isOkPressed())
        {
          // Both answers continue to the loading screen (state 6).
          gameState = 6;
          // musicEnabled records the player's choice here: OK sets it to true and starts track
          // 0, and Back sets it to false.
          musicEnabled = true;
          startPlayer(0);
          musicPromptStep = 0;
          return;
        }
        else if (isBackPressed())
        {
          gameState = 6;
          musicEnabled = false;
          musicPromptStep = 0;
        }
        break;
      default:
        break;
    }
  }

  private static void updateSplash()
  {
    // State 4 draws only a black screen and leaves the clip at a centred 174 by 93 area.
    clearScreen(0);
    setClipRect((screenWidth - 174) >> 1, (screenHeight - 93) >> 1, 174, 93);
    // frameSub rises every 5 frames, so after 45 frames it passes 8 and the music prompt (state 8)
    // follows.
    frameCount++;
    if (frameCount % 5 == 0)
    {
      frameSub++;
      if (frameSub > 8)
      {
        gameState = 8;
        frameCount = 0;
        frameSub = 0;
      }
    }
  }

  private void updateGame()
  {
    // State 7, one play frame. While a purchase is pending, PurchaseFlow owns the frame and
    // nothing of the level runs.
    if (purchasePending)
    {
      PurchaseFlow.update();
      return;
    }
    // Bit 1 is the '0' key: it opens the shop (state 26) with no result line.
    if (isKeyHeld(1))
    {
      gameState = 26;
      shopResult = 2;
      return;
    }
    if (messagePending)
    {
      // A pending message moves to state 16, which scrolls chapterText and then goes on to the
      // upgrade screen.
      gameState = 16;
      return;
    }
    if (cutsceneActive)
    {
      drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
      startPlayer(0);
      SpriteManager.draw();
      drawDialoguePage();
      drawHint();
      return;
    }
    if (isKeyHeld(32768))
    {
      // Key code -6 opens the pause menu. resetInput clears the masks and ignores keys for 2
      // frames so this press cannot pick an entry, route 3 holds the entries, and frameCount -1
      // makes the menu's first frame draw its backdrop.
      resetInput(2);
      gameState = 9;
      initRoute(3, 1);
      frameCount = -1;
      return;
    }
    if (isKeyHeld(65536))
    {
      // Key code -7 opens the status screen (state 23).
      gameState = 23;
      return;
    }
    // Sprites move before anything is drawn; the overlays below are then drawn in this order on
    // top of the map and sprites.
    spriteManager.update();
    drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
    drawStageHints();
    startPlayer(0);
    SpriteManager.draw();
    drawHud();
    drawHint();
    drawBlinkingText();
    playLevelUpAnim();
    playHitEffect();
    updatePromptAnim();
    updateTimedSpawns();
    applyFlash();
    updateBanners();
    drawSkillName();
    // This decrement comes on top of gameLoop's, so the cooldown runs out twice as fast during
    // play.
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

  private void drawHint()
  {
    if (!showHint)
      return;
    // Two-frame blinking key hint in the lower left corner
    if (hintTick % 6 < 3)
    {
      // Each position is shown for three frames and the second sits 3 pixels lower, so the hint
      // bobs.
      graphics.setClip(12, 272, 25, 27);
      graphics.drawImage(hintImage, 12, 257, 20);
      drawIcon(17, 275, hintKey);
    }
    else
    {
      graphics.setClip(12, 275, 25, 27);
      graphics.drawImage(hintImage, -13, 260, 20);
      drawIcon(17, 278, hintKey);
    }
    hintTick++;
  }

  /**
   * Upgrade shop. The list runs from shopRow 1 to 5: entries 1 to 4 open a yes/no
   * confirmation paid in coinCount2, and entry 5 starts PurchaseFlow in mode 1.
   */
  private void updateShop()
  {
    // After clearing to a fixed colour, the frame goes to one of three things: PurchaseFlow, the
    // yes/no dialog for rows 1 to 4, or the list.
    clearScreen(536648);
    if (purchasePending)
    {
      PurchaseFlow.update();
      return;
    }
    // shopResult 0 or 1 picks a blinking result line from shopResultTexts: 0 follows a purchase and
    // 1 follows a shortfall.
    if (shopResult == 0 || shopResult == 1)
    {
      graphics.setFont(font);
      // The line is drawn on the first five of every ten ticks, so it blinks.
      if (blinkTick % 10 < 5)
        drawTextOutlined(shopResultTexts[shopResult], screenWidth - (screenWidth / 4) * 3, 20, 0x00000000, 0x00ff0000);
      else if (blinkTick % 10 >= 10 && blinkTick % 10 < 30)
      {
        drawTextOutlined(shopResultTexts[shopResult], screenWidth - (screenWidth / 4) * 3, 20, 0x00000000, 0x00ff0000);
        if (blinkTick % 10 == 30)
          blinkTick = 0;
      }
      blinkTick++;
    }
    if (shopConfirmShowing)
    {
      // choiceLabels[shopRow] is the question for the selected row; TextPager draws it page by
      // page in the middle of the screen.
      TextPager.drawPage(graphics, choiceLabels[shopRow], 0xffffff, 0, (screenHeight - 150) >> 1, screenWidth, screenHeight);
      if (TextPager.isPageDone())
      {
        TextPager.drawOptions(graphics, "\u662f", "\u5426");
        // shopAnswerArmed acts as a one-frame guard. It is set to 1 only after the options are
        // drawn, so the key press that opened the dialog is not read as its answer.
        if (shopAnswerArmed == 1)
        {
          // Mask 49184 (0xC020) is '5', key code -5 or key code -6.
          if (isKeyHeld(49184))
          {
            // The price is checked before the upgrade is applied and coins are taken only on
            // success. Not having enough coins leaves the balance unchanged and sets shopResult to
            // 1.
            if (coinCount2 >= coinPrices[shopRow])
            {
              switch (shopRow)
              {
                case 1:
                  attackUpgrades++;
                  break;
                case 2:
                  expUpgrades++;
                  break;
                case 3:
                  // Gaining 99999 experience always gives exactly one level, because gainExp drops
                  // any overflow. Nothing is gained while playerStats[3] is 0.
                  gainExp(99999);
                  break;
                case 4:
                  magicUpgrades++;
                  break;
              }
              // Coins are taken after the switch, at coinPrices[shopRow], for any of rows 1 to 4.
              coinCount2 -= coinPrices[shopRow];
              shopResult = 0;
            }
            else
              shopResult = 1;
            shopAnswerArmed = 0;
            shopConfirmShowing = false;
            // Closing the dialog disarms it and resets TextPager's layout, so the next question
            // starts on its first page.
            TextPager.resetLayout(false);
          }
          else if (isKeyHeld(65536))
          {
            shopAnswerArmed = 0;
            shopConfirmShowing = false;
            TextPager.resetLayout(false);
          }
        }
        else
          shopAnswerArmed = 1;
      }
    }
    else
    {
      try
      {
        // Both images are loaded the first time the list is shown; a failure is swallowed and the
        // image stays null.
        if (shopCursorImage == null)
          shopCursorImage = Image.createImage("/MsgChoose.png");
        if (backgroundImage == null)
          backgroundImage = Image.createImage("/splash2.png");
      }
      catch (Exception _ex)
      {
      }
      graphics.setColor(0);
      graphics.setFont(font);
      // With a 320-pixel height, screenHeight / 4 is 80 and / 2 is 160, so the five rows sit at y
      // 100, 120, 140, 160 and 180. The cursor drawn below lands at 80 + 20 * shopRow, on the same
      // rows.
      drawTextOutlined("\u592a\u6781\u5e01\u4e3a\uff1a".concat(String.valueOf(coinCount2)), screenWidth - (screenWidth / 4) * 3, 0, 0, 0xffffff);
      drawTextOutlined("\u5347\u7ea7\u653b\u51fb\u529b2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20), 0, 0xffffff);
      drawTextOutlined("\u5347\u7ea7\u7ecf\u9a8c\u503c2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 40), 0, 0xffffff);
      drawTextOutlined("\u4eba\u7269\u7b49\u7ea7\u53471\u7ea7", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 60), 0, 0xffffff);
      drawTextOutlined("\u5347\u7ea7\u9b54\u6cd5\u653b\u51fb\u529b2\u500d", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 80), 0, 0xffffff);
      drawTextOutlined(" \u5145\u503c\u592a\u6781\u5e01", screenWidth - (screenWidth / 4) * 3, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 100), 0, 0xffffff);
      drawBottomBar();
      drawStatusBar("\u786e\u5b9a", "\u8fd4\u56de");
      // Key code -7 goes back to play.
      if ((inputFlags & 0x10000) != 0)
      {
        gameState = 7;
        return;
      }
      graphics.setClip(20, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20 * shopRow), 25, 25);
      graphics.drawImage(shopCursorImage, 20, screenHeight - ((screenHeight / 4) + (screenHeight / 2) - 20 * shopRow), 0);
      System.out.println("doubleexp = ".concat(String.valueOf(expUpgrades)));
      // Mask 0x404 is '2' or key code -1; moving up from row 1 reaches 0, which wraps to 5.
      if ((inputFlags & 0x404) != 0)
      {
        if (shopRow >= 1)
          shopRow--;
        if (shopRow == 0)
          shopRow = 5;
      }
      if ((inputFlags & 0x900) != 0)
      {
        // Moving down from 5 reaches 6, which then wraps to 1, so shopRow stays between 1
        // and 5.
        if (shopRow <= 5)
          shopRow++;
        if (shopRow == 6)
          shopRow = 1;
      }
      // '5', key code -5 or key code -6 chooses the row.
      if ((inputFlags & 0x4020) != 0 || (inputFlags & 0x8000) != 0)
      {
        switch (shopRow)
        {
          case 1:
          case 2:
          case 3:
          case 4:
            shopConfirmShowing = true;
            break;
          case 5:
            // Row 5 hands over to PurchaseFlow in mode 1; updateShop then passes every frame to it
            // while purchasePending stays set.
            PurchaseFlow.mode = 1;
            purchasePending = true;
            break;
        }
      }
    }
  }

  /**
   * Rotates the first five entries by one place. With reverse set, every entry moves one step left
   * and the first goes to the end, so {0,1,2,3,4} becomes {1,2,3,4,0}; otherwise every entry moves
   * right and the last wraps to the front, giving {4,0,1,2,3}.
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
   * Upgrade screen. Five icons slide between buttonCoords rows: slideDirection 1 or 2 means a slide
   * is running, and slideRow goes 2 to 0 or 1 to 2 in steps every 6 frames before pageIndex
   * changes.
   */
  private void updateUpgradeScreen()
  {
    clearScreen(0);
    graphics.drawImage(bgImage, 0, 0, 20);
    // Draws the five buttons at the current slide row, each a 45 by 44 frame from the sheet, with
    // the icon from column iconOrder[i / 2] clipped to 34 by 35 inside it.
    for (int i = 0; i < 10; i += 2)
    {
      graphics.setClip(buttonCoords[slideRow][i], buttonCoords[slideRow][i + 1], 45, 44);
      graphics.drawImage(upgradeSheetImage, buttonCoords[slideRow][i], buttonCoords[slideRow][i + 1], 20);
      if (slideDirection == 0)
      {
        graphics.setClip(buttonCoords[slideRow][i] + 7, buttonCoords[slideRow][i + 1] + 3, 34, 35);
        // When idle, the first button takes its icon from the sheet's top icon row and the others
        // from the row 35 pixels lower; while sliding, all five use the lower row.
        graphics.drawImage(upgradeSheetImage, buttonCoords[slideRow][i] + 7 - 45 - iconOrder[i / 2] * 34, buttonCoords[slideRow][i + 1] + 3 - (i == 0 ? 0 : 35), 20);
        continue;
      }
      graphics.setClip(buttonCoords[slideRow][i] + 7, buttonCoords[slideRow][i + 1] + 3, 34, 35);
      graphics.drawImage(upgradeSheetImage, buttonCoords[slideRow][i] + 7 - 45 - iconOrder[i / 2] * 34, buttonCoords[slideRow][i + 1] + 3 - 35, 20);
    }
    // The item's title: one 53 by 19 region of the sheet, chosen by pageIndex, shows through this
    // clip.
    graphics.setClip(173, 93, 53, 19);
    switch (pageIndex)
    {
      case 0:
        graphics.drawImage(upgradeSheetImage, 118, 23, 20);
        break;
      case 1:
        graphics.drawImage(upgradeSheetImage, 173, 4, 20);
        break;
      case 2:
        graphics.drawImage(upgradeSheetImage, 12, 23, 20);
        break;
      case 3:
        graphics.drawImage(upgradeSheetImage, 65, 23, 20);
        break;
      case 4:
        graphics.drawImage(upgradeSheetImage, 173, 23, 20);
        break;
    }
    // Points available, then the level of the selected item.
    drawNumber(expPoints, 145, 196);
    drawNumber(upgradeLevels[pageIndex], 202, 152);
    // The remaining cost is shown only while the item is below its cap in upgradeCaps[pageIndex].
    if (upgradeLevels[pageIndex] < upgradeCaps[pageIndex])
    {
      graphics.setClip(101, 276, 40, 20);
      graphics.drawImage(upgradeSheetImage, 101, 226, 20);
      drawNumber(costTable[pageIndex][upgradeLevels[pageIndex]] - paidSoFar[pageIndex], 120, 302);
    }
    drawStatusBar(null, "\u5b8c\u6210");
    if (everyNFrames(6))
    {
      // Up slide: slideRow counts 2, 1, 0, then pageIndex steps back. iconOrder was already
      // rotated when the slide began.
      if (slideDirection == 1)
      {
        if (slideRow > 0)
          slideRow--;
        else
        {
          slideDirection = 0;
          pageIndex--;
          if (pageIndex < 0)
            pageIndex = 4;
        }
      }
      else if (slideDirection == 2)
      {
        // Down slide: slideRow counts 1, 2, then returns to 0 and pageIndex steps forward;
        // iconOrder is rotated only now.
        if (slideRow < 2)
          slideRow++;
        else
        {
          slideRow = 0;
          slideDirection = 0;
          pageIndex++;
          if (pageIndex > 4)
            pageIndex = 0;
          rotateArray(iconOrder, false);
        }
      }
    }
    // Mask 1028 is '2' or key code -1, and mask 2304 is '8' or key code -2. A new slide starts
    // only when none is running.
    if (isKeyHeld(1028) && slideDirection == 0)
    {
      rotateArray(iconOrder, true);
      slideRow = 2;
      slideDirection = 1;
    }
    else if (isKeyHeld(2304) && slideDirection == 0)
    {
      slideRow = 1;
      slideDirection = 2;
    }
    else if ((heldKeys & 0x4020) != 0 && slideDirection == 0 && upgradeLevels[pageIndex] < upgradeCaps[pageIndex])
    {
      // Holding the key for a while spends points in steps of ten
      if (payHoldTicks > 6 && (costTable[pageIndex][upgradeLevels[pageIndex]] - paidSoFar[pageIndex]) >= 10)
      {
        // Past the seventh frame, with ten or more still owed, nothing is paid on a frame where
        // fewer than ten points remain.
        if (expPoints >= 10)
        {
          paidSoFar[pageIndex] += 10;
          expPoints -= 10;
        }
      }
      else
      {
        // The first seven frames of a hold, and any frame with less than ten owed, pay one point
        // if any are left.
        payHoldTicks++;
        if (expPoints > 0)
        {
          paidSoFar[pageIndex]++;
          expPoints--;
        }
      }
      // Reaching the cost raises the level and keeps the surplus: with cost 10 and 13 paid, the
      // level rises and 3 stay paid toward the next one.
      if (paidSoFar[pageIndex] >= costTable[pageIndex][upgradeLevels[pageIndex]])
      {
        paidSoFar[pageIndex] -= costTable[pageIndex][upgradeLevels[pageIndex]];
        upgradeLevels[pageIndex]++;
      }
    }
    else if ((heldKeys & 0x4020) == 0)
      payHoldTicks = 0;
    if (isKeyHeld(65536))
    {
      // Key code -7 saves progress and goes to level setup (state 2) for the current levelIndex.
      performSave();
      gameState = 2;
    }
  }

  private static void restartLoading()
  {
    // Runs initRoute while gameState is briefly 5, then ends on the loading screen (state 6) with
    // route 0 installed.
    gameState = 5;
    initRoute(0, 1);
    gameState = 6;
    menuSelection = 0;
    frameCount = 0;
  }

  public static int readStreamShort(InputStream inputStream) throws Exception
  {
    // Big-endian unsigned 16-bit value: bytes 0x01, 0x2C give 300. At the end of the stream read
    // returns -1, which the mask turns into 0xFF, so a missing pair reads as 65535.
    int i = inputStream.read();
    int j = inputStream.read();
    return ((i & 0xff) << 8) | (j & 0xff);
  }

  public static int readBytes(InputStream inputStream, byte[] buffers, int offset, int len)
  {
    try
    {
      // Stores whatever read returns, so bytes past the end of the stream become -1 and len is
      // still returned; -1 comes back only when an exception is thrown.
      for (int i = 0; i < len; i++)
        buffers[offset + i] = (byte)inputStream.read();

      return len;
    }
    catch (Exception _ex)
    {
    }
    return -1;
  }

  private void updateNewGame()
  {
    clearScreen(0);
    graphics.setColor(0xffffff);
    graphics.setFont(font);
    // Four centred lines, 20 pixels apart, using anchor 17 (top and horizontal centre).
    graphics.drawString("\u5f00\u59cb\u65b0\u7684\u6e38\u620f\u5c06\u4f1a\u6e05\u7a7a", screenWidth >> 1, 2, 17);
    graphics.drawString("\u4ee5\u524d\u7684\u6e38\u620f\u8bb0\u5f55\uff0c\u5305\u62ec", screenWidth >> 1, 22, 17);
    graphics.drawString("\u5173\u5361\u548c\u9053\u5177\u3002\u662f\u5426\u5f00\u59cb", screenWidth >> 1, 42, 17);
    graphics.drawString("\u65b0\u7684\u6e38\u620f\uff1f", screenWidth >> 1, 62, 17);
    drawStatusBar("\u662f", "\u5426");
    if (isKeyHeld(32768))
    {
      try
      {
        // Only the progress store is deleted; coins and upgrades in "wudangsmsg" are kept.
        RecordStore.deleteRecordStore("wudangs");
      }
      catch (RecordStoreNotFoundException _ex)
      {
      }
      catch (RecordStoreException _ex)
      {
      }
      resetStats();
      // A new game starts with the intro text (state 10), which ends in level setup.
      gameState = 10;
      return;
    }
    if ((inputFlags & 0x10000) != 0)
    {
      gameState = 5;
      return;
    }
  }

  /**
   * Chapter select. selectedChapter is the cursor and wraps between 0 and unlockedChapter, so only
   * unlocked chapters can be chosen.
   */
  private void updateChapterSelect()
  {
    // animTick is set back to 0 once its value reaches 15.
    if (animTick % 20 >= 10 && animTick % 20 >= 15)
      animTick = 0;
    animTick++;
    for (int i = 0; i < chapterTitles.length; i++)
    {
      // Rows are 20 pixels apart: the selected chapter in one colour with angle marks, unlocked
      // chapters in a second colour and locked ones in a third.
      if (i == selectedChapter)
        drawTextOutlined(new StringBuffer().append("< ").append(chapterTitles[i]).append(" >").toString(), -1, 4 + i * 20, 0xf9bb38, 0);
      else if (i <= unlockedChapter)
        drawTextOutlined(chapterTitles[i], -1, 4 + i * 20, 0x036b8d, 0);
      else
        drawTextOutlined(chapterTitles[i], -1, 4 + i * 20, 0x646665, 0);
    }
    drawStatusBar("\u786e\u5b9a", "\u8fd4\u56de");
    // Mask 0x1414 is '2', '4', key code -1 or key code -3 and moves up; mask 0x2940 is '6', '8',
    // key code -2 or key code -4 and moves down.
    if (isKeyHeld(0x1414))
    {
      selectedChapter--;
      if (selectedChapter < 0)
        selectedChapter = unlockedChapter;
    }
    else if (isKeyHeld(0x2940))
    {
      selectedChapter++;
      if (selectedChapter > unlockedChapter)
        selectedChapter = 0;
    }
    else if (isKeyHeld(49184))
    {
      gameState = 2;
      // Each chapter sets its first level, its ending number and endingLine, the first line of
      // that ending. endingLine is one past endingLineEnds of the ending before: chapter 2 starts
      // at 25 + 1 = 26. The first levels are the same ones performSave maps back to chapters.
      switch (selectedChapter)
      {
        // Chapter 0 starts from the very beginning: the intro text (state 10) plays before level
        // setup.
        case 0:
          dialogueIndex = 0;
          levelIndex = 0;
          endingChapter = 0;
          headOffset = 0;
          endingLine = 0;
          gameState = 10;
          return;
        case 1:
          levelIndex = 1;
          endingChapter = 1;
          endingLine = 14;
          return;
        case 2:
          levelIndex = 4;
          endingChapter = 2;
          endingLine = 26;
          return;
        case 3:
          levelIndex = 6;
          endingChapter = 3;
          endingLine = 40;
          return;
        case 4:
          levelIndex = 7;
          endingChapter = 4;
          endingLine = 42;
          return;
        case 5:
          levelIndex = 9;
          endingChapter = 5;
          endingLine = 48;
          return;
        case 6:
          levelIndex = 10;
          endingChapter = 6;
          endingLine = 52;
          return;
        case 7:
          levelIndex = 12;
          endingChapter = 7;
          endingLine = 56;
          return;
        case 8:
          levelIndex = 14;
          endingChapter = 8;
          endingLine = 64;
          break;
      }
    }
    else if (isBackPressed())
      gameState = 5;
  }

  private boolean everyNFrames(int n)
  {
    // Counts calls, not frames, so calling it twice in one frame would halve the interval.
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
  public static void advanceScene(int delay)
  {
    eventTimer++;
    // The test is equality, not >=. Each step that fires sets eventTimer back to 0, but from
    // sceneId 20 on the default case leaves it running past delay, so the script stops there.
    if (eventTimer == delay)
    {
      switch (sceneId)
      {
        case 0:
          // Step 0 starts the first dialogue: with cutsceneActive set, play draws the dialogue
          // page.
          cutsceneActive = true;
          eventTimer = 0;
          scrollEnabled = true;
          SpriteManager.sprites[3].setState(1, 1);
          sceneId++;
          return;
        case 1:
          eventTimer = 0;
          eventPending = true;
          scrollEnabled = true;
          SpriteManager.sprites[3].setState(2, 1);
          sceneId++;
          // Steps 1, 2 and 12 to 15 start the go banner from phase 1.
          showGoBanner(true, false, 1);
          return;
        case 2:
          eventTimer = 0;
          eventPending = true;
          scrollEnabled = true;
          // The player sprite is set moving only if its state is 0 or 1.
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
          showGoBanner(true, false, 1);
          cutsceneActive = true;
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
          cutsceneActive = true;
          return;
        case 6:
          eventTimer = 0;
          sceneId++;
          return;
        case 7:
          cutsceneActive = true;
          eventTimer = 0;
          sceneId++;
          return;
        case 8:
          eventTimer = 0;
          sceneId++;
          barWidth = 0;
          // Step 8 sets barWidth to 0 and sets levelComplete, so updateBanners grows the bars over
          // 16 frames and then moves to the ending page or the next level.
          levelComplete = true;
          return;
        case 9:
          // Step 9 sets barWidth to 17, the same start width setupLevel uses for its reveal.
          barWidth = 17;
          eventTimer = 0;
          sceneId++;
          return;
        case 10:
          cutsceneActive = true;
          eventTimer = 0;
          sceneId++;
          eventFlag = true;
          scrollEnabled = true;
          if (SpriteManager.sprites[0].state == 0)
          {
            SpriteManager.sprites[0].setState(1, 1);
          }
          SpriteManager.sprites[3].setState(7, 1);
          return;
        case 11:
          cutsceneActive = true;
          eventTimer = 0;
          sceneId++;
          return;
        case 12:
          eventTimer = 0;
          sceneId++;
          scrollEnabled = true;
          showGoBanner(true, false, 1);
          return;
        case 13:
          eventTimer = 0;
          sceneId++;
          scrollEnabled = true;
          showGoBanner(true, false, 1);
          return;
        case 14:
          eventTimer = 0;
          sceneId++;
          scrollEnabled = true;
          showGoBanner(true, false, 1);
          cutsceneActive = true;
          return;
        case 15:
          eventTimer = 0;
          scrollEnabled = true;
          showGoBanner(true, false, 1);
          // Step 15 moves on only when dialogueIndex is 28. Otherwise eventTimer is reset and the
          // step repeats.
          if (dialogueIndex == 28)
          {
            sceneId++;
            return;
          }
          break;
        case 16:
          eventTimer = 0;
          cutsceneActive = true;
          // While dialogueIndex is 38, each repeat of this step sets sprites 10 to 13 to state 1
          // again.
          if (dialogueIndex == 38)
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
          scrollEnabled = true;
          sceneId++;
          // Step 17 changes many sprites at once: flag 3 is cleared on 21 to 24, and states are
          // set on 29 to 35 and 40 to 44.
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
          scrollEnabled = true;
          return;
        case 19:
          eventTimer = 0;
          scrollEnabled = true;
          sceneId++;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sets gameState to 5 after initRoute, so whatever state initRoute may have set is overwritten.
   */
  private static void showTitleMenu(int state)
  {
    initRoute(state, 1);
    gameState = 5;
    menuRow = 5;
    frameCount = 1;
  }

    private void drawSlidingPanels() {
        // State 13: x and y are the top-left corner of the centred 104-pixel area.
        int x = screenWidth - 104 >> 1;
        int y = screenHeight - 104 >> 1;
        clearScreen(0);
        // Steps 0 to 5 open two doors. The left fill narrows from 34 pixels to 2 and the right
        // panel's left edge moves from x + 46 to x + 96, with the 16-pixel edge image drawn at
        // each inner edge. Steps 6 and 7 add fixedImages[2], and steps 8 to 10 show fixedImages[3]
        // alone.
        switch (panelStep) {
            case 0:
                graphics.setColor(0x201800);
                graphics.fillRect(x, y, 34, 81);
                graphics.setColor(0x302000);
                graphics.fillRect(x + 46, y, 57, 81);
                graphics.setClip(x + 30, y, 16, 81);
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

            case 6:
            case 7:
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

            case 8:
            case 9:
            case 10:
                graphics.drawImage(fixedImages[3], x, y, 20);
                break;
        }
        // One step every 5 frames; after step 10 the upgrade screen (state 14) follows, about 55
        // frames after the panels start.
        if (everyNFrames(5)) {
            if (panelStep < 10) {
                panelStep++;
            } else {
                panelStep = 0;
                gameState = 14;
            }
        }
    }

    public static void clearScreen(int color) {
        // Leaves the clip at the full screen and the colour set to color.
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
            // The band stays centred: with a height of 208 and wipeSize at 40, the clip runs from
            // y = 84 with height 40. It grows 4 pixels a frame and reports done once it is larger
            // than the screen.
            graphics.setClip(0, screenHeight - wipeSize >> 1, screenWidth, wipeSize);
            graphics.drawImage(cutImages[0], 0, 0, 20);
            graphics.setClip(titleLogoX, titleLogoY, 22, 54);
            graphics.drawImage(titleLogoImage, titleLogoX, titleLogoY, 0);
            wipeSize += 4;
            if (wipeSize > screenHeight) {
                return true;
            }
        } else {
            graphics.setClip(screenWidth - wipeSize >> 1, 0, wipeSize, screenHeight);
            graphics.drawImage(cutImages[0], 0, 0, 20);
            graphics.setClip(titleLogoX, titleLogoY, 22, 54);
            graphics.drawImage(titleLogoImage, titleLogoX, titleLogoY, 0);
            wipeSize += 4;
            if (wipeSize > screenWidth) {
                return true;
            }
        }
        return false;
    }

    private static boolean loadImage(int slot, String resourcePath) {
        try {
            // On failure the slot keeps its old value and false is returned.
            cutImages[slot] = Image.createImage(resourcePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setupLevel() {
        // dialogueIndex and dialogueLine give each level its starting values; level 0 also clears
        // the five bonus values.
        eventTimer = 0;
        switch (levelIndex) {
            case 0:
                sceneId = 0;
                dialogueIndex = 0;
                dialogueLine = 0;
                scrollEnabled = true;
                eventPending = true;
                for (int i = 0; i < 5; i++) {
                    bonusValues[i] = 0;
                }
                break;

            case 1:
                sceneId = 10;
                dialogueIndex = 10;
                dialogueLine = 64;
                scrollEnabled = true;
                break;

            case 2:
                sceneId = 13;
                dialogueIndex = 14;
                dialogueLine = 94;
                scrollEnabled = true;
                break;

            case 3:
                sceneId = 15;
                dialogueIndex = 20;
                dialogueLine = 122;
                break;

            case 4:
                sceneId = 15;
                dialogueIndex = 22;
                dialogueLine = 146;
                scrollEnabled = true;
                break;

            case 5:
                sceneId = 15;
                dialogueIndex = 27;
                dialogueLine = 176;
                break;

            case 6:
                sceneId = 16;
                dialogueIndex = 31;
                dialogueLine = 234;
                break;

            case 7:
                sceneId = 17;
                dialogueIndex = 43;
                dialogueLine = 324;
                scrollEnabled = true;
                break;

            case 8:
                sceneId = 17;
                dialogueIndex = 45;
                dialogueLine = 334;
                scrollEnabled = true;
                break;

            case 9:
                sceneId = 17;
                dialogueIndex = 47;
                dialogueLine = 370;
                scrollEnabled = true;
                break;

            case 10:
                sceneId = 18;
                dialogueIndex = 53;
                dialogueLine = 408;
                scrollEnabled = true;
                break;

            case 11:
                sceneId = 18;
                dialogueIndex = 58;
                dialogueLine = 430;
                scrollEnabled = true;
                break;

            case 12:
                sceneId = 18;
                dialogueIndex = 62;
                dialogueLine = 486;
                scrollEnabled = true;
                break;

            case 13:
                sceneId = 19;
                dialogueIndex = 63;
                dialogueLine = 488;
                scrollEnabled = true;
                break;

            case 14:
                sceneId = 20;
                dialogueIndex = 68;
                dialogueLine = 526;
                scrollEnabled = true;
                break;

            case 15:
                sceneId = 20;
                dialogueIndex = 70;
                dialogueLine = 546;
                scrollEnabled = false;
                break;
        }
        // Music is stopped on every setup frame.
        stopAllPlayers();
        playerIndex = 0;
        inGame = true;
        gameOver = false;
        levelDone = false;
        cameraTarget = playerIndex;
        gameStarted = false;
        if (levelIndex == 0) {
            dialogueIndex = 0;
            dialogueLine = 0;
        }
        setSelection(-1);
        // Setup is spread across calls to render. Step 0 loads the script, step 1 loads the tiles
        // and level flags and jumps to 7, and step 7 draws the transition until something outside
        // this method moves setupStep on. Step 8 enters play (state 7), and any other value
        // moves forward by one.
        if (setupStep == 0) {
            textScrollLines = 0;
            // Script and map names follow the level number, for example /script3.bin and /p3.bin.
            loadScript("/script" + levelIndex + ".bin");
            SpriteManager.load(scriptBytes, scriptBytes.length);
            SpriteManager.saveOrRestoreState(false);
            // frameCount 0 also requests a full map redraw here.
            if (frameCount == 0) {
                fullRedraw = true;
                frameCount = 1;
            }
            setupStep = 1;
            // With barWidth 17 and mode 2 below, the bars shrink from 16 to 0 pixels wide over 17
            // frames, revealing the level; the frame after that sets setupStep 8.
            barWidth = 17;
            clearScreen(0);
            return;
        }
        if (setupStep == 1) {
            playerIndex = 0;
            fullRedraw = true;
            SpriteManager.cameraX = 0;
            SpriteManager.cameraY = 0;
            gameStarted = false;
            // The back buffer keeps the size computed in loading from the cell sizes of /p0.bin;
            // it is not recomputed for the new map.
            loadTileMap("/p" + levelIndex + ".bin");
            // These flags depend on dialogueIndex as well as levelIndex, so for levels 0, 1, 3, 5
            // and 6 they are set only when that level's starting value is still in place.
            if (levelIndex == 0 && dialogueIndex == 0) {
                cutsceneActive = true;
            } else if (levelIndex == 1 && dialogueIndex == 10) {
                cutsceneActive = true;
            } else if (levelIndex == 3 && dialogueIndex == 20) {
                cutsceneActive = true;
                scrollEnabled = false;
            } else if (levelIndex == 5 && dialogueIndex == 27) {
                scrollEnabled = false;
            } else if (levelIndex == 6 && dialogueIndex == 31) {
                cutsceneActive = true;
                scrollEnabled = false;
                extraMode = true;
            } else if (levelIndex == 7) {
                extraMode = true;
            } else if (levelIndex == 8) {
                cutsceneActive = true;
                extraMode = true;
            } else if (levelIndex == 9) {
                extraMode = true;
                cutsceneActive = true;
            } else if (levelIndex == 10) {
                extraMode = true;
                cutsceneActive = true;
            } else if (levelIndex == 12) {
                cutsceneActive = true;
            } else if (levelIndex == 14) {
                cutsceneActive = true;
            } else if (levelIndex == 15) {
                cutsceneActive = true;
                scrollEnabled = false;
            }
            // Sprite caches are cleared and refreshed before the reveal starts; step 1 then falls
            // through into step 7 in the same call.
            SpriteManager.clearCache();
            spriteManager.refresh();
            setupStep = 7;
        }
        if (setupStep == 7) {
            drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);
            SpriteManager.draw();
            drawBottomBar();
            // Mode 2 shrinks the bars; once barWidth drops below 0, drawTransition sets setupStep
            // 8.
            drawTransition(screenWidth / 16, 2);
            return;
        }
        if (setupStep == 8) {
            setupStep = 0;
            frameCount = 0;
            gameState = 7;
            // The else branch also advances setupStep for values such as 2 to 6 and 9 and
            // higher.
            return;
        } else {
            setupStep++;
            return;
        }
    }

    static final int readUnsignedShort(byte data[], int offset) {
        // Big-endian unsigned 16-bit value from two bytes, with 256 added to negative bytes: 0x01,
        // 0xF4 give 500.
        return ((data[offset++] < 0 ? data[offset - 1] + 256 : data[offset - 1]) << 8) + (data[offset] < 0 ? data[offset] + 256 : data[offset]);
    }

    private void handleMenuAction(int key) {
        switch (gameState) {
            case 5:
                // Only the low 16 bits pick the case, so flags such as 0x20000 do not change it.
                switch (key & 0xffff) {
                    case 33:
                    case 34:
                        // Codes 33 and 34 switch music on and then start a new game, as code 30
                        // does.
                        musicEnabled = true;
                        soundLabel = musicEnabled ? "\u958b\u5553" : "\u95dc\u9589";
                        // fall through

                    case 30:
                        resetStats();
                        gameState = 10;
                        return;

                    case 27:
                        showTitleMenu(0);
                        return;

                    // Code 1 loads the saved progress and goes to level setup.
                    case 1:
                        loadProgress();
                        gameState = 2;
                        return;

                    case 2:
                    case 3:
                    case 4:
                        openInfoScreen(key & 0xffff);
                        return;

                    // gameState 0 ends gameLoop, which stops the music and destroys the MIDlet.
                    case 5:
                        gameState = 0;
                        return;
                }
                break;

            case 9:
                switch (key & 0xffff) {
                    // In the pause menu codes 1 and 36 resume play; 36 is the last value of route
                    // 3.
                    case 1:
                    case 36:
                        gameState = 7;
                        dialogHalfHeight = 0;
                        return;

                    case 2:
                        quitToTitle();
                        dialogHalfHeight = 0;
                        return;

                    case 5:
                        gameState = 0;
                        return;

                    // Code 3 toggles music. It is not in updateGameOver's list of closing codes,
                    // so the box stays open and the label updates in place.
                    case 3:
                        musicEnabled = !musicEnabled;
                        soundLabel = musicEnabled ? "\u958b\u5553" : "\u95dc\u9589";
                        return;

                    // Code 4 opens the help page (infoPage 3); leaving it returns to this menu
                    // because inGame is set.
                    case 4:
                        gameState = 11;
                        infoPage = 3;
                        return;
                }
                break;

            default:
                return;
        }
        return;
    }

    public static void showGameOver() {
        // frameCount = -1 and gameOver mark the menu entered from here.
        frameCount = -1;
        gameOver = true;
        gameState = 9;
    }

    static int readByte(InputStream inputstream) {
        try {
            // Returns the next byte as 0 to 255, or -1 at the end of the stream or on an
            // exception.
            return inputstream.read();
        } catch (Exception exception) {
            return -1;
        }
    }

    private static void openInfoScreen(int optionCode) {
        frameCount = 0;
        // Option codes 2 to 4 become infoPage values 1 to 3 for state 11.
        infoPage = (byte) (optionCode - 1);
        gameState = 11;
    }

    // Maps a key code to its bit in the key-state mask.
    private static int keyToFlag(int key) {
        // Digits map to bits 0 to 9 ('0' is 1, '9' is 512), '*' and '#' to 0x40000 and 0x80000,
        // and key codes -1 to -7 to 0x400 through 0x10000. Any other key gives 0, which keyPressed
        // then stores as an empty mask.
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
        // The flip values are MIDP Sprite transforms: 2 mirrors, 1 mirrors and rotates by 180
        // degrees (a vertical flip), and 3 rotates by 180 degrees (both flips).
        if ((tileValue & 0x40) != 0) {
            if ((tileValue & 0x80) != 0) {
                flip = 3;
                // drawRegion transforms the whole sheet, so the tile's offset is mirrored inside
                // it: sheet width 160, cellSize 16 and offsetX 32 give 160 - 32 - 16 = 112.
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
        // Byte offset of the cell's two-byte entry, or -1 outside the map: with 10 columns, column
        // 3 of row 2 gives (2 * 10 + 3) * 2 = 46.
        if (col >= 0 && col < mapColumns[0] && row >= 0 && row < mapRows[0]) {
            return (row * mapColumns[0] + col) << 1;
        }
        return -1;
    }

    public static byte getTileType(int col, int row) {
        // A cell off the left, right or top edge reads as type 3.
        if (col < 0 || col >= mapColumns[0] || row < 0) {
            return 3;
        }
        // The type is bits 1 to 5 of the first-layer attribute byte: attribute 0x05 gives (0x05 &
        // 62) >> 1 = 2, which is returned as 1. A stored 1 comes back as 3, and other types
        // unchanged.
        byte type = (byte) ((mapData[0][(row * mapColumns[0] + col) * 2] & 62) >> 1);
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
        // other hide stops the players and sets both appHidden and suspended.
        if (decodeState == 1) {
            decodeState++;
            return;
        } else {
            stopAllPlayers();
            appHidden = true;
            suspended = true;
            return;
        }
    }

    private static void initRoute(int levelIndex, int startStage) {
        menuRow = startStage;
        // levelIndex here is an index into routes; only 0, 3 and 5 hold a route.
        currentRoute = routes[levelIndex];
        menuItemCount = 0;
        for (int stage = 1; stage <= currentRoute.length - 3; stage++) {
            // A stage counts toward menuItemCount only when bit 0x20000 is clear.
            if ((currentRoute[stage] & 0x20000) == 0) {
                menuItemCount++;
            }
        }

        // Moves menuRow forward to the first stage without bit 0x20000, wrapping from length - 3
        // back to 1; with no such stage the skip would never end, so it runs only when
        // menuItemCount is positive.
        if (menuItemCount > 0) {
            while ((currentRoute[menuRow] & 0x20000) != 0) {
                menuRow++;
                if (menuRow > currentRoute.length - 3) {
                    menuRow = 1;
                }
            }
        }

        // No action is pending once a route is installed.
        pendingAction = 0;
        actionCode = -1;
    }

    private void gameLoop() {
        while (gameState != 0) {
            Thread.yield();
            // While suspended is set the loop only yields and neither runs frames nor counts down
            // the cooldown; hideNotify sets it.
            if (suspended) {
                continue;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            // frameStartTime is taken before repaintNow paints synchronously, so the 70 ms wait
            // below covers the painting time too and each frame lasts at least about 70 ms unless
            // the clock goes backwards.
            frameStartTime = currentTimeMillis();
            repaintNow();
            if (appHidden) {
                continue;
            }
            // hold each frame for at least 70 ms
            long elapsed;
            // The wait also ends when elapsed is negative, so a clock that has gone backwards does
            // not stall the loop.
            do {
                // currentTimeMillis returns 0 until startedCount is raised, which would keep
                // elapsed at 0 and this wait from ending, so run's start-up branch must finish
                // before this loop runs.
                Thread.yield();
            } while (((elapsed = currentTimeMillis() - frameStartTime) < 70L) && (elapsed >= 0L));
        }
        // The loop ends only when gameState reaches 0, after which playback stops and the MIDlet
        // is destroyed.
        stopAllPlayers();
        cMIDlet.instance.destroyApp(true);
    }

    private void render(Graphics g) {
        // inputFlags keeps only bits set in rawHeldKeys now but not on the previous frame, so a
        // held key counts once; heldKeys then stores this frame's mask for the next comparison.
        inputFlags = ~heldKeys & rawHeldKeys;
        heldKeys = rawHeldKeys;
        graphics = g;
        DirectUtils.getDirectGraphics(graphics);
        setClipRect(0, 0, screenWidth, screenHeight);
        try {
            // States with no case here (0, 17, 19 to 21, 24) paint nothing.
            switch (gameState) {
                case 1:
                    updateStartup();
                    break;

                case 2:
                    setupLevel();
                    break;

                case 3:
                    updateIntroFrame();
                    break;

                case 4:
                    updateSplash();
                    break;

                case 5:
                    updateTitleMenu();
                    break;

                case 6:
                    drawLoading();
                    break;

                case 7:
                    updateGame();
                    break;

                case 22:
                    updateChapterSelect();
                    break;

                case 26:
                    updateShop();
                    break;

                case 23:
                    updateStatusScreen();
                    break;

                case 9:
                    updateGameOver();
                    break;

                case 25:
                    drawEndingPage();
                    break;

                case 10:
                    drawScrollingText(aboutLines);
                    break;

                case 12:
                    drawScrollingText(creditLines);
                    break;

                case 15:
                    drawScrollingText(aboutLines2);
                    break;
                case 8:
                    updateConfirmMusic();
                    break;
                case 11:
                    updateInfoScreen();
                    break;
                case 13:
                    drawSlidingPanels();
                    break;
                case 14:
                    updateUpgradeScreen();
                    break;
                case 16:
                    drawScrollingText(chapterText);
                    break;

                case 18:
                    updateNewGame();
                    break;
            }
            // A key pressed and released between two frames is seen as a new press on this frame
            // and then cleared, so a quick tap still counts once.
            if (keyReleased != 0) {
                rawHeldKeys = 0;
            }
            keyReleased = 0;
            // graphics is valid only while a frame is being rendered.
            graphics = null;
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void beginStartup() {
        gameState = 1;
        // gameState is set to 1 before the wait, so the next paint runs updateStartup.
        waitFrames(1, 300);
    }

    private void updateInfoScreen() {
        // On every frame of the info screen, music follows musicEnabled.
        if (!musicEnabled) {
            stopAllPlayers();
        } else {
            // resume music
            startPlayer(0);
        }

        // Leave the screen when the exit flag is set
        if ((inputFlags & 0x10000) != 0) {
            // Key code -7 leaves: to the title outside a game, otherwise back to the pause menu
            // with its first frame set to redraw. The page position is reset for the next visit.
            if (!inGame) {
                gameState = 5;
            } else {
                frameCount = -1;
                gameState = 9;
            }

            scrollRequest = -1;
            textPageIndex = 0;
            textScrollLines = 0;
            return;
        }

        // infoPage 3 and 4 use the up key and the 51488 mask to switch scrollRequest. infoPage 2
        // instead toggles musicEnabled, which also decides whether music plays at the top of
        // this method.
        if (infoPage != 3 && infoPage != 4) {
            if (infoPage == 2 && isKeyHeld(49184)) {
                musicEnabled = !musicEnabled;
                frameCount = 0;
            }
        } else if (isUpPressed()) {
            scrollRequest = 2;
            frameCount = 0;
        } else if (isKeyHeld(51488)) {
            scrollRequest = 1;
            frameCount = 0;
        }

        // Frame 0 clears the screen and frame 1 draws the page; later frames draw nothing new. Any
        // key handled above sets frameCount back to 0, so the page is cleared and drawn again.
        if (frameCount == 0) {
            graphics.setColor(0x00000000);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (frameCount == 1) {
            if (infoPage == 4) {
                // textPageCount is the page count shown in the "cursor+1/max" indicator drawn
                // below.
                textPageCount = 1;
                drawWrappedText("武林至尊-张三丰^示例游戏工作室^(STUDIO)^荣誉出品^客服QQ（群）：^1000000^www.studio.example", 0x00ffe45f);
            } else if (infoPage == 3) {
                textPageCount = 4;
                drawWrappedText("游戏帮助^武学之中。太极拳，是^发展人类本能及潜质的^一种表现形式，强调^“以弱胜强， 以柔制^刚”之道，人人可学，^学之有用，用之有益。^太极拳创始人张三丰^原是少林寺打杂僧人^后因故下山，经历重^重磨难，终于悟出^以柔制胜，后发制人^的道理，创立武当^派，成为人人景仰的^武学宗师。本作讲述^的便是张三丰习武长^悟道的故事……^操作说明：^左软键：确定^右软键：状态与返回^方向键左/数字键4:^向左移动^方向键右/数字键6:^向右移动^方向键上/数字键2:^跳跃^数字键5：^攻击^数字键9:^施放技能^功能键#:切换技能",
                        0x00ffe45f);
            } else if (infoPage == 2) {
                // Stops the players before the label is drawn. If musicEnabled is on, playMusic
                // restarts on the next call.
                stopAllPlayers();
                textPageCount = 1;
                soundLabel = musicEnabled ? "音乐：开启" : "音乐：关闭";
                drawWrappedText(soundLabel, 0x00ffe45f);
            }

            if (infoPage == 3)
                drawStatusBar("下一页", null);

            drawStatusBar(null, "返回");

            // Page indicator such as 2/4, centred at the bottom.
            String s = (textPageIndex + 1) + "/" + textPageCount;

            drawTextOutlined(s, -1, screenHeight - lineHeight, 0, 0x00ffffff);
        }
        frameCount++;
    }

    private void updateStartup() {
        initFirstFrame();
    }

    private void drawLoading() {
        // The first frame of state 6 runs initLoading, which releases the logo image, when
        // loadMode is 0.
        if (frameCount <= 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            if (loadMode == 0)
                initLoading();

            frameCount = 1;
        }

        graphics.setClip(titleLogoX, titleLogoY, 22, 54);
        graphics.drawImage(titleLogoImage, titleLogoX, titleLogoY, 0x0);

        drawTextOutlined("装载中......", -1, screenHeight - 34, 0x00ffffff, 0x00000000);

        // Progress line along the bottom row: at loadStep 8 on a 240-pixel screen, the white part
        // is 240 * 8 / 16 = 120 pixels long over a red line.
        int barW = screenWidth * loadStep / 16;
        graphics.setColor(0x00ff0000);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        graphics.setColor(0x00ffffff);
        graphics.drawLine(0, screenHeight - 1, barW, screenHeight - 1);

        switch (loadStep) {
            case 0:
                break;
            case 1:
                // Step 1 builds the tables and reads /p0.bin, whose cell sizes stage 9 needs.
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
                // Steps 3 to 12 run loadStageImages stages 0 to 9. Stage 7 (step 10) loads the
                // tile sheets before stage 9 (step 12) measures them and builds the back buffer.
                loadStageImages(loadStep - 3);
                break;

            case 13:
            case 14:
                if (loadStep == 13) {
                    // Step 13 reads the sprite sheets; steps 14 and 15 do nothing.
                    loadSpriteSheets();
                }
                break;
            case 15:
                break;

            default:
                // Step 16 falls to default: the title menu starts with animPhase 0.
                gameState = 5;
                frameCount = 1;
                animPhase = 0;
                return;
        }
        loadStep++;
    }

    /**
     * Title menu. A 20-tick cycle draws three frames of titleLogoImage, each shifted 22 pixels
     * inside a 22-wide clip, which picks one column of the sheet. At tick 15 the counter resets
     * without drawing.
     */
    private void updateTitleMenu() {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (animPhase == 0) {
            if (subMenuTimer % 20 < 5) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(titleLogoX, titleLogoY, 22, 54);
                graphics.drawImage(titleLogoImage, titleLogoX, titleLogoY, 0);
            } else if (subMenuTimer % 20 < 10) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(titleLogoX, titleLogoY, 22, 54);
                graphics.drawImage(titleLogoImage, titleLogoX - 22, titleLogoY, 0);
            } else if (subMenuTimer % 20 < 15) {
                graphics.drawImage(cutImages[0], 0, 0, 20);
                graphics.setClip(titleLogoX, titleLogoY, 22, 54);
                graphics.drawImage(titleLogoImage, titleLogoX - 44, titleLogoY, 0);
            } else {
                subMenuTimer = 0;
            }
            subMenuTimer++;

            drawTextOutlined("< " + mainMenuTexts[menuRow] + " >", -1, screenHeight - 34, 0x00ffffff,
                    0);

            // menuRow stays within 1 to 6 and wraps around at both ends.
            if (isKeyHeld(5140)) {
                menuRow--;
                if (menuRow < 1) {
                    menuRow = 6;
                }
            } else if (isKeyHeld(10560)) {
                menuRow++;
                if (menuRow > 6) {
                    menuRow = 1;
                }
            } else if (isKeyHeld(49184)) {
                // Row 1 starts a new game, through the confirm screen (state 18) when a save
                // exists. Row 2 goes to chapter select when a save exists and otherwise starts a
                // new game. Rows 3 to 5 open info pages 2 to 4, and row 6 ends the app.
                switch (menuRow) {
                    case 1:
						// resetStats runs first, so with no save the new game starts from fresh
						// stats. With a save, loadProgress overwrites them until the confirm
						// screen resets them again.
						resetStats();
						if (loadProgress()) {
							gameState = 18;
						} else {
							gameState = 10;
						}
						break;
                    case 2:
						if (loadProgress()) {
							gameState = 22;
						} else {
							resetStats();
							gameState = 10;
						}
						break;
                    case 3:
                    case 4:
                    case 5:
                        openInfoScreen(menuRow);
                        break;
                    case 6:
                        gameState = 0;
                        break;
                }
            }
        }
        // The title sprites move on every frame, also outside phase 0.
        updateTitleSprites();
        // Music is started again when enabled; startPlayer returns early while it is already
        // playing.
        if (musicEnabled)
            startPlayer(0);
    }

    private void updateGameOver() {
        // State 9 serves the pause menu and game over. frameCount is raised first, so the -1 set
        // on entry reaches 0 and the backdrop is drawn once; after that it is 1, and later frames
        // draw only the menu.
        frameCount++;
        // soundLabel is appended to the third pause label.
        soundLabel = musicEnabled ? "：开启" : "：关闭";
        if (!musicEnabled)
            stopAllPlayers();
        else
            startPlayer(0);

        if (frameCount == 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);

            // The map and sprites are drawn in both cases; game over adds a centred message.
            if (!gameOver)
                SpriteManager.draw();

            if (gameOver) {
                SpriteManager.draw();
                drawTextOutlined("游戏失败", -1, screenHeight >> 1, 0, 0x00ffffff);
            }
            drawDialogFrame();

            if (!gameOver)
                drawStatusBar("确认", null);
            else
                drawStatusBar("退出", "继续游戏");

            frameCount++;
        }

        if (!gameOver) {
            // dialogHalfHeight is half the height of the dialog clip. It grows or shrinks by 4 each
            // frame to animate the box open (dialogType 0) or closed (dialogType 1).
            clipGraphics(graphics, 0, (screenHeight >> 1) - dialogHalfHeight,
                    screenWidth, dialogHalfHeight << 1);

            // The clip set just above hides rows outside the box while it opens or closes; both
            // helpers draw with drawTextWithShadow, which keeps that clip.
            drawMenuItems(screenWidth >> 1, screenHeight >> 1);
            drawCursorItem(screenHeight >> 1);

            if (dialogType == 0) {
                // While opening, the box grows until its half-height reaches half the height of
                // pauseMenuLabels.length+1 lines. Input is ignored until then.
                if (dialogHalfHeight < lineHeight * (pauseMenuLabels.length + 1) / 2) {
                    // With 5 labels and lineHeight 15 the target is 45, so the box grows 0, 4, ...
                    // 48 over 12 frames. Moving in steps of 4 from 0 also makes closing land
                    // exactly on 0.
                    dialogHalfHeight += 4;
                    return;
                }
            } else if (dialogType == 1) {
                if (dialogHalfHeight > 0) {
                    dialogHalfHeight -= 4;
                    // frameCount -1 makes the next frame redraw the backdrop, erasing the larger
                    // box.
                    frameCount = -1;
                    return;
                }
            }

            updateMenuCursor();

            // Action codes 1, 2, 4, 5 and 0x24 first close the dialog (dialogType 1). Once
            // dialogHalfHeight reaches 0, a later frame runs handleMenuAction. Any other code is
            // handled right away.
            if (dialogHalfHeight == 0 || pendingAction <= 0
                    || (actionCode != 1
                    && actionCode != 2
                    && actionCode != 4
                    && actionCode != 5
                    && actionCode != 0x24)) {
                if (pendingAction > 0) {
                    handleMenuAction(actionCode);
                    frameCount = -1;
                    pendingAction = 0;
                    dialogType = 0;
                }
                return;
            }
            // A closing action waits here; the next frames shrink the box and then run it.
            dialogType = 1;
            return;
        }

        // When gameOver is set, the back key starts PurchaseFlow in mode 5 and the OK key exits the
        // game.
        if (purchasePending)
            PurchaseFlow.update();
        else if (isBackPressed()) {
            purchasePending = true;
            PurchaseFlow.mode = 5;
        } else if (isOkPressed())
            gameState = 0;
    }

    private int loadSpriteSheets() {
        try {
            InputStream in = loadResource(this.getClass(), "/a.bin");
            // /a.bin starts with a 2-byte sheet count; each SpriteSheet then reads its own part,
            // and pos adds up what each load returns.
            int len = readStreamShort(in);
            int pos = 2; // 2 bytes header
            SpriteManager.sheets = new SpriteSheet[len];

            for (int i = 0; i < len; i++) {
                SpriteManager.sheets[i] = new SpriteSheet();
                pos += SpriteManager.sheets[i].load(in);
            }

            in.close();
            return pos;
        } catch (Exception e) {
            System.out.println("err");
        }

        // 0 is returned after any exception, once "err" has been printed.
        return 0;
    }

    private void loadStageImages(int stage) {
        try {

            // Each image is created only while still null, so running a stage again reloads
            // nothing. Stages 3, 4 and 6 have no case and load nothing. An exception ends the
            // stage silently and leaves that stage's later images null.
            switch (stage) {

                case 0:
                	if (dialogImage == null)
						dialogImage = Image.createImage("/dalog.png");
					return;

                case 1:
                	if (bgImage == null) {
						bgImage = Image.createImage("/lvbackback.png");
					}
					if (upgradeSheetImage == null) {
						upgradeSheetImage = Image.createImage("/lvpro.png");
					}
					if (saberSoldierImage == null) {
						saberSoldierImage = Image.createImage("/daobing.png");
					}
					return;

                case 2:
                	if (mainCharImage == null) {
						mainCharImage = Image.createImage("/zhujiao.png");
					}
					if (mainCharImageAlt == null) {
						mainCharImageAlt = Image.createImage("/zhujiao2.png");
					}
					if (hitEffectImage == null) {
						hitEffectImage = Image.createImage("/attackpro.png");
					}
					return;

                case 5:
                	if (saberSoldierImage == null) {
						saberSoldierImage = Image.createImage("/daobing.png");
					}
					if (spearSoldierImage == null) {
						spearSoldierImage = Image.createImage("/qiangbing.png");
					}
					if (littleMonkImage == null) {
						littleMonkImage = Image.createImage("/xiaoheshang.png");
					}

					if (npcImage == null) {
						npcImage = Image.createImage("/npc.png");
					}
					if (chiefImage == null) {
						chiefImage = Image.createImage("/shouling.png");
					}
					if (bossImage == null) {
						bossImage = Image.createImage("/shouling2.png");
					}
					if (ironHeadMonkImage == null) {
						ironHeadMonkImage = Image.createImage("/tietouheshang.png");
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
					if (spikeImage == null) {
						spikeImage = Image.createImage("/dici.png");
					}
					if (fireImage == null) {
						fireImage = Image.createImage("/huo.png");
					}
					if (swordImage == null) {
						swordImage = Image.createImage("/jian.png");
					}
					if (keyImage == null) {
						keyImage = Image.createImage("/key.png");
					}
					if (fallingRockImage == null) {
						fallingRockImage = Image.createImage("/luoshi.png");
					}
					if (doorImage == null) {
						doorImage = Image.createImage("/men.png");
					}
					if (flameImage == null) {
						flameImage = Image.createImage("/penhuo.png");
					}
					if (ironBallImage == null) {
						ironBallImage = Image.createImage("/tieqiu.png");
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
					if (hudImageAlt == null) {
						hudImageAlt = Image.createImage("/cool2.png");
					}
					if (statListImage == null) {
						statListImage = Image.createImage("/wenzi.png");
					}
					if (chooseImage == null) {
						chooseImage = Image.createImage("/choose.png");
					}
					if (stageImage == null) {
						stageImage = Image.createImage("/stage.png");
					}
					if (levelBannerImage == null) {
						levelBannerImage = Image.createImage("/level.png");
					}
					if (goImage == null) {
						goImage = Image.createImage("/go.png");
					}
					if (goImageAlt == null) {
						goImageAlt = Image.createImage("/go2.png");
					}
					if (flameImage == null) {
						flameImage = Image.createImage("/fire2.png");
					}
					if (hintArrowImage == null) {
						hintArrowImage = Image.createImage("/jiantou.png");
					}
					if (armorImage == null) {
						armorImage = Image.createImage("/yan.png");
					}
			        return;
				// Stage 7 loads both sheets of all four tile sets.
				case 7:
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
					if (spikeImageAlt == null) {
						spikeImageAlt = Image.createImage("/dici.png");
					}
					if (ceoImage == null) {
						ceoImage = Image.createImage("/ceo.png");
					}
					if (hudImage == null) {
						hudImage = Image.createImage("/cool.png");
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
						backBufferWidth = screenWidth + cellSize * 2 & ~(cellSize - 1);
						// Two cells are added before rounding, leaving room for partly visible
						// cells at both edges. Width 240 with 16-pixel cells gives (240 + 32) &
						// ~15 = 272, which is 17 columns; height 320 gives (320 - 16 + 32) & ~15 =
						// 336, which is 21 rows. The mask rounds to whole cells only when the cell
						// sizes are powers of two.
						backBufferHeight = screenHeight - 16 + cellHeight * 2 & ~(cellHeight - 1);
						backBuffer = Image.createImage(backBufferWidth, backBufferHeight);

						for (int i = 0; i < 4; i++) {
							// This stores how many tiles fit across each sheet. It needs stage 7
							// and loadTileMap to have run first, otherwise the images are null
							// or cellSize is 0.
							sheetColumns[i][0] = levelTileImages[i][0].getWidth() / cellSize;
							sheetColumns[i][1] = levelTileImages[i][1].getWidth() / cellSize;
						}
						// backGraphics stays tied to this buffer for all later map drawing.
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

    private static void loadLogoImages() {
        try {
            Image.createImage("/red.png");
			// Images for the logo intro and the title; the intro image is released again when
			// loading starts.
			titleLogoImage = Image.createImage("/logozj.png");
			logoTextImage = Image.createImage("/logoyazi.png");
            companyLogoImage = Image.createImage("/king86.png");
            if (cutImages[0] == null)
                loadImage(0, "/splash.png");
            // The music track is loaded and realised here, before loading starts.
            loadSounds("/s.mid");

        } catch (Exception e) {
        }
    }

    private static void loadScript(String res) {
        DataInputStream in;

        try {
            in = new DataInputStream(loadResource(res.getClass(), res));

            // The length is a signed 16-bit value, so a script must stay under 32768 bytes. An
            // exception before the new array exists leaves scriptBytes as it was; one during
            // reading leaves a partly filled new array.
            short len = in.readShort();
            scriptBytes = new byte[len];

            for (short i = 0; i < len; i++)
                scriptBytes[i] = in.readByte();
            in.close();
        } catch (Exception ex) {
        }
    }

    /**
     * s.mid holds the tracks back to back. trackInfo gives, per track, its length at index 2i and
     * its content-type index at 2i+1, which is used to look up mimeTypes.
     */
    private static void loadSounds(String res) {
        try {
            InputStream in = loadResource("a".getClass(), res);

            int i = 0;
            while (i < players.length) {
                // Each track: length and content type index come from trackInfo
                int len = trackInfo[i << 1];
                soundData[i] = new byte[len];
                readBytes(in, soundData[i], 0, len);

                if (soundData[i] != null) {
                    soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                    trackTypes[i] = (byte) trackInfo[(i << 1) + 1];
                    players[i] = Manager.createPlayer(soundStreams[i], mimeTypes[trackTypes[i]]);
                    // The Player is realised here; startPlayer later prefetches and starts it.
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
     * bytes. Returns 8 plus the bytes read, or -1 on error. For example, 10x5 gives layerOffsets
     * 100 and 200 data bytes.
     */
    private int loadTileMap(String pngName) {
        int count = 0;
        try {
            InputStream in = loadResource(this.getClass(), pngName);

            mapData = new byte[1][];
            mapColumns = new int[1];
            mapRows = new int[1];
            layerOffsets = new int[1];

            int i = 0;
            while (i < 1) {
                // Header of four shorts, then the map data
                mapColumns[0] = readStreamShort(in);
                mapRows[0] = readStreamShort(in);

                cellSize = readStreamShort(in);
                cellHeight = readStreamShort(in);

                // nBytes is the size of one layer at two bytes per cell; pixLen covers both
                // layers.
                int nBytes = mapRows[0] * mapColumns[0] * 2;
                int pixLen = nBytes * 2;
                layerOffsets[0] = nBytes;
                mapData[0] = new byte[pixLen];
                count = 8 + readBytes(in, mapData[0], 0, pixLen);

                i++;
            }

            in.close();
            return count;
        } catch (Exception e) {
            System.out.println("err");
        }
        // The arrays are replaced before reading, so after a failure mapData[0] can be left null.
        return -1;
    }

    private static boolean isMusicPlaying() {
        // Only player 0 exists; STARTED means it is playing at this moment.
        for (int i = 0; i < 1; i++)
            if (players[i] != null && players[i].getState() == Player.STARTED)
                return true;
        return false;
    }

    private static void updateBanners(){
        // While levelComplete is set, the closing bars (mode 3) run every frame until
        // drawTransition clears it.
        if (levelComplete) {
            drawTransition(screenWidth / 16, 3);
        }
        if (goBannerShowing) {
            switch (bannerPhase) {
            default:
                break;

            // Phases 1, 3 and 5 draw the banner, and 2 and 4 leave it off. The thresholds are on
            // one running count, so starting from 0 it shows for 11 frames, hides for 10, shows
            // for 10, hides for 10 and shows for 20.
            case 1:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 10)
                    bannerPhase++;
                break;

            case 2:
                animCounter++;
                if (animCounter > 20)
                    bannerPhase++;
                break;

            case 3:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 30)
                    bannerPhase++;
                break;

            case 4:
                animCounter++;
                if (animCounter > 40)
                    bannerPhase++;
                break;

            case 5:
                graphics.setClip(100, 80, 68, 34);
                graphics.drawImage(goImage, 100, 80, 0);
                animCounter++;
                if (animCounter > 60) {
                    bannerPhase = 0;
                    animCounter = 0;
                    goBannerShowing = false;
                }
                break;
            }
        }
        // This second banner shares bannerPhase and animCounter with the first, so both must not
        // run together; its last phase clears goBannerShowing, not goBannerAltShowing.
        if (goBannerAltShowing)
            switch (bannerPhase) {
            default:
                break;

            case 1:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goImageAlt, 20, 130, 0);
                animCounter++;
                if (animCounter > 10) {
                    bannerPhase++;
                    return;
                }
                break;

            case 2:
                animCounter++;
                if (animCounter > 20) {
                    bannerPhase++;
                    return;
                }
                break;

            case 3:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goImageAlt, 20, 130, 0);
                animCounter++;
                if (animCounter > 30) {
                    bannerPhase++;
                    return;
                }
                break;

            case 4:
                animCounter++;
                if (animCounter > 40) {
                    bannerPhase++;
                    return;
                }
                break;

            case 5:
                graphics.setClip(20, 130, 68, 34);
                graphics.drawImage(goImageAlt, 20, 130, 0);
                animCounter++;
                if (animCounter > 60) {
                    bannerPhase = 0;
                    animCounter = 0;
                    goBannerShowing = false;
                }
                break;
            }
    }

private void updateMenuCursor()
    {
        // The masks match chapter select: 0x1414 moves up and 0x2940 down. The cursor skips
        // entries with bit 0x20000 and wraps between 1 and length - 3.
        if(menuItemCount > 1)
        {
            if((inputFlags & 0x1414) != 0)
            {
                do
                {
                    menuRow--;
                    if(menuRow <= 0)
                        menuRow = currentRoute.length - 3;
                } while((currentRoute[menuRow] & 0x20000) != 0);
                frameCount = 0;
            } else
            if((inputFlags & 0x2940) != 0)
            {
                do
                {
                    menuRow++;
                    if(menuRow > currentRoute.length - 3)
                        menuRow = 1;
                } while((currentRoute[menuRow] & 0x20000) != 0);
                frameCount = 0;
            }
            // '5', key code -5 or key code -6 picks the entry under the cursor.
            if(((inputFlags & 0x4020) != 0 || (inputFlags & 0x8000) != 0) && menuItemCount > 1)
            {
                actionCode = currentRoute[menuRow];
                pendingAction = 3;
            }
        } else
        {
            // With one visible entry or none, the route's last value is taken as the action on
            // every frame; with none it runs at once.
            actionCode = currentRoute[currentRoute.length - 1];
            pendingAction = 3;
            if(menuItemCount == 0)
            {
                handleMenuAction(actionCode);
                return;
            }
        }
    }

    public final void keyPressed(int key) {

        // Replaces the whole mask with this one key, so only the latest key counts as held;
        // presses during the cooldown are dropped.
        if(cooldown > 0)
            return;
        else
            rawHeldKeys = keyToFlag(key);

    }

    public final void keyReleased(int key) {

        int flag = keyToFlag(key);
        // A release clears the flag from held keys when it is in heldKeys; other keys are
        // recorded in keyReleased instead.
        if((heldKeys & flag) != 0)
            rawHeldKeys &= ~flag;
        else
            keyReleased |= flag;
    }

    public final void keyRepeated(int key) {

        // A repeat writes the same bit again, but heldKeys already holds it, so render does not
        // treat it as a new press.
        if(cooldown > 0)
            return;
        else
            rawHeldKeys = keyToFlag(key);

    }

    private static boolean loadProgress() {
        try {
            RecordStore store;
            // The record is read in the fixed order unlockedChapter, selectedChapter, eight
            // playerStats, six statLevels, expPoints; the writer must use the same layout.
            if((store = RecordStore.openRecordStore("wudangs", true)).getNumRecords() > 0)
            {
                // Only record 1 is read. A missing store is created empty, which returns false.
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteStream);
                unlockedChapter = input.readInt();
                selectedChapter = input.readInt();
                for(int j = 0; j < 8; j++)
                    playerStats[j] = input.readInt();

                for(int k = 0; k < 6; k++)
                    statLevels[k] = input.readInt();

                expPoints = input.readInt();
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
            // Same field order as saveMessageState writes: three upgrade counts, autoRepeat,
            // maxStatLevel, coinCount2.
            if((store = RecordStore.openRecordStore("wudangsmsg", true)).getNumRecords() > 0)
            {
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteStream);
                attackUpgrades = input.readInt();
                magicUpgrades = input.readInt();
                expUpgrades = input.readInt();
                autoRepeat = input.readBoolean();
                maxStatLevel = input.readInt();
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
        // State 3 draws the logo animation frame for introFrame + 1; drawIcon halves that number
        // to pick a layout.
        drawIcon(introFrame + 1);
        if(introFrame >= 24)
        {
            initRoute(5, 1);
            // After 24 frames the title route is installed, keys are ignored for 10 frames, and
            // the music prompt (state 8) follows.
            resetInput(10);
            gameState = 8;
            frameCount = 0;
            frameSub = 0;
            bottomBarY = 0;
        } else
        {
             try {
                // The sleep happens inside the paint, so it falls within gameLoop's 70 ms frame,
                // whose wait is timed from before the repaint.
                Thread.sleep(30L);
            }
            catch(Exception ex) { }
            introFrame++;
        }
    }

    private void resetStats() {
        levelIndex = 0;
        unlockedChapter = 0;
        // playerStats[3]/[4] and [5]/[6] are current and maximum pairs drawn as bars in drawHud, so
        // the maximums must stay nonzero.
        playerStats[7] = 0;
        playerStats[3] = 100;
        playerStats[6] = 100;
        playerStats[4] = 100;
        playerStats[1] = 20;
        playerStats[2] = 0;
        playerStats[0] = 1;
        playerStats[5] = 100;
        setupStep = 0;
        scrollRequest = -1;
        dialogueLine = 0;
        dialogueIndex = 0;
        cutsceneActive = false;
        hasSelection = false;
        animFrame = 0;
        selectedIndex = 0;
        skillIndex = 0;
        extraMode = false;
        // All five upgrade items restart at level 1 with nothing paid.
        for(int j = 0; j < 5; j++)
        {
            paidSoFar[j] = 0;
            upgradeLevels[j] = 1;
        }

        // Only the four buyable status items are reset; statLevels[4] and [5] keep their values.
        for(int k = 0; k < 4; k++)
            statLevels[k] = 1;

        expPoints = 0;
        manaPool = 0;
    }

    /**
     * Runs only while spawnsActive is set; spawnInterval must be nonzero or the division throws.
     */
    private static void updateTimedSpawns() {
        if(spawnsActive)
        {
            spawnTick++;
            // bonusValues[n] guards each reveal, so a sprite is set up only once while
            // spawnTick stays in its band of spawnInterval ticks.
            if(spawnTick / spawnInterval == 1)
            {
                if(bonusValues[0] == 0)
                {
                    // Each fifth of the cycle reveals the next bonus sprite once; with
                    // spawnInterval 100, spawnTick 100 through 199 gives 1 and reveals the sprite
                    // at 11 + spawnOffset.
                    SpriteManager.sprites[11 + spawnOffset].setState(2, 1);
                    bonusValues[0] = 1;
                    SpriteManager.sprites[11 + spawnOffset].setFacing(true);
                }
            } else
            if(spawnTick / spawnInterval == 2)
            {
                if(bonusValues[1] == 0)
                {
                    SpriteManager.sprites[12 + spawnOffset].setState(2, 1);
                    bonusValues[1] = 1;
                    SpriteManager.sprites[12 + spawnOffset].setFacing(true);
                }
            } else
            if(spawnTick / spawnInterval == 3)
            {
                if(bonusValues[2] == 0)
                {
                    SpriteManager.sprites[13 + spawnOffset].setState(2, 1);
                    bonusValues[2] = 1;
                    SpriteManager.sprites[13 + spawnOffset].setFacing(true);
                }
            } else
            if(spawnTick / spawnInterval == 4)
            {
                if(bonusValues[3] == 0)
                {
                    SpriteManager.sprites[14 + spawnOffset].setState(2, 1);
                    bonusValues[3] = 1;
                    SpriteManager.sprites[14 + spawnOffset].setFacing(true);
                }
            } else
            if(spawnTick / spawnInterval == 5 && bonusValues[4] == 0)
            {
                // The fifth reveal ends the timed spawns and restarts spawnTick at zero, so the
                // cycle ends after five reveals.
                SpriteManager.sprites[15 + spawnOffset].setState(2, 1);
                bonusValues[4] = 1;
                SpriteManager.sprites[15 + spawnOffset].setFacing(true);
                spawnsActive = false;
                spawnTick = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        // A start-up frame decodes one string, fills the screen black and draws bufferedFrame
        // centred (anchor 3, horizontal and vertical centre).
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
        // Once start-up is over, every paint goes to render.
        render(g);
    }

    public static void startPlayer(int index) {
        // Playback is skipped when sound is off, the index is negative, or appHidden is set, and
        // also while a player is already ready.
        if(!musicEnabled ||  index < 0 || appHidden)
            return;
        if(isMusicPlaying())
        {
            return;
        } else
        {
            stopAllPlayers();
            try
            {
                if(players[index] != null)
                {
                    // realize and prefetch return at once for a Player already in that state, so
                    // the same order of calls works whether or not the track has played before.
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

    private void drawScrollingText(String content[])
    {
        startPlayer(0);
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Backdrop first; the text and the bars are drawn over it.
        graphics.drawImage(cutImages[0], 0, 0, 20);
        if(scrollTextClosing == 0)
        {
            // The first 30 frames grow the black bars; after that the text scrolls up by
            // scrollTextSpeed pixels per frame.
            if(letterboxHeight >= 30)
            {
                graphics.setClip(0, 30, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                // Line i starts 30 pixels above the bottom and rises with scrollTextOffset.
                // drawTextOutlined resets the clip to the full screen, so the lines are hidden at
                // the edges by the bars drawn after them.
                for(int i = 0; i < content.length; i++)
                    drawTextOutlined(content[i], -1, (screenHeight - 30 - scrollTextOffset) + i * (lineHeight + 1), 0xffffff, 0);

                scrollTextOffset += scrollTextSpeed;
                // Once the last line has scrolled past the top area, scrollTextClosing switches to
                // the closing phase, which shrinks the bars back to zero.
                if(scrollTextOffset > (content.length + 1) * lineHeight + screenHeight - 60)
                    scrollTextClosing = 1;
            } else
            {
                letterboxHeight++;
            }
        } else
        if(letterboxHeight > 0)
        {
            letterboxHeight--;
        } else
        {
            scrollTextClosing = 0;
            scrollTextOffset = 0;
            stopAllPlayers();
            // The next screen depends on the state: 15 (the last text) goes to the title, 10 (the
            // intro) to level setup, and 12 and 16 to the upgrade screen.
            if(gameState == 15)
                quitToTitle();
            else if(gameState == 10)
                gameState = 2;
            else
                gameState = 14;
        }
        // Key code -7 skips by starting the close; holding '8' or key code -2 scrolls 8 pixels a
        // frame instead of 1.
        if((inputFlags & 0x10000) != 0)
            scrollTextClosing = 1;
        if((heldKeys & 0x900) != 0)
            scrollTextSpeed = 8;
        else
            scrollTextSpeed = 1;
        graphics.setColor(0);
        // The bars are letterboxHeight pixels tall at top and bottom, giving the letterbox open and
        // close.
        graphics.fillRect(0, 0, screenWidth, letterboxHeight);
        graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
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
        // x centres a line ten glyphs wide, and y places the two lines around the middle of a
        // 50-pixel band moved 60 down: with lineHeight 15, (50 - 32) >> 1 = 9, so the rows are at
        // 69 and 85.
        int x = (screenWidth - font.stringWidth("\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475")) >> 1;
        int y = (50 - ((lineHeight + 1) << 1)) >> 1;
        graphics.setColor(0xffffff);
        graphics.drawString(endingLines[endingLine], x, y + 60, 20);
        graphics.drawString(endingLines[endingLine + 1], x, y + lineHeight + 1 + 60, 20);
        if((inputFlags & 0x8000) != 0 || (inputFlags & 0x4020) != 0)
        {
            // Each page shows two lines; the chapter ends when the page starting at
            // endingLineEnds[endingChapter] - 1 is confirmed, so that count must be odd or the end
            // is never hit.
            if(endingLine == endingLineEnds[endingChapter] - 1)
            {
                // Confirming the last page moves to the next level's setup and saves with the new
                // levelIndex, so unlockedChapter follows the level about to start.
                gameState = 2;
                levelIndex++;
                cutsceneActive = false;
                endingChapter++;
                performSave();
            }
            endingLine += 2;
        }
        drawBottomBar();
        drawStatusBar("\u4e0b\u4e00\u9875", null);
    }

    public static void clearDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    private static void startLogoIntro()
    {
        gameState = 3;
    }

    private static void releaseTempImage()
    {
        // Drops the logo image used by the intro. drawIcon(int) draws from it, so this must come
        // after the intro.
        companyLogoImage = null;
        System.gc();
    }

    private static void drawStatusBar(String left, String right) {
        if(left != null)
            drawTextOutlined(left, 3, screenHeight - lineHeight, 0, 0xffffff);
        // right is compared by identity, so it matches only when the caller passes the same
        // literal, as drawHud does; the blinking label replaces it only there, and only while
        // playerStats[7] holds points.
        if(right == "\u72b6\u6001" && playerStats[7] > 0 && hintBlinkPhase >= 0 && hintBlinkPhase <= 10)
        {
            // hintBlinkPhase 0 to 10 draws the hint in red and 11 to 20 in white, then it wraps to
            // 0, making the hint blink.
            hintBlinkPhase++;
            drawTextOutlined("\u52a0\u70b9", (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xff0000);
        } else
        if(right == "\u72b6\u6001" && playerStats[7] > 0 && hintBlinkPhase >= 11 && hintBlinkPhase <= 20)
        {
            if(hintBlinkPhase < 20)
                hintBlinkPhase++;
            else
                hintBlinkPhase = 0;
            drawTextOutlined("\u52a0\u70b9", (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xffffff);
        } else
        if(right != null)
            drawTextOutlined(right, (screenWidth - font.stringWidth(right)) - 2, screenHeight - lineHeight, 0, 0xffffff);
    }

    private static void drawBackground() {
        // Draws the title backdrop only while bottomBarY is below 17 and the image is loaded.
        if(bottomBarY < 17 && cutImages[0] != null)
            graphics.drawImage(cutImages[0], 0, 0, 20);
    }

    private static void drawMenuItems(int x, int y) {
        // Rows start half the list height above y, less 13 pixels, and label i is drawn at rowY +
        // (i + 1) * lineHeight. With y 160, 5 labels and lineHeight 15: 160 - 37 - 13 = 110, so
        // the rows are at 125 to 185.
        int rowY = y - (pauseMenuLabels.length * lineHeight) / 2;
        int row = 1;
        rowY -= 13;
        for(int i = 0; i < pauseMenuLabels.length; i++)
        {
            String label = pauseMenuLabels[i];
            // The third label gets soundLabel appended, showing the music setting.
            if(i == 2)
                label = (new StringBuffer()).append(pauseMenuLabels[i]).append(soundLabel).toString();
            drawTextWithShadow(label, x, rowY + row * lineHeight, 0, 0xffffff, 17);
            row++;
        }
    }

    private static void drawCursorItem(int y) {
        if(menuItemCount <= 0)
            return;
        int rowY = y - (pauseMenuLabels.length * lineHeight) / 2 - 13;
        // Every route defined here starts with 39, so the 10-pixel shift does not apply to them.
        if((currentRoute[0] & 0xffff) != 39)
            rowY += 10;
        // index is the cursor's visible row: menuRow 3 in route 3 gives row 2, the label with
        // soundLabel.
        int index = menuRow - 1;
        // Hidden entries before the cursor do not take a row
        for(int i = 0; i < menuRow; i++)
            if((currentRoute[i] & 0x20000) != 0)
                index--;

        String label = pauseMenuLabels[index];
        if(index == 2)
            label = (new StringBuffer()).append(pauseMenuLabels[index]).append(soundLabel).toString();
        // The selected row is drawn again over the plain one in a highlight colour; x -1 centres
        // it.
        drawTextWithShadow(label, -1, rowY + index * lineHeight + lineHeight, 0, 0x6299d2, 20);
    }

    private void drawHud() {
        if(levelDone)
            return;
        drawBottomBar();
        if(!cutsceneActive && gameState == 7)
        {
            drawStatusBar("\u83dc\u5355", "\u72b6\u6001");
            graphics.setClip(0, 0, 145, 49);
            graphics.drawImage(hudImage, 0, 0, 20);
            graphics.setColor(0xff0000);
            // Bars are 61 pixels wide when full: a current value of 50 against a maximum of 100
            // draws 30 pixels.
            graphics.fillRect(46, 4, (61 * playerStats[3]) / playerStats[4], 7);
            graphics.setColor(255);
            graphics.fillRect(46, 14, (61 * playerStats[5]) / playerStats[6], 7);
            graphics.setColor(0xffff00);
            // The level need is 4 times (level squared plus 13 times level); at level 1 that is
            // 56, so expPoints 28 fills half of 39 pixels.
            graphics.fillRect(67, 26, (39 * expPoints) / (4 * (playerStats[0] * playerStats[0] + 13 * playerStats[0])), 7);
            drawNumber(playerStats[3], 67, 5, 1, true);
            drawNumber(playerStats[4], 95, 5, 1, false);
            drawNumber(playerStats[5], 67, 15, 2, true);
            drawNumber(playerStats[6], 95, 15, 2, false);
            drawNumber(playerStats[0], 53, 27);
            // Percent of the level need: 28 of 56 shows 50.
            drawNumber((expPoints * 100) / (4 * (playerStats[0] * playerStats[0] + 13 * playerStats[0])), 81, 26, 0, false);
            if(manaPool > 0)
            {
                if(manaPool % 2 == 0)
                    graphics.setColor(0xff9c00);
                else
                    graphics.setColor(0xff3000);
                // The gauge width is 20 times manaPool over 500 times upgradeLevels[2], so
                // upgradeLevels[2] must not be zero.
                graphics.fillRect(25, 42, (20 * manaPool) / (upgradeLevels[2] * 500), 3);
            }
            // Only the skill icon remains; each skill case returns after drawing it.
            graphics.setClip(5, 33, 16, 16);
            switch(skillIndex)
            {
            case 0:
                // skillIndex chooses which 24-pixel column of stageImage shows through a 23-pixel
                // clip.
                graphics.setClip(skillIconX, skillIconY, 23, 23);
                graphics.drawImage(stageImage, skillIconX - 24, skillIconY - 33, 20);
                return;

            case 1:
                graphics.setClip(skillIconX, skillIconY, 23, 23);
                graphics.drawImage(stageImage, skillIconX - 72, skillIconY - 33, 20);
                return;

            case 2:
                graphics.setClip(skillIconX, skillIconY, 23, 23);
                graphics.drawImage(stageImage, skillIconX, skillIconY - 33, 20);
                return;

            case 3:
                graphics.setClip(skillIconX, skillIconY, 23, 23);
                graphics.drawImage(stageImage, skillIconX - 48, skillIconY - 33, 20);
                return;
            }
        } else
        if(gameState == 23)
            drawStatusBar("\u786e\u5b9a", null);
    }

    private void drawTileMap(Graphics g, int col0, int row0, int col1, int row1)
    {
        // Positions wrap modulo backBufferHeight and backBufferWidth, so the map is drawn into a
        // ring buffer the size of those values rather than at screen positions.
        int y = (row0 * cellHeight) % backBufferHeight;
        for(int row = row0; row <= row1; row++)
        {
            int x = (col0 * cellSize) % backBufferWidth;
            for(int col = col0; col <= col1; col++)
            {
                int idx = tileIndex(col, row);
                // Each cell is clipped to its own slot in the buffer, so drawing the whole sheet
                // offset by the tile position shows just that tile.
                g.setClip(x, y, cellSize, cellHeight);
                if(idx != -1)
                {
                    int layer = 0;
                    // Two passes per cell: layer 0 reads entries layerOffsets[0] further into
                    // mapData[0] and draws from image 1; layer 1 reads at idx and draws from
                    // image 0.
                    do
                    {
                        if(layer > 1)
                            break;
                        int offset = 0;
                        if(layer < 1)
                            offset = layerOffsets[0];
                        int attr;
                        // An attribute byte of -1 marks an empty cell in that layer, and the slot
                        // keeps whatever was drawn there before.
                        if((attr = mapData[0][idx + offset]) != -1)
                        {
                            int cols;
                            if(layer == 1)
                                cols = sheetColumns[levelTileSet[levelIndex]][0];
                            else
                                cols = sheetColumns[levelTileSet[levelIndex]][1];
                            // Bit 0 of the attribute byte is the high bit of the tile number; bits 6-7 select a transform
                            int tileNumber = (mapData[0][idx + offset + 1] & 0xff) + ((attr & 1) << 8);
                            // Tile number to sheet position: with 10 tiles across, tile 23 is row
                            // 2, column 3, so the sheet is shifted 2 cells up and 3 cells left.
                            int offY = (tileNumber / cols) * cellHeight;
                            int offX = (tileNumber % cols) * cellSize;
                            offsetX = offX;
                            offsetY = offY;
                            if(layer > 0)
                                if((attr & 0xc0) == 0)
                                {
                                    g.drawImage(levelTileImages[levelTileSet[levelIndex]][0], x - offX, y - offY, 20);
                                } else
                                {
                                    int transform = computeFlip(attr, levelTileImages[levelTileSet[levelIndex]][0].getWidth(), levelTileImages[levelTileSet[levelIndex]][0].getHeight());
                                    g.drawRegion(levelTileImages[levelTileSet[levelIndex]][0], 0, 0, levelTileImages[levelTileSet[levelIndex]][0].getWidth(), levelTileImages[levelTileSet[levelIndex]][0].getHeight(), transform, x - offsetX, y - offsetY, 20);
                                }
                            else
                            if((attr & 0xc0) == 0)
                            {
                                g.drawImage(levelTileImages[levelTileSet[levelIndex]][1], x - offX, y - offY, 20);
                            } else
                            {
                                int transform = computeFlip(attr, levelTileImages[levelTileSet[levelIndex]][1].getWidth(), levelTileImages[levelTileSet[levelIndex]][1].getHeight());
                                g.drawRegion(levelTileImages[levelTileSet[levelIndex]][1], 0, 0, levelTileImages[levelTileSet[levelIndex]][1].getWidth(), levelTileImages[levelTileSet[levelIndex]][1].getHeight(), transform, x - offsetX, y - offsetY, 20);
                            }
                        }
                        layer++;
                    } while(true);
                }
                if((x += cellSize) >= backBufferWidth)
                    x -= backBufferWidth;
            }

            // Same wrap vertically; with backBufferHeight 160 and cellHeight 16, the row after y
            // 144 is drawn at y 0.
            if((y += cellHeight) >= backBufferHeight)
                y -= backBufferHeight;
        }

    }

    private static void drawBackBuffer(int offX, int offY, int w, int h, int x, int y)
    {
        // Shows the buffer region that starts at (offX, offY) at screen point (x, y), clipped to w
        // by h.
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(backBuffer, x - offX, y - offY, 20);
    }

	private void drawScrollingMap(int px, int py) {
		int startX, endX, startY, endY;
		Graphics g;

		if (levelDone) {
			clearScreen(0);
			return;
		}

		g = backGraphics;

		// Tile range in view: 240 / 16 = 15, plus one, gives columns startX to startX + 16, the 17
		// columns a 272-pixel buffer holds.
		startX = px / cellSize;
		endX = startX + screenWidth / cellSize + 1;

		startY = py / cellHeight;
		// The bottom 16 pixels of the screen are left out of the map view.
		endY = startY + (screenHeight - 16) / cellHeight + 1;

		// fullRedraw forces a full redraw of the visible tile range; bufferStartCol/bufferEndCol and
		// bufferStartRow/bufferEndRow then hold the tile range the buffer currently covers.
		if (fullRedraw) {
			fullRedraw = false;

			drawTileMap(g, startX, startY, endX, endY);

			bufferStartCol = startX;
			bufferEndCol = endX;
			bufferStartRow = startY;
			bufferEndRow = endY;
		}

		// After a horizontal scroll, only the columns outside the previous range are drawn. Moving
		// right by one tile with a previous bufferEndCol of 10 draws from column 11 up to the new endX.
		if (bufferStartCol != startX) { // start X
			int xs, xe;
			if (bufferStartCol < startX) {
				// Moving right draws from just past the old last column to the new last one;
				// moving left draws the new columns up to just before the old first one.
				xs = bufferEndCol + 1;
				xe = endX;
			} else {
				xs = startX;
				xe = bufferStartCol - 1;
			}

			// New columns are drawn for the whole visible row range before any row change is
			// handled.
			drawTileMap(g, xs, startY, xe, endY);

			bufferStartCol = startX;
			bufferEndCol = endX;
		}

		if (bufferStartRow != startY) { // start Y
			int ys, ye;

			if (bufferStartRow < startY) {
				ys = bufferEndRow + 1;
				ye = endY;
			} else {
				ys = startY;
				ye = bufferStartRow - 1;
			}

			drawTileMap(g, startX, ys, endX, ye);

			bufferStartRow = startY;
			bufferEndRow = endY;
		}

		// backBufferWidth and backBufferHeight act as the back buffer's width and height here; the view
		// origin wraps inside them.
		startX = px % backBufferWidth;
		startY = py % backBufferHeight;
		endX = (px + screenWidth) % backBufferWidth;
		endY = (py + (screenHeight - 16)) % backBufferHeight;

		// Four cases, by whether the view wraps in x, in y, in both or in neither. Example: buffer
		// width 272, screen 240, px 200 give startX 200 and endX 440 % 272 = 168, so x wraps; the
		// first 72 pixels come from buffer x 200 and the other 168 from buffer x 0, drawn at
		// screen x 72.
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

	public static void quitToTitle() {
		frameCount = 1;
		attacking = false;
		targetIndex = -1;
		jumpVelocity = 0;
		guarding = false;
		duluOnFlag = false;
		gameState = 5;
		inGame = false;
		// Leaving from level 15 or later saves, and playerStats[1] gets 200 added once while it is
		// below 200.
		if (levelIndex >= 0xf) {
			performSave();
			if (playerStats[1] < 200)
				playerStats[1] += 200;
		}
	}

	protected final void showNotify() {
		suspended = false;
		appHidden = false;
		// Coming back during normal play opens the pause menu, as key code -6 does; during a
		// cutscene or with duluOnFlag set, play resumes directly.
		if (gameState == 7 && !cutsceneActive && !duluOnFlag) {
			frameCount = -1;
			gameState = 9;

			initRoute(3, 1);

			resetInput(2);
		}
	}

	public final void run() {
		// Start-up branch: repaints timed frames until elapsedMillis reaches deadline, counting
		// each frame as bufferSize ms and sleeping off the rest. While the canvas is not shown the
		// loop waits without counting.
		if (decodeState < 1) {
			while (elapsedMillis < deadline) {
				if (!isShown()) {
					continue;
				}
				long l3 = System.currentTimeMillis();
				onPauseHook();
				repaint();
				serviceRepaints();
				long timeout = System.currentTimeMillis();
				int frameTime = (int) (timeout - l3);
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

			// Raising startedCount enables the clock and the resource loading that the game branch
			// needs.
			incrementStarted();
			try {
				startGame();
			} catch (Exception exception) {
			}
			return;
		}
		// Game branch: font and line height come first, since every text layout uses them.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (short) font.getHeight();
		Thread.yield();
		// Logo images and music load on this thread before the first state runs.
		loadLogoImages();
		beginStartup();
		gameLoop();
	}

	/**
	 * Draws text split at '^' as centred, vertically scrolled lines; the
	 * scroll position follows the pending menu input.
	 */
	private static void drawWrappedText(String text, int color) {
		int lineStart, lineEnd, y;

		// A pending input of 1 scrolls down one line and any other pending value scrolls up, within
		// 0..textPageCount-1. textScrollLines tracks textPageIndex at 10 per step and is multiplied by
		// the line height below. Once the whole text has fit (isCompleted), scrollRequest 2 still scrolls
		// back up.
		if (scrollRequest == -1 || isCompleted) {
			if (isCompleted && (textScrollLines > 0) && (scrollRequest == 2 && (textPageIndex > 0))) {
				textScrollLines -= 10;
				textPageIndex--;
				clearScrollRequest();
			}

		} else {
			if (scrollRequest == 1) {
				if (textPageIndex < textPageCount - 1) {
					textPageIndex++;
					textScrollLines += 10;
				}
			} else {
				if (textPageIndex > 0) {
					textPageIndex--;
					textScrollLines -= 10;
				}
			}
			clearScrollRequest();
		}

		lineStart = 0;
		y = 2 - textScrollLines * (lineHeight + 1);
		isCompleted = false;
		do {
			// Drawing stops ten lines below the top, and isCompleted stays false when text remains
			// past that point.
			if (y >= (lineHeight + 1) * 10 + 2) {
				return;
			}
			lineEnd = text.indexOf('^', lineStart);
			if (lineEnd == -1)
				lineEnd = text.length();

			String text2 = text.substring(lineStart, lineEnd);
			// A grey copy one pixel right and down is drawn first as a shadow, then the line in
			// color with no outline (-1).
			if (y >= 2) {
				drawTextOutlined(text2, (screenWidth - font.stringWidth(text2)) / 2
						+ 1, y + 1, 4473924, 0);

				drawTextOutlined(text2, -1, y, color, -1);
			}

			y += lineHeight + 1;
			if ((lineStart = lineEnd + 1) <= text.length())
				continue;
			break;
		} while (true);

		// Set only when the text ended within the visible ten lines.
		isCompleted = true;

	}

	/**
	 * An outlineColor below 0 disables the four-way outline; an x of -1 centres the text.
	 */
	private static void drawTextWithShadow(String text, int x, int y, int color, int outlineColor, int anchor) {
		if (x == -1) {
			x = (screenWidth - font.stringWidth(text)) / 2;
		}
		graphics.setFont(font);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static void drawTextOutlined(String text, int x, int y, int color, int outlineColor) {
		if (x == -1)
			x = (screenWidth - font.stringWidth(text)) / 2;
		graphics.setFont(font);
		// The clip is reset to the whole screen, so any clip a caller set before is lost.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, 20);
			graphics.drawString(text, x - 1, y, 20);
			graphics.drawString(text, x, y + 1, 20);
			graphics.drawString(text, x, y - 1, 20);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 20);
	}

	private static void repaintNow() {
		// serviceRepaints blocks until paint has run, which makes each repaint synchronous.
		instance.repaint();
		instance.serviceRepaints();
	}

	private static void resetInput(int i) {
		// Drops all key state and ignores key events for i frames.
		cooldown = i;
		heldKeys = 0;
		inputFlags = 0;
		rawHeldKeys = 0;
	}

	private static void clearScrollRequest() {
		scrollRequest = -1;
	}

	private void drawDialoguePage() {
		setClipRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(dialogImage, 0, 0, 20);
		graphics.setFont(font);
		// Centred as for ten glyphs and moved 5 pixels left; the two lines sit in the top 50-pixel
		// band of the dialog image.
		int textX = (screenWidth - font
				.stringWidth("\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475\u5475")) >> 1;
		int textY = (50 - 2 * (lineHeight + 1)) >> 1;
		graphics.setColor(16777215);
		// Shows two lines per page starting at dialogueLine, so dialogueLines needs entries at
		// dialogueLine and dialogueLine+1.
		graphics.drawString(dialogueLines[dialogueLine], textX - 5, textY, 20);
		graphics.drawString(dialogueLines[dialogueLine + 1], textX - 5, textY
				+ lineHeight + 1, 20);
		// Either of these key bits turns the page. dialogueLineEnds[dialogueIndex] gives the page count
		// of the current dialogue.
		if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x4020) != 0) {
			// the last page of this dialogue triggers its scripted event
			if (dialogueLine == dialogueLineEnds[dialogueIndex] - 1) {
				// Events are keyed by dialogue number and run once, when the dialogue's last page
				// is confirmed; dialogue 7 has none.
				if (dialogueIndex == 0) {
					SpriteManager.sprites[playerIndex].setFacing(false);
					SpriteManager.sprites[4].setFacing(true);
				} else if (dialogueIndex == 7) {
				} else if (dialogueIndex == 1) {
					SpriteManager.sprites[4].flags[3] = false;
					SpriteManager.sprites[playerIndex].switchToActor(0, 0, 1, false);

					showGoBanner(true, false, 1);
				} else if (dialogueIndex == 4) {
					nextEvent = 4;
				} else if (dialogueIndex == 5) {
					SpriteManager.sprites[0].setState(1, 1);
				} else if (dialogueIndex == 10) {
					SpriteManager.sprites[4].setFacing(true);
					SpriteManager.sprites[3].setState(6
							, 1);
				} else if (dialogueIndex == 0x11) {
					SpriteManager.sprites[0].setFacing(false);
				} else if (dialogueIndex == 0x12) {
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
				} else if (dialogueIndex == 0x15) {
					SpriteManager.sprites[0].setState(1
							, 1);
					SpriteManager.sprites[0].setFacing(false);
					extraMode = false;
				} else if (dialogueIndex == 0x1b) {
					SpriteManager.sprites[4].setState(2
							, 1);
					SpriteManager.sprites[4].setFacing(true);
				} else if (dialogueIndex == 0x1f) {
					SpriteManager.startShake(5);
				} else if (dialogueIndex == 0x34) {
					SpriteManager.sprites[0].setState(1
							, 1);
				} else if (dialogueIndex == 0x39) {
					SpriteManager.sprites[0].setFacing(false);
				} else if (dialogueIndex == 0x3c) {
					SpriteManager.sprites[0xd].setState(2
							, 1);
					SpriteManager.sprites[0xd].setFacing(true);
				}
				// dialogueIndex advances exactly once per finished dialogue, moving to the next
				// scripted event.
				cutsceneActive = false;
				dialogueIndex++;
			}
			// The next dialogue begins on the line after the finished one's last page.
			dialogueLine += 2;
		}
		drawBottomBar();
		drawStatusBar("\u4e0b\u4e00\u9875", null);
	}

	public static void saveMessageState() {
		byte buf[] = null;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

			// The field order must match what loadMessageState reads.
			dataOS.writeInt(attackUpgrades);
			dataOS.writeInt(magicUpgrades);
			dataOS.writeInt(expUpgrades);
			dataOS.writeBoolean(autoRepeat);

			dataOS.writeInt(maxStatLevel);
			dataOS.writeInt(coinCount2);

			buf = byteArrayOS.toByteArray();

			byteArrayOS.close();
			dataOS.close();
		} catch (Exception e) {
		}
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore("wudangsmsg", true);
			// Record 1 is overwritten when present and added otherwise, so the store holds a
			// single record.
			if (recordStore.getNumRecords() > 0) {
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
		// A negative index only clears hasSelection and keeps selectedIndex.
		if (index < 0) {
			hasSelection = false;
			return;
		}
		selectedIndex = index;
		hasSelection = true;
	}

	private static void drawIconAt(int index, int x, int y) {
		switch (index) {
		case 0:
			// hintArrowImage is treated as a 15-pixel-wide frame strip; the icon index picks the
			// frame by offsetting 15 px per frame, in world coordinates relative to the camera.
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(hintArrowImage, x - SpriteManager.cameraX, y - SpriteManager.cameraY - 9 - 17, 0);
			break;
		case 1:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(hintArrowImage, x - SpriteManager.cameraX - 15, y - SpriteManager.cameraY - 9 - 17, 0);

			break;
		case 2:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(hintArrowImage, x - SpriteManager.cameraX - 30, y - SpriteManager.cameraY - 9 - 17, 0);

			break;
		case 3:
			graphics.setClip(x - SpriteManager.cameraX, y - SpriteManager.cameraY, 15, 15);
			graphics.drawImage(hintArrowImage, x - SpriteManager.cameraX - 45, y - SpriteManager.cameraY - 9 - 17, 0);
			break;
		}
	}

	public static void showGoBanner(boolean on, boolean goBannerAltShowing, int bannerPhase) {
		// animCounter is not reset here; it goes back to 0 only when a banner finishes phase 5.
		goBannerShowing = on;
		GameCanvas.bannerPhase = bannerPhase;
		GameCanvas.goBannerAltShowing = goBannerAltShowing;
	}

	private void playLevelUpAnim() {
		if (levelUpFx) {
			// Three frames of the level-up image, 23 pixels apart, shown through a fixed 23 by 42
			// clip at x 40.
			switch (levelUpFrame % 3) {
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
			switch (levelUpFrame) {
			case 0:
				levelUpShake = 32;
				break;
			case 2:
				levelUpShake = 16;
				break;
			case 4:
				levelUpShake = 8;
				break;
			case 6:
				levelUpShake = 4;
				break;
			case 8:
				levelUpShake = 2;
				break;
			}

			// Even frames shift right and odd frames shift left by levelUpShake, so the image
			// shakes side to side.
			switch (levelUpFrame) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 8:

				graphics.setClip(60 + levelUpShake, 80, 73, 40);
				graphics.drawImage(levelBannerImage, 60 + levelUpShake
						, 80, 20);

				break;
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
				graphics.setClip(60 - levelUpShake, 80, 73, 40);
				graphics.drawImage(levelBannerImage, 60 - levelUpShake
						, 80, 20);
				break;
			}

			// Frames 0 to 9 shake the banner by 32, 16, 8, 4 and 2 pixels, alternating right and
			// left.
			levelUpFrame++;

			// From frame 10 the banner stays at x 58, moved by the last shake value of 2, until
			// the effect ends after frame 30.
			if (levelUpFrame > 9) {
				graphics.setClip(60 - levelUpShake, 80, 73, 40);
				graphics.drawImage(levelBannerImage, 60 - levelUpShake
						, 80, 20);
			}
			if (levelUpFrame > 30) {
				levelUpFx = false;
				levelUpFrame = 0;
			}

		}
	}

	public static void showSkillName(int index, int x, int y, int frames) {
		skillNameX = x;
		skillNameY = y;
		skillNameIndex = index;
		// frames is the popup's lifetime; drawSkillName lowers the timer before testing it.
		skillNameTimer = frames;
	}

	public static void startTimedSpawns(int interval, boolean active, int offset) {
		spawnsActive = active;
		spawnInterval = interval;
		// Restarting sets spawnTick to 0, but bonusValues are not cleared here, so reveals already
		// made stay done.
		spawnTick = 0;
		spawnOffset = offset;
	}

	public final void startHitEffect(int x, int y) {
		// A new hit is ignored while one is still showing.
		if (hitEffectActive) {
			return;
		}
		hitEffectActive = true;
		hitEffectFrame = 0;

		// The effect's top-left corner sits 17 pixels left of and 34 pixels above the given world
		// point.
		hitEffectX = x - 17;
		hitEffectY = y - 34;
	}

	public static void showPrompt(boolean animate) {
		animating = animate;
	}

	private void playHitEffect() {
		if (hitEffectActive) {
			// Frames are 28-pixel columns of hitEffectImage, placed at the world position minus
			// the camera.
			switch (hitEffectFrame) {
			case 0:
				graphics.setClip(hitEffectX - SpriteManager.cameraX, hitEffectY - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(hitEffectImage, hitEffectX - SpriteManager.cameraX,
						hitEffectY - SpriteManager.cameraY, 20);
				break;
			case 1:
				graphics.setClip(hitEffectX - SpriteManager.cameraX, hitEffectY - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(hitEffectImage, hitEffectX - SpriteManager.cameraX - 28,
						hitEffectY - SpriteManager.cameraY, 20);
				break;
			case 2:
				graphics.setClip(hitEffectX - SpriteManager.cameraX, hitEffectY - SpriteManager.cameraY, 28, 69);
				graphics.drawImage(hitEffectImage, hitEffectX - SpriteManager.cameraX - 56,
						hitEffectY - SpriteManager.cameraY, 20);
				break;
			case 3:
				graphics.setClip(hitEffectX - SpriteManager.cameraX, hitEffectY - SpriteManager.cameraY, 26, 25);
				graphics.drawImage(hitEffectImage, hitEffectX - SpriteManager.cameraX - 78,
						hitEffectY - SpriteManager.cameraY, 20);
				break;
			}

			// The effect ends after frame 2, so three frames are shown.
			hitEffectFrame++;
			if (hitEffectFrame > 2)
				hitEffectActive = false;
		}
	}

	private static void drawIcon(int tick) {
		graphics.setColor(15395305);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The logo's final box is 102 by 44 and centred; earlier frames place other pieces of the
		// same image around it.
		int deltaX = (screenWidth - 102) >> 1;
		int deltaY = (screenHeight - 44) >> 1;
		// Two ticks per layout: ticks 0 and 1 show only the fill, and from tick 16 the full logo
		// shows.
		switch (tick / 2) {
		case 0:
			return;
		case 1:
			graphics.setClip(deltaX - 67 - 12, deltaY - 29, 67, 69);
			graphics.drawImage(companyLogoImage
					, deltaX - 67 - 12, deltaY - 29, 20);
			break;
		case 2:
			graphics.setClip(deltaX - 67 + 30, deltaY - 29, 67, 69);
			graphics.drawImage(companyLogoImage
					, deltaX - 67 + 30, deltaY - 29, 20);
			break;
		case 3:
			graphics.setClip(deltaX - 28, deltaY - 30, 67, 69);
			graphics.drawImage(companyLogoImage
					, deltaX - 28 - 67, deltaY - 30, 20);
			break;
		case 4:
			graphics.setClip(deltaX - 28, deltaY - 30, 67, 69);
			graphics.drawImage(companyLogoImage
					, deltaX - 28 - 135, deltaY - 30, 20);
			break;
		case 5:
			graphics.setClip(deltaX - 16, deltaY - 20, 48, 47);
			graphics.drawImage(companyLogoImage
					, deltaX - 16, deltaY - 20 - 70, 20);
			break;
		case 6:
			graphics.setClip(deltaX - 6, deltaY - 8, 108, 53);
			graphics.drawImage(companyLogoImage
					, deltaX - 6  - 48, deltaY - 8 - 70, 20);
			break;
		case 7:
			graphics.setClip(deltaX - 2, deltaY - 2, 104, 46);
			graphics.drawImage(companyLogoImage
					, deltaX - 2, deltaY - 2 - 122, 20);
			break;
		default:
			graphics.setClip(deltaX, deltaY, 102, 44);
			graphics.drawImage(companyLogoImage
					, deltaX - 104, deltaY - 122, 20);

			break;
		}
	}

	/** Draws up to four digits from the digit strip, centred on posX. */
	private static void drawNumber(int number, int posX, int posY) {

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
		// Centres the digits on posX at 9 pixels each, so two digits start 9 pixels left of it.
		// 1234 keeps four digits and starts 18 pixels left; 5 is drawn as 05.
		int frontZeroCount = (toCount * numAlncX) / 2;
		posX -= frontZeroCount;

		int startX = posX;
		for (int i = 0; i < toCount; i++) {
			int digit = digits[toCount - 1 - i];
			graphics.setClip(startX + i * numAlncX, posY, 9, 13);
			// Digit d sits d glyphs into stageImage's strip, on the strip row 86 pixels down the
			// image.
			graphics.drawImage(stageImage, startX  + (i - digit) * numAlncX, offsetY, 0);
		}
	}

	private void drawBlinkingText() {

		graphics.setFont(font);
		// Shares blinkTick with the shop and draws on the first five of every ten ticks, in the
		// right half of the bottom bar.
		if ((blinkTick % 10) < 5) {
			drawTextOutlined("0\u952e\u5546\u5e97", (screenWidth - screenWidth / 2) + 20
					, screenHeight - (lineHeight + 2), 0, 16711680);

		} else if ((blinkTick % 10) >= 10 && (blinkTick % 10) < 30) {
			drawTextOutlined("0\u952e\u5546\u5e97", 80, screenHeight - lineHeight, 0
					, 16711680);
			if ((blinkTick % 10) == 30) {
				blinkTick = 0;
			}
		}

		blinkTick++;
	}

	private static void drawBottomBar() {
		// Two border lines and a 20-pixel filled bar along the bottom, behind the status labels.
		graphics.setClip(0, screenHeight - 20 - 2, screenWidth, 20 + 2);
		graphics.setColor(10308889);
		graphics.drawLine(0, screenHeight - 20 - 2, screenWidth, screenHeight - 20 - 2);
		graphics.setColor(4269078);
		graphics.drawLine(0, screenHeight - 20 - 1, screenWidth, screenHeight - 20 - 1);
		graphics.setColor(1705732);
		graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
	}

	private static void updatePromptAnim() {
		if (animating) {
			// Two frames: frame 0 for six ticks, then frame 1 until timer passes 10, after which
			// the animation stops and resets.
			switch (promptFrame) {
			case 0:
				graphics.setClip(140, 0, 25, 27);
				graphics.drawImage(hintArrowImage, 140, 0, 0);
				timer++;
				if (timer > 5) {
					promptFrame++;
				}
				break;
			case 1:
				graphics.setClip(140, 0, 25, 27);
				graphics.drawImage(hintArrowImage, 115, 0, 0);
				timer++;
				if (timer > 10) {
					promptFrame = 0;
					timer = 0;
					animating = false;
				}
				break;
			}
		}
	}

	private static void drawStageHints() {

		// World positions of hint arrows for levels 2 and 9; on level 9 the set depends on whether
		// dialogue 51 is current.
		switch (levelIndex) {

		case 2:
			drawIconAt(0, 757, 380);
			break;
		case 9:
			if (dialogueIndex == 0x33) {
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
		// Maps a level index to its save slot. Unlisted levels keep the previous unlockedChapter.
		switch (levelIndex) {
		// The listed levels are the first levels of chapters 0 to 8, the same pairs chapter select
		// uses, so saving at level 5 keeps the chapter set by the last listed level reached.
		case 0x0:
			unlockedChapter = 0;
			break;
		case 0x1:
			unlockedChapter = 1;
			break;
		case 0x4:
			unlockedChapter = 2;
			break;
		case 0x6:
			unlockedChapter = 3;
			break;
		case 0x07:
			unlockedChapter = 4;
			break;
		case 0x9:
			unlockedChapter = 5;
			break;
		case 0xa:
			unlockedChapter = 6;
			break;
		case 0xc:
			unlockedChapter = 7;
			break;
		case 0xe:
			unlockedChapter = 8;
			break;
		default:
			break;
		}

		byte[] binData = null;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

			// Record layout: stage, score, 8 player stats, 6 item counts, then expPoints, all
			// as ints. playerStats and statLevels must hold at least that many entries.
			dataOS.writeInt(unlockedChapter);

			dataOS.writeInt(selectedChapter);

			for (int c = 0; c < 8; c++)
				dataOS.writeInt(playerStats[c]);

			for (int c = 0; c < 6; c++)
				dataOS.writeInt(statLevels[c]);

			dataOS.writeInt(expPoints);

			binData = byteArrayOS.toByteArray();

			byteArrayOS.close();
			dataOS.close();
		} catch (Exception e) {
		}

		try {
			// Record 1 is replaced when it exists and added otherwise.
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
     * Icons are 15px wide cells in a strip, and cell picks the cell.
     */
    private static void drawIcon(int x, int y, int cell) {
        graphics.setClip(x, y, 15, 15);
        graphics.drawImage(arrowImage2, (x - 15 * cell), y, 20);
    }

    private static void drawSkillName() {
        // The timer falls each frame, so the y of skillNameY - 70 + skillNameTimer moves up one
        // pixel a frame; the name shows while the timer is positive.
        skillNameTimer--;
        if (skillNameTimer > 0) {
            drawTextOutlined(attackSkillNames[skillNameIndex], skillNameX - 25, skillNameY - 70 + skillNameTimer, 0, 16777215);
        }
    }

    private void updateStatusScreen() {
        // State 23. The panel's elements are drawn at fixed positions shifted by statOffsetX and
        // statOffsetY.
        graphics.setClip(35 - statOffsetX, 75 - statOffsetY, 176, 220);
        graphics.drawImage(backImage, 35 - statOffsetX, 75 - statOffsetY, 20);

        graphics.setColor(16777215);

        drawTextOutlined(statTitles[menuIndex], 135 - statOffsetX, 165 - statOffsetY, 0, 16777215);

        drawTextOutlined(helpTexts[menuIndex], 135 - statOffsetX, 190 - statOffsetY, 0, 16777215);

        drawHud();

        // Key code -6 returns to play; the rest of the screen is still drawn this frame.
        if (isKeyHeld(32768)) gameState = 7;

        drawNumber(playerStats[0], 85 - statOffsetX, 88 - statOffsetY, 0, false);

        drawNumber(expPoints, 172 - statOffsetX, 88 - statOffsetY, 0, false);

        drawNumber(playerStats[3], 85 - statOffsetX, 105 - statOffsetY, 0, true);

        drawNumber(playerStats[4], 113 - statOffsetX, 105 - statOffsetY, 0, false);

        drawNumber(playerStats[5], 165 - statOffsetX, 105 - statOffsetY, 0, true);

        drawNumber(playerStats[6], 193 - statOffsetX, 105 - statOffsetY, 0, false);

        drawNumber(playerStats[1], 85 - statOffsetX, 124 - statOffsetY, 0, false);

        drawNumber(playerStats[2], 172 - statOffsetX, 124 - statOffsetY, 0, false);

        drawNumber(playerStats[7], 172 - statOffsetX, 149 - statOffsetY, 0, false);

        graphics.setClip(50 - statOffsetX, 172 - statOffsetY, 70, 51);
        // Three 17-pixel rows of the item list show through the 51-pixel clip, shifted by
        // statScroll.
        graphics.drawImage(statListImage, 50 - statOffsetX, 172 - 17 * statScroll - statOffsetY, 0);
        // Cursor brackets on both sides of the selected row, 17 pixels lower per rowIndex.
        graphics.setClip(cursorBaseX - statOffsetX, cursorBaseY + 17 * rowIndex - statOffsetY, 8, 25);
        graphics.drawImage(stageImage, cursorBaseX - 29 - statOffsetX, cursorBaseY + 17 * rowIndex - 59 - statOffsetY, 0);
        graphics.setClip(cursorBaseX + 72 - statOffsetX, cursorBaseY + 17 * rowIndex - statOffsetY, 8, 25);
        graphics.drawImage(stageImage, cursorBaseX + 72 - 39 - statOffsetX, cursorBaseY + 17 * rowIndex - 59 - statOffsetY, 0);

        drawCoinCount();

        // A purchase needs the held key, at least one point in playerStats[7] and stock below
        // maxStatLevel. Each purchase spends one point and raises the stat tied to the selected
        // item.
        if (isKeyHeld(16416) && playerStats[7] > 0 && statLevels[menuIndex] < maxStatLevel && playerStats[7] > 0) {
            statLevels[menuIndex]++;
            if (menuIndex == 0) playerStats[1] = playerStats[1] + 2;
            if (menuIndex == 1) playerStats[2] = playerStats[2] + 2;
            if (menuIndex == 2) playerStats[4] = playerStats[4] + 5;
            if (menuIndex == 3) playerStats[6] = playerStats[6] + 5;
            playerStats[7]--;
        }

        // Scroll arrows: item 0 shows only the lower one, item 3 only the upper one, and items 1
        // and 2 both.
        switch (menuIndex) {
            case 0: {
                graphics.setClip(arrowX - statOffsetX, arrowY + 66 - statOffsetY, 10, 8);
                graphics.drawImage(stageImage, arrowX - 85 - statOffsetX, arrowY + 66 - 25 - statOffsetY, 0);
                break;
            }
            case 1:
            case 2: {
                graphics.setClip(arrowX - statOffsetX, arrowY - statOffsetY, 10, 8);
                graphics.drawImage(stageImage, arrowX - 85 - statOffsetX, arrowY - 15 - statOffsetY, 0);
                graphics.setClip(arrowX - statOffsetX, arrowY + 66 - statOffsetY, 10, 8);
                graphics.drawImage(stageImage, arrowX - 85 - statOffsetX, arrowY + 66 - 25 - statOffsetY, 0);
                break;
            }
            case 3: {
                graphics.setClip(arrowX - statOffsetX, arrowY - statOffsetY, 10, 8);
                graphics.drawImage(stageImage, arrowX - 85 - statOffsetX, arrowY - 15 - statOffsetY, 0);
                break;
            }
        }

        // Three rows are visible, and statScroll scrolls the list by one, so menuIndex covers 0..3.
        // The cursor moves first and the list scrolls only at the edge.
        if (isKeyHeld(2304)) {
            if (rowIndex < 2) {
                rowIndex++;
            } else if (statScroll < 1) {
                statScroll++;
            }
            if (menuIndex < 3) menuIndex++;
        }

        if (isKeyHeld(1028)) {
            if (rowIndex > 0) {
                rowIndex--;
            } else if (statScroll > 0) {
                statScroll--;
            }
            if (menuIndex > 0) menuIndex--;
        }

        graphics.setColor(16777215);

        graphics.setClip(45 - statOffsetX, 240 - statOffsetY, 96, 14);
        // Name, current level and cap of the selected item.
        drawTextOutlined(itemNames[menuIndex], 45 - statOffsetX, 240 - statOffsetY, 0, 16777215);

        drawNumber(statLevels[menuIndex], 150 - statOffsetX, 243 - statOffsetY, 0, true);

        drawNumber(maxStatLevel, 178 - statOffsetX, 243 - statOffsetY, 0, false);
    }

    /**
     * Glyphs are 7x7 cells in a horizontal strip. Digit d sits at column d, row selects the
     * strip row, and column 10 is the plus sign. Numbers under 1000 are right-aligned at x. At
     * 1000 and above the ones digit moves to x+7, so 1234 draws 1 at x-14, 2 at x-7, 3 at x and 4
     * at x+7.
     */
    private static void drawNumber(int num, int x, int y, int row, boolean plus) {
        if (num >= 1000) {
            digitThousands = num / 1000;
            digitHundreds = num / 100 % 10;
            digitTens = num / 10 % 10;
            digitOnes = num % 10;
            graphics.setClip(x, y, 7, 7);
            graphics.drawImage(digitImage, (x - 7 * digitTens), (y - 7 * row), 0);
            graphics.setClip((x - 7), y, 7, 7);
            graphics.drawImage(digitImage, (x - 7 - 7 * digitHundreds), (y - 7 * row), 0);
            graphics.setClip((x - 14), y, 7, 7);
            graphics.drawImage(digitImage, (x - 14 - 7 * digitThousands), (y - 7 * row), 0);
            graphics.setClip(x + 7, y, 7, 7);
            graphics.drawImage(digitImage, (x + 7 - 7 * digitOnes), (y - 7 * row), 0);
        } else {
            if (num >= 100) {
                digitHundreds = num / 100 % 10;
                digitTens = num / 10 % 10;
                digitOnes = num % 10;
                graphics.setClip(x, y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 * digitOnes), (y - 7 * row), 0);
                graphics.setClip((x - 7), y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 - 7 * digitTens), (y - 7 * row), 0);
                graphics.setClip((x - 14), y, 7, 7);
                graphics.drawImage(digitImage, (x - 14 - 7 * digitHundreds), (y - 7 * row), 0);
            } else {
                digitTens = num / 10 % 10;
                digitOnes = num % 10;
                graphics.setClip(x, y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 * digitOnes), (y - 7 * row), 0);
                graphics.setClip((x - 7), y, 7, 7);
                graphics.drawImage(digitImage, (x - 7 - 7 * digitTens), (y - 7 * row), 0);
            }
        }
        // The plus glyph is column 10 of the strip, 70 pixels in, drawn one cell right of x.
        if (plus) {
            graphics.setClip(x + 7, y, 7, 7);
            graphics.drawImage(digitImage, (x + 7 - 70), (y - 7 * row), 0);
        }
    }

    private void drawCoinCount() {
        graphics.setClip(60, 206, 16, 12);
        // Coin icon, then the balance centred at x 90.
        graphics.drawImage(stageImage, 60, 185, 0);

        drawNumber(coinCount2, 90, 206);
    }

    /**
     * Each of n columns 16px apart is filled barWidth wide. barWidth runs 0..16 for a full wipe.
     * Mode 1 ends in setupStep 1, mode 2 ends below 0 with setupStep 8, and mode 3 picks the
     * next state by levelIndex.
     */
    private static void drawTransition(int n, int n2) {
        graphics.setColor(0);
        setClipRect(0, 0, screenWidth, screenHeight);
        if (n2 == 1) {
            barWidth++;
            if (barWidth > 16) {
                setupStep = 1;
                return;
            }
        } else if (n2 == 2) {
            barWidth--;
            if (barWidth < 0) {
                setupStep = 8;
                return;
            }
        } else if (n2 == 3) {
            barWidth++;
            if (barWidth > 16) {
                // Levels 0, 3, 5, 6, 8, 9, 11 and 13 end with an ending page (state 25), whose
                // last page moves to the next level; these eight levels match the eight entries of
                // endingLineEnds.
                if (levelIndex == 0 || levelIndex == 3 || levelIndex == 5 || levelIndex == 6 || levelIndex == 8 || levelIndex == 9 || levelIndex == 11 || levelIndex == 13) {
                    gameState = 25;
                }
                if (levelIndex == 1 || levelIndex == 2 || levelIndex == 4 || levelIndex == 7 || levelIndex == 10 || levelIndex == 12 || levelIndex == 14 || levelIndex == 15) {
                    if (levelIndex == 2) {
                        levelIndex++;
                        gameState = 2;

                        // purchasePending is set with mode 0; setupLevel ignores it, so
                        // PurchaseFlow takes over the first play frames of level 3, and resumeGame
                        // sends a refusal in this mode to the title.
                        if (!GameCanvas.autoRepeat) {
                            GameCanvas.purchasePending = true;
                            PurchaseFlow.mode = 0;
                        }
                    } else if (levelIndex != 15) {
                        levelIndex++;
                        gameState = 2;
                    } else {
                        // After level 15 the final text (state 15) runs, and then quitToTitle.
                        gameState = 15;
                    }
                }
                levelComplete = false;
                return;
            }
        }
        // n bars 16 pixels apart: on a 240-pixel screen, 15 bars cover the whole screen once
        // barWidth reaches 16.
        for (int i = 0; i < n; i++) {
            graphics.fillRect(i * 16, 0, barWidth, screenHeight);
        }
    }

    /**
     * framesWaited starts at -1, so frames+1 frames are painted. While suspended is set the loop
     * only yields and counts nothing. The elapsed >= 0 test ends a wait if the clock goes
     * backwards.
     */
    private static void waitFrames(int frames, int frameMillis) {
        long currentTimeMillis = currentTimeMillis();
        framesWaited = -1;
        while (framesWaited < frames) {
            Thread.yield();
            if (suspended) {
                continue;
            }
            // The frame is painted before the wait, and the next wait is timed from when this one
            // ended.
            repaintNow();
            framesWaited++;
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = currentTimeMillis() - currentTimeMillis) < frameMillis && elapsed >= 0L);
            currentTimeMillis = currentTimeMillis();
        }
    }

    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    private static void stopAllPlayers() {
        try {
            for (int i = 0; i < players.length; i++) {
                // Only playing players are stopped and released. Any exception stops the sweep
                // silently.
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                    players[i].deallocate();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void updateTitleSprites() {
        for (int i = 0; i <= 5; ++i) {
            // Six title sprites with ten values each in mapConfig: [0] frame 0 to 2, [1] and [2]
            // start position, [3] and [4] pixels per step across and down, [5] frame countdown,
            // [6] and [7] countdown and reload for vertical steps, [8] and [9] step counts across
            // and down.
            graphics.setClip(mapConfig[i][1] - mapConfig[i][8] * mapConfig[i][3],
                    mapConfig[i][2] - mapConfig[i][9] * mapConfig[i][4], 30, 21);

            // Frames are 30-pixel columns of logoTextImage, shown through a 30 by 21 clip.
            graphics.drawImage(logoTextImage, mapConfig[i][1] - 30 * mapConfig[i][0] - mapConfig[i][8] * mapConfig[i][3],
                    mapConfig[i][2] - mapConfig[i][9] * mapConfig[i][4], 0);
            mapConfig[i][5]--;
            mapConfig[i][6]--;
            mapConfig[i][8]++;
            // Once a sprite is more than 30 pixels past the left edge, both of its step counts
            // restart at 1.
            if (mapConfig[i][1] - mapConfig[i][8] * mapConfig[i][3] < -30) {
                mapConfig[i][9] = 1;
                mapConfig[i][8] = 1;

            }

            // Each time [6] runs out it reloads from [7], and the sprite steps down once more.
            if (mapConfig[i][6] < 0) {
                mapConfig[i][6] = mapConfig[i][7];
                mapConfig[i][9]++;
            }

            // The frame advances every third tick and wraps after 2.
            if (mapConfig[i][5] < 0) {
                mapConfig[i][5] = 2;
                mapConfig[i][0]++;
                if (mapConfig[i][0] > 2) {
                    mapConfig[i][0] = 0;
                }
            }
        }
    }

    private void initCipher(byte[] array) {
        // RC4 key setup: an identity permutation, then 256 swaps driven by the key bytes,
        // repeating the key as often as needed.
        for (int i = 0; i < 256; ++i) this.rc4State[i] = (byte) i;
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            final byte b;

            // Java bytes are signed, but masking the sum with 0xFF keeps n between 0 and 255.
            n = (n + this.rc4State[j] + array[j % array.length] & 0xFF);
            b = this.rc4State[j];
            this.rc4State[j] = this.rc4State[n];
            this.rc4State[n] = b;

        }
        this.rc4I = (this.rc4J = 0);
    }

    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int n = 147;
        try {
            // Goes from the last byte to the first with n = n * 147 ^ b, starting at 147; a
            // one-byte string b gives 21609 ^ b.
            for (int i = bytes.length; i > 0; --i) n = n * 147 ^ bytes[i - 1];
        } catch (Exception ex) {
        }
        return n;
    }

    public static long currentTimeMillis() {
        if (startedCount >= 1) return System.currentTimeMillis();
        return 0L;
    }

    public static InputStream loadResource(final Class clazz, String s) {
        if (startedCount >= 1) {
            // With a class, the path is resolved as that class resolves it; with null the path is
            // made absolute and resolved from String's class.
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

    private void rc4Crypt(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        // RC4 output step: i moves by one and j by S[i], the two entries swap, and S[S[i] + S[j]]
        // is XORed into the output byte.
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
        // The indices are stored back so the next call continues the same key stream.
        this.rc4I = n4;
        this.rc4J = i;
    }

    private final void initSHA1() {
        // SHA-1 initial chaining values; sha1H4 receives its initial value at the end.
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

    private void sha1Block(final byte[] array, int i) {
        final int[] words = this.sha1Words;
        // Sixteen big-endian words from the 64-byte block, expanded to 80 with a one-bit rotate.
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
        // Four rounds of 20 steps with the SHA-1 round functions and constants; the rotates are
        // written as pairs of shifts.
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

        // Adds the block result into the chaining values and counts 512 more bits.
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
            // Total message length in bits: the bits of the full blocks plus eight per buffered
            // byte.
            final long n2 = this.sha1BitCount + (pos << 3);
            buffer[pos++] = -128;
            // 0x80 marks the end of the message; when the 8-byte length no longer fits in this
            // block, the block is padded and hashed first.
            if (pos > 56) {
                while (pos < 64) buffer[pos++] = 0;

                this.sha1Block(buffer, 0);
                pos = 0;
            }
            while (pos < 56) buffer[pos++] = 0;

            // The bit length fills the last 8 bytes, big-endian.
            writeInt2(buffer, 56, (int) (n2 >> 32));
            writeInt2(buffer, 60, (int) n2);
            this.sha1Block(buffer, 0);
            // With the buffers dropped, later calls only write out the stored result; initSHA1
            // must run before anything is hashed again.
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
        // Returns the 20-byte digest.
        final byte[] array = new byte[20];
        this.sha1Finish(array, 0);
        return array;
    }

    private final void sha1Update(final byte[] array, int n, int i) {
        // A partly filled buffer is topped up first, whole 64-byte blocks are then hashed straight
        // from the input, and the rest is buffered.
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
        // null until start-up has finished, otherwise the Display's current screen.
        return Display.getDisplay(midlet).getCurrent() == null ? null : ((startedCount >= 1) ? Display.getDisplay(midlet).getCurrent() : null);

    }

    private void incrementStarted() {
        ++startedCount;
    }

    private static int readInt2(final byte[] array, final int n) {
        // Big-endian int from four bytes.
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    private byte[] decryptData(final byte[] array, final byte[] array2) {
        final int length = array2.length;

        // Layout: byte 0 the format, bytes 1 to 7 hashed with the key to derive the RC4 key, the
        // rest encrypted. At least 36 bytes are needed: 8 of outer header, 8 of inner header and a
        // 20-byte digest.
        if (length < 36 || array2[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }

        // 开头0, 7, 开头处的数据 + key，生成 ctx
        this.initSHA1();
        this.sha1Update(array2, 1, 7);
        this.sha1Update(array, 0, array.length);
        // 把 sha1Digest 作为 key 进行 RC4 加密
        this.initCipher(this.sha1Digest());

        // 开头8 跳过，取长度-28，28 == 8 + 20
        final byte[] array3 = new byte[length - 8];
        this.rc4Crypt(array2, 8, array3, 0, length - 8);
        this.initSHA1();
        this.sha1Update(array2, 0, 8);
        this.sha1Update(array3, 0, length - 28);
        // The digest over the outer header and the decrypted bytes, less their last 20, must equal
        // those last 20 bytes.
        final byte[] sha1Digest = this.sha1Digest();
        for (int i = 0; i < 20; ++i) {
            if (sha1Digest[i] != array3[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        // Inner header: the payload size, then a marker that must be -1.
        final int n = readInt2(array3, 0);
        final int int2 = readInt2(array3, 4);

        final byte[] array4 = new byte[n];
        if (int2 != -1) {
            throw new IllegalArgumentException();
        }

        // The payload is everything between the inner header and the digest; if the stated size n
        // is smaller than that, arraycopy throws and loadData returns null.
        System.arraycopy(array3, 8, array4, 0, length - 36);
        return array4;
    }

    private byte[] loadData() {
        try {
            // The 16-byte key is built from two decoded 8-character strings; any failure returns
            // null.
            final byte[] array = new byte[16];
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
            int n = 0;
            // Each check value takes four big-endian bytes from the start of the decrypted data.
            for (int i = 0; i < GameCanvas.checkValues.length; ++i) {
                GameCanvas.checkValues[i] = Integer.toString(((data[n] & 0xFF) << 24 | (data[n + 1] & 0xFF) << 16 | (data[n + 2] & 0xFF) << 8 | (data[n + 3] & 0xFF)));

                n += 4;
            }

            // The image is encoded from byte 80 on, so at most 20 check values fit before it.
            bufferedFrame = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (bufferedFrame == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            data = null;
            // Any failure ends the MIDlet.
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        // Text outlined in black at one-pixel offsets, then drawn in white.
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
        // Decryption and image creation finish before the canvas is shown, so the first start-up
        // paint can draw bufferedFrame.
        this.loadImages();

        setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);

    }

    public void start2() {
        // Starts run on a new thread; the branch it takes depends on decodeState at that moment.
        new Thread(this).start();
    }

    // Integrity checks: true when the stored hash no longer matches the decoded value.
    public static boolean checkIntegrity0() {
        // hashOffset is 0 from the constructor, so this compares the raw hash of check value 7.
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
  private void initFirstFrame()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Coins, upgrades and autoRepeat are read before the logo intro; the progress record waits
    // until the title menu needs it.
    loadMessageState();
    startLogoIntro();
  }

  private void initLoading()
  {
    loadStep = 0;
    // Loading restarts from step 0, and the intro logo image is released.
    releaseTempImage();
  }

  /**
   * Loading step 1: the tables the menus and levels read. No text ships with the game, so each
   * text table holds empty strings, as many as its readers need.
   */
  private void initResources()
  {
    levelTileImages = new Image[4][2];
    sheetColumns = new int[4][2];
    // The back buffer is sized from the cell size of the first map.
    loadTileMap("/p0.bin");
    levelTileSet = new int[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
    // Dialogue g ends on the page that starts at line dialogueLineEnds[g] - 1.
    dialogueLineEnds = new int[] {1, 3, 5, 7, 9, 11, 13, 15, 17, 63, 65, 67, 69, 93, 95, 97, 99, 101, 103, 121, 123, 145, 147,
        149, 151, 153, 175, 177, 179, 181, 233, 235, 237, 239, 241, 243, 245, 247, 249, 251, 253, 255, 323, 325, 333, 335,
        369, 371, 373, 375, 377, 379, 407, 409, 411, 413, 415, 429, 431, 433, 435, 485, 487, 489, 491, 493, 495, 525, 527,
        545, 547, 549, 551, 553, 555, 557};
    endingLineEnds = new int[] {13, 25, 39, 41, 47, 51, 55, 63};
    // Text tables are sized for their readers: 558 dialogue lines reach index 557, which is the
    // last entry of dialogueLineEnds.
    dialogueLines = emptyTexts(558);
    endingLines = emptyTexts(64);
    aboutLines = aboutLines2 = creditLines = chapterText = emptyTexts(1);
    mainMenuTexts = emptyTexts(7);
    chapterTitles = emptyTexts(9);
    pauseMenuLabels = emptyTexts(5);
    choiceLabels = emptyTexts(5);
    shopResultTexts = emptyTexts(2);
    statTitles = helpTexts = itemNames = attackSkillNames = emptyTexts(4);
    playerStats = new int[8];
    statLevels = new int[6];
    upgradeLevels = new int[5];
    paidSoFar = new int[5];
    bonusValues = new int[5];
    // Every item caps at level 5 and each level costs 10 points, so taking an item from level 1 to
    // 5 costs 40 points.
    upgradeCaps = new int[] {5, 5, 5, 5, 5};
    costTable = new int[5][5];
    for (int i = 0; i < 5; i++)
      for (int k = 0; k < 5; k++)
        costTable[i][k] = 10;
    iconOrder = new int[] {0, 1, 2, 3, 4};
    buttonCoords = new int[3][10];
    // Price by shop row; index 0 is never a shop row.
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
    // Uses the same half-height as the fully open pause box, so the outline matches it.
    int half = lineHeight * (pauseMenuLabels.length + 1) / 2;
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
      quitToTitle();
    else
      gameState = 7;
  }

  // Actor reports each buffered combo step; nothing in the game keeps a combo count.
  static void onComboHit(int steps)
  {
  }
}
