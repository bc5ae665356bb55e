import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    int activeItem;
    int cursorRow;
    public static boolean levelDone;
    public static boolean musicEnabled;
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
    static int iconPhase;
    static int animFrame4;
    static boolean hasPending;
    static boolean animating;
    static int eventState;
    static boolean cursorVisible;
    int animTick;
    byte animPhase;
    public static String[] choiceLabels;
    public static Image backgroundImage;
    byte menuPage;
    public static boolean gameStarted;
    public static boolean extraMode;
    int menuIndex;
    String[] aboutLines;
    static boolean isPaused;
    String[] aboutLines2;
    String[] creditLines;
    int offsetX;
    int offsetY;
    public static int battleRound;
    static int pendingAction;
    public static int actionCode;
    public static Graphics graphics;
    public static int levelIndex;
    public static SpriteManager gameState;
    static int screenHeight;
    int currentLevel;
    static int barWidth;
    public long frameStartTime;
    public static boolean isFirstRun;
    int fontWidth;
    static int confirmState;
    public static boolean canSave;
    static boolean busy;
    public static boolean isTouchEnabled;
    public static boolean actionPending;
    private static boolean resumeLever;
    public static boolean hasFocus;
    public static byte keyState;
    public static byte[] scriptBytes;
    public static byte[][] imageData;
    public static int attackLevel;
    public static byte damageType;
    static int frameRate;
    public static int gameState2;
    public static int defenseLevel;
    public static int hpRegen;
    public static int cooldown;
    public static int keyReleased;
    public static int inputFlags;
    public static int frameCount;
    private static int[][] routes;
    public static int[] currentRoute;
    public static int gameStage;
    public static int[] goodsIds;
    public static int[] goodsLevels;
    public static int cellHeight;
    public static int cellSize;
    public static int cellGap;
    public static Image[] cutImages;
    private static Image[] fixedImages;
    int animFrame3;
    public static Image cursorImage2;
    public static boolean introDone;
    public static int chestState;
    public static int cursorX2;
    public static int cursorY;
    public static int[] bonusValues;
    public static String touchControlLabel;
    static int screenWidth;
    private int decodeMask;
    private static int decodeState;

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
        cellGap = 0;
        switch (levelIndex) {
            case 0:
                chestState = 0;
                levelGoal = 0;
                fontWidth = 0;
                isFirstRun = true;
                introDone = true;
                for (int i = 0; i < 5; i++) {
                    bonusValues[i] = 0;
                }
                break;

            case 1:
                chestState = 10;
                levelGoal = 10;
                fontWidth = 64;
                isFirstRun = true;
                break;

            case 2:
                chestState = 13;
                levelGoal = 14;
                fontWidth = 94;
                isFirstRun = true;
                break;

            case 3: // '\003'
                chestState = 15;
                levelGoal = 20;
                fontWidth = 122;
                break;

            case 4: // '\004'
                chestState = 15;
                levelGoal = 22;
                fontWidth = 146;
                isFirstRun = true;
                break;

            case 5: // '\005'
                chestState = 15;
                levelGoal = 27;
                fontWidth = 176;
                break;

            case 6: // '\006'
                chestState = 16;
                levelGoal = 31;
                fontWidth = 234;
                break;

            case 7: // '\007'
                chestState = 17;
                levelGoal = 43;
                fontWidth = 324;
                isFirstRun = true;
                break;

            case 8: // '\b'
                chestState = 17;
                levelGoal = 45;
                fontWidth = 334;
                isFirstRun = true;
                break;

            case 9: // '\t'
                chestState = 17;
                levelGoal = 47;
                fontWidth = 370;
                isFirstRun = true;
                break;

            case 10: // '\n'
                chestState = 18;
                levelGoal = 53;
                fontWidth = 408;
                isFirstRun = true;
                break;

            case 11: // '\013'
                chestState = 18;
                levelGoal = 58;
                fontWidth = 430;
                isFirstRun = true;
                break;

            case 12: // '\f'
                chestState = 18;
                levelGoal = 62;
                fontWidth = 486;
                isFirstRun = true;
                break;

            case 13: // '\r'
                chestState = 19;
                levelGoal = 63;
                fontWidth = 488;
                isFirstRun = true;
                break;

            case 14: // '\016'
                chestState = 20;
                levelGoal = 68;
                fontWidth = 526;
                isFirstRun = true;
                break;

            case 15: // '\017'
                chestState = 20;
                levelGoal = 70;
                fontWidth = 546;
                isFirstRun = false;
                break;
        }
        stopPlayers();
        attackLevel = 0;
        isPaused = true;
        busy = false;
        levelDone = false;
        gameMode = attackLevel;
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
            attackLevel = 0;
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
                isFirstRun = false;
            } else if (levelIndex == 5 && levelGoal == 27) {
                isFirstRun = false;
            } else if (levelIndex == 6 && levelGoal == 31) {
                actionPending = true;
                isFirstRun = false;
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
                isFirstRun = false;
            }
            SpriteManager.clearCache();
            gameState.refresh();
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
                        touchControlLabel = isTouchEnabled ? "\u958b\u5553" : "\u95dc\u9589";
                        // fall through

                    case 30:
                        startNewGame();
                        return;

                    case 27:
                        enterState(0);
                        return;

                    case 1:
                        beginGame();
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
                        touchControlLabel = isTouchEnabled ? "\u958b\u5553" : "\u95dc\u9589";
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
            stopPlayers();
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
            processFrame();
            // After a hide, the minimum frame time is skipped.
            if (resumeLever) {
                continue;
            }
            // hold each frame for at least 70 ms
            long elapsed;
            // The wait also ends when elapsed is 0 or less, so a clock that has not advanced or
            // has gone backwards does not stall the loop.
            do {
                Thread.yield();
            } while (((elapsed = currentTimeMillis() - frameStartTime) < 70L) && (elapsed > 0L));
        }
        // The loop ends only when gameState2 reaches 0, after which playback stops and the MIDlet
        // is destroyed.
        stopPlayers();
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
                    drawIntro();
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
                    drawEnding();
                    break;

                case 10: // '\n'
                    drawTextScreen(aboutLines);
                    break;

                case 12: // '\f'
                    drawTextScreen(creditLines);
                    break;

                case 15: // '\017'
                    drawTextScreen(aboutLines2);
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
                    drawSkillScreen();
                    break;
                case 16:
                    drawTextScreen(chapterText);
                    break;

                case 18:
                    drawNewGamePrompt();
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
}
