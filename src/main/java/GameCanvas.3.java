import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Menu screens, the title and game-over flow, and the loading of level, sound,
// script and image resources.
public final class GameCanvas extends Canvas implements Runnable {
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
    int[] slotValues;
    int subMenuTimer;
    byte animPhase;
    public static String[] menuTitles;
    public static Image titleImage;
    public static int selectedIndex;
    public static boolean soundLoaded;
    public static boolean exitRequested;
    byte dialogType;
    Image bgImage;
    Image bufferImage;
    int scrollOffset;
    String[] optionLabels;
    static boolean isPaused;
    static int pendingAction;
    public static int actionCode;
    static int menuMax;
    public static ByteArrayInputStream[] soundStreams;
    public static Graphics g;
    public static Graphics backGraphics;
    public static SpriteManager gameState;
    static int screenHeight;
    int currentLevel;
    public String[] mainMenuTexts;
    static String[] backLabels;
    static int menuCursor;
    public static Player[] players;
    public static Image swordImage;
    static boolean busy;
    public static boolean isTouchEnabled;
    public static Image backImage;
    public static Image buttonImage2;
    public static Image buttonImage3;
    public static byte[] musicData;
    public static byte keyState;
    public static byte menuMode;
    public static byte[] scriptBytes;
    public static byte[][] soundData;
    public static byte[][] imageData;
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
    public static byte menuSubIndex;
    public static short lineHeight;
    public static int gameState2;
    public static int inputFlags;
    public static int[] saveSlots;
    public static int loadStep;
    public static int frameCount;
    public static int gameStage;
    public static int loadMode;
    public static int[][] goodsTable;
    public static int[] goodsIds;
    public static int[] goodsLevels;
    public static int cellHeight;
    public static int[] cellHeight2;
    public static int cellSize;
    public static Image attackBarImage;
    public static Image backBuffer;
    public Image arrowImage;
    public Image arrowImageAlt;
    public static Image logoImage;
    public static Image cursorImageAlt;
    public static Image[][] levelTileImages;
    public static Image[] cutImages;
    public static Image ceoImage;
    public static Image panelImage2;
    public static Image fireEffectImage;
    public static Image arrowImage3;
    public static Image bladeImage;
    public static Image levelUpImage;
    public static Image flashImage;
    public static Image logoTextImage;
    public static Image cursorImage2;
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
    public static String[] dialogTexts;
    public static Image coinImage;
    public static Image scrollImageAlt;
    public static Image weaponImage;
    public static Image armorImage;
    public static Image mainCharImage;
    public static Image helmImage;
    public static int cursorX2;
    public static int cursorY;
    public static String soundLabel;
    static int screenWidth;
    private int spareCounter;

    /**
     * Help, about and sound-settings screen. It redraws only on the frame where frameCount is 1,
     * so after any change frameCount is set to 0 to clear the screen once and then draw on the
     * next frame.
     */
    private void updateMenu2() {
        if (!isTouchEnabled) {
            stopPlayers();
        } else {
            // resume music
            playMusic(0);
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
            menuSubIndex = 0;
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
            g.setColor(0x00000000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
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
                stopPlayers();
                menuMax = 1;
                soundLabel = isTouchEnabled ? "音乐：开启" : "音乐：关闭";
                drawWrappedText(soundLabel, 0x00ffe45f);
            }

            if (keyState == 3)
                drawSoftKeys("下一页", null);

            drawSoftKeys(null, "返回");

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

        g.setClip(cursorX2, cursorY, 22, 54);
        g.drawImage(cursorImage2, cursorX2, cursorY, 0x0);

        drawClippedText("装载中......", -1, screenHeight - 34, 0x00ffffff, 0x00000000);

        // Progress bar width scales with loadStep over 16 steps. For example, with a 240-pixel
        // screen and loadStep 8, the width is 240*8/16 = 120 pixels.
        int barW = screenWidth * loadStep / 16;
        g.setColor(0x00ff0000);
        g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        g.setColor(0x00ffffff);
        g.drawLine(0, screenHeight - 1, barW, screenHeight - 1);

        switch (loadStep) {
            case 0:
                break;
            case 1:
                initResources();
                break;
            case 2:
                gameState = new SpriteManager();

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
                g.drawImage(cutImages[0], 0, 0, 20);
                g.setClip(cursorX2, cursorY, 22, 54);
                g.drawImage(cursorImage2, cursorX2, cursorY, 0);
            } else if (subMenuTimer % 20 < 10) {
                g.drawImage(cutImages[0], 0, 0, 20);
                g.setClip(cursorX2, cursorY, 22, 54);
                g.drawImage(cursorImage2, cursorX2 - 22, cursorY, 0);
            } else if (subMenuTimer % 20 < 15) {
                g.drawImage(cutImages[0], 0, 0, 20);
                g.setClip(cursorX2, cursorY, 22, 54);
                g.drawImage(cursorImage2, cursorX2 - 44, cursorY, 0);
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
						resetProgress();
						loadSaveData();
						if (isSaveValid()) {
							gameState2 = 18;
						} else {
							gameState2 = 10;
						}
						break;
                    case 2:
						loadSaveData();
						if (isSaveValid()) {
							gameState2 = 22;
						} else {
							// Option 2 keeps the loaded save when it is valid (state 22).
							// Otherwise it clears progress and starts as new (state 10).
							resetProgress();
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
            playMusic(0);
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
            stopPlayers();
        else
            playMusic(0);

        if (frameCount == 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            drawScrollingMap(SpriteManager.cameraX, SpriteManager.cameraY);

            if (!busy)
                SpriteManager.draw();

            if (busy) {
                SpriteManager.draw();
                drawClippedText("游戏失败", -1, screenHeight >> 1, 0, 0x00ffffff);
            }
            drawDialogFrame();

            if (!busy)
                drawSoftKeys("确认", null);
            else
                drawSoftKeys("退出", "继续游戏");

            frameCount++;
        }

        if (!busy) {
            // currentLevel is half the height of the dialog clip. It grows or shrinks by 4 each
            // frame to animate the box open (dialogType 0) or closed (dialogType 1).
            setClipRect(g, 0, (screenHeight >> 1) - currentLevel,
                    screenWidth, currentLevel << 1);

            drawCenteredMenu(screenWidth >> 1, screenHeight >> 1);
            drawMenuItems(screenHeight >> 1);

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

            handleDialogInput();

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
        if (exitRequested)
            PurchaseFlow.update();
        else if (isBackPressed()) {
            exitRequested = true;
            PurchaseFlow.mode = 5;
        } else if (isOkPressed())
            exitGame();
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
                	if (logoImage == null)
						logoImage = Image.createImage("/dalog.png");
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
                // A single read may return fewer bytes than len, and the result is not checked, so
                // a short read leaves zeros in the tail.
                in.read(soundData[i], 0, len);

                if (soundData[i] != null) {
                    soundStreams[i] = new ByteArrayInputStream(soundData[i]);
                    musicData[i] = (byte) saveSlots[(i << 1) + 1];
                    players[i] = Manager.createPlayer(soundStreams[i], dialogTexts[musicData[i]]);
                    players[i].realize();
                }
                i++;
			}            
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
}
