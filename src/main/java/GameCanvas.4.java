import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable{

    int tickValue;
    int stepValue;
    public static boolean levelDone;
    public static boolean flagActive;
    public static int globalCounter;
    int frameTick;
    int[] valueTable;
    int[] enemyMp;
    String[] textLines;
    public static String[] messageLines;
    String[] endingLines;
    static int levelGoal;
    static int iconPhase;
    static int fadeLevel;
    static int eventState;
    static boolean hasPending;
    static boolean cursorVisible;
    public static boolean finishedLoading;
    int[] paidSoFar;
    static int hitCount;
    int[][] valueGrid;
    static int[] ownedItems;
    int[] valueList;
    int itemCount;
    byte stateByte;
    public static int sharedCounter;
    public static String[] menuTexts;
    public static String[] promptTexts;
    public static Image panelImage;
    public static int sharedValue;
    public static boolean hasSave;
    public static int coinCount2;
    byte modeByte;
    public static boolean extraMode;
    static boolean isBusy;
    int activeItem;
    public static int gold;
    int cursorFrame;
    int maxFrames;
    int offsetX;
    int offsetY;
    public static int battleRound;
    static int pendingAction;
    public static int actionCode;
    public static int bottomBarY;
    public static int introFrame;
    static byte musicIndex;
    public static int messageCount;
    public static int messageIndex;
    public static int messageTotal;
    public static Font font;
    public static Graphics graphics;
    public static int levelIndex;
    int[] damageList;
    public static int animCounter;
    static int screenHeight;
    int animFrame;
    static int arrowY2;
    static String[] backLabels;
    public static int[] inventory;
    public static int coinCount3;
    int fontWidth;
    int fontHeight;
    static int confirmState;
    public static Player[] players;
    public static boolean isTouchEnabled;
    public static boolean actionPending;
    private static boolean resumeLock;
    public static byte menuMode;
    public static byte[][] imageData;
    public static int chapterIndex;
    public static Image goImage;
    public static Image goHoverImage;
    public static int hpMax;
    public static int mpMax;
    public static short lineHeight;
    public static int gameState2;
    public static int defenseLevel;
    public static int hpRegen;
    public static int cooldown;
    public static int releasedKeys;
    public static int inputFlags;
    public static int frameCount;
    public static int[] currentRoute;
    public static int gameStage;
    public static int frameSub;
    public static int[][] goodsTable;
    public static int cellHeight;
    public static int[] cellHeight2;
    public static int cellSize;
    public static Image backBuffer;
    public Image arrowImage;
    public static Image cursorImageAlt;
    public static Image[][] levelTileImages;
    public static Image[] cutImages;
    public static int[] counters;
    static int cameraY2;
    public static int dayLength;
    public static boolean cameraLocked;
    public static Image arrowImage4;
    static int titleX;
    static int titleY;
    public static int fadeTimer;
    public static int[] bonusValues;
    public static String soundLabel;
    static int dialogPhase;
    static int screenWidth;
    private static String[] bundleStrings;
    private int resourceOffset = 0;
    private Image bufferedFrame;
    private long decodeSeed;
    private static int decodeState;

    private static void updateBanners(){
        if (isBusy) {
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
        // recorded in releasedKeys instead.
        if((defenseLevel & flag) != 0)
            hpRegen &= ~flag;
        else
            releasedKeys |= flag;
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
                return true;
            } else
            {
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
                messageCount = input.readInt();
                messageIndex = input.readInt();
                messageTotal = input.readInt();
                hasSave = input.readBoolean();
                coinCount3 = input.readInt();
                coinCount2 = input.readInt();
                input.close();
                byteStream.close();
                store.closeRecordStore();
                return true;
            } else
            {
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
        arrowY2 = 0;
        musicIndex = 0;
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
     * Runs only while cameraLocked is set; dayLength must be nonzero or the division throws.
     */
    private static void updateDailyBonus() {
        if(cameraLocked)
        {
            chapterIndex++;
            // bonusValues[n] guards each reveal, so a sprite is set up only once while
            // chapterIndex stays in its band of dayLength ticks.
            if(chapterIndex / dayLength == 1)
            {
                if(bonusValues[0] == 0)
                {
                    // Each fifth of the cycle reveals the next bonus sprite once; with dayLength
                    // 100, chapterIndex 100 through 199 gives 1 and reveals the sprite at 11 +
                    // cameraY2.
                    SpriteManager.sprites[11 + cameraY2].setState(2, 1);
                    bonusValues[0] = 1;
                    SpriteManager.sprites[11 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / dayLength == 2)
            {
                if(bonusValues[1] == 0)
                {
                    SpriteManager.sprites[12 + cameraY2].setState(2, 1);
                    bonusValues[1] = 1;
                    SpriteManager.sprites[12 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / dayLength == 3)
            {
                if(bonusValues[2] == 0)
                {
                    SpriteManager.sprites[13 + cameraY2].setState(2, 1);
                    bonusValues[2] = 1;
                    SpriteManager.sprites[13 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / dayLength == 4)
            {
                if(bonusValues[3] == 0)
                {
                    SpriteManager.sprites[14 + cameraY2].setState(2, 1);
                    bonusValues[3] = 1;
                    SpriteManager.sprites[14 + cameraY2].setFacing(true);
                }
            } else
            if(chapterIndex / dayLength == 5 && bonusValues[4] == 0)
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
                bundleStrings[resourceOffset] = decodeString(bundleStrings[resourceOffset]);
                resourceOffset++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (bufferedFrame != null)
                g.drawImage(bufferedFrame, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        renderGame(g);
    }

    public static void startPlayer(int index) {
        // Playback is skipped when sound is off, the index is negative, or resumeLock is set, and
        // also while a player is already ready.
        if(!isTouchEnabled ||  index < 0 || resumeLock)
            return;
        if(isPlayerReady())
        {
            return;
        } else
        {
            // Other players are stopped first so only one track sounds at a time.
            stopPlayers();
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
            stopPlayers();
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
                saveProgress();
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
            drawLevelNumber(counters[0], 53, 27);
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
            switch(musicIndex)
            {
            case 0:
                // musicIndex chooses which 24-pixel column of arrowImage4 shows through a 23-pixel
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



}
