import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	int cursorX;
	int animFrame2;
	int menuIndex2;
	int cursorRow;
	public static boolean levelDone;
	public static boolean active;
	int[] enemyHp;
	String[] menuLabels;
	String[] textLines;
	static int levelGoal;
	static int subState;
	public static int[] flagValues;
	static int fadeLevel;
	static boolean hasPending;
	static boolean cursorVisible;
	static int animPhase2;
	static boolean animating;
	public static boolean finishedLoading;
	byte viewMode;
	static int extraProgress;
	public static boolean autoRepeat;
	public static Image backgroundImage;
	public static boolean ready;
	public static int coinCount2;
	public static int timer;
	public int blinkTick;
	public static int[] stageFlags;
	public static boolean tipShown;
	byte direction;
	Image frameImage;
	Image panelImage;
	public static boolean op_type;
	public static int saveStage;
	static boolean attacking;
	public static int targetIndex;
	static int menuMax;
	public static int attackUpgrades;
	public static int bgmVolume;
	public static int expValue;
	public static Font font;
	public static Graphics graphics;
	public static Graphics backGraphics;
	private static GameCanvas instance;
	public static int levelIndex;
	public static int animCounter;
	static int screenHeight;
	boolean isDead;
	static int arrowY2;
	public static boolean attackFx;
	public static int attackOffset;
	public int mouseX;
	public int mouseY;
	public int dragX;
	public int dragY;
	public static boolean initFlags;
	public static int[] itemCounts;
	public static int coinCount3;
	public static int bannerX;
	public static int bannerY;
	public static int bannerW;
	public static int bannerH;
	static int menuCursor;
	int fontWidth;
	static int jumpVelocity;
	public static boolean duluOnFlag;
	public static boolean suspended;
	static boolean guarding;
	public static boolean actionPending;
	private static boolean wasHidden;
	public static boolean hasFocus;
	public static boolean isCompleted;
	public static byte menuMode;
	public static int chapterIndex;
	public static int hpMax;
	public static int mpMax;
	public static int attackLevel;
	public static byte damageType;
	public static short lineHeight;
	public static int gameState2;
	public static int defenseLevel;
	public static int hpRegen;
	public static int cooldown;
	public static int inputFlags;
	public static int hitFlashExpiry;
	public static int attackIdleTS;
	public static int cellHeight;
	public static int cellSize;
	public static Image attackBarImage;
	public static Image cursorImage;
	public static Image cursorImageAlt;
	public static Image arrowImage3;
	public static Image levelUpImage;
	public static int[] playerStats;
	public static Image flashImage;
	static int cameraY2;
	public static int cameraX2;
	public static boolean cameraLocked;
	public static Image arrowImage4;
	public static int nextEvent;
	public static int totalScore;
	static int screenWidth;
	private int bufferSize;
	private long deadline;
	private static long elapsedMillis;
	private byte cipherKeyByte = 2;
	private int decodeIndex;
	private int decodeStep;
	private static int decodeState;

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

		startX = (int)(px / cellSize);
		endX = startX + (int)(screenWidth / cellSize) + 1;

		startY = (int)(py / cellHeight);
		endY = startY + (int)((screenHeight - 16) / cellHeight) + 1;

		// hasFocus forces a full redraw of the visible tile range; mouseX/dragX and mouseY/dragY
		// then hold the tile range the buffer currently covers.
		if (hasFocus) {
			hasFocus = false;

			drawTileRange(g, startX, startY, endX, endY);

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

			drawTileRange(g, xs, startY, xe, endY);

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

			drawTileRange(g, startX, ys, endX, ye);

			mouseY = startY;
			dragY = endY;
		}

		// mpMax and hpMax act as the back buffer's width and height here; the view origin wraps
		// inside them.
		startX = (int)(px % mpMax);
		startY = (int)(py % hpMax);
		endX = (int)((px + screenWidth) % mpMax);
		endY = (int)((py + (screenHeight - 16)) % hpMax);
		
		// If the view does not cross the buffer's right edge, one horizontal piece covers it;
		// otherwise it is split at the wrap point. The same split applies vertically, giving one,
		// two or four copies.
		if (endX > startX) {
			if (endY <= startY) {
				drawMapRegion(startX, startY, screenWidth, screenHeight - 16 - endY, 0, 0);

				drawMapRegion(startX, 0, screenWidth, endY, 0, screenHeight - 16 - endY);
			} else {
				drawMapRegion(startX, startY, screenWidth, screenHeight - 16, 0, 0);
			}
		} else {
			if (endY > startY) {
				drawMapRegion(startX, startY, screenWidth - endX, screenHeight - 16, 0, 0);

				drawMapRegion(0, startY, endX, screenHeight - 16, screenWidth - endX, 0);
			} else {
				drawMapRegion(startX, startY, screenWidth - endX, screenHeight - 16 - endY, 0, 0);

				drawMapRegion(startX, 0, screenWidth - endX, endY, 0, screenHeight - 16 - endY);

				drawMapRegion(0, startY, endX, screenHeight - 16 - endY, screenWidth - endX
						, 0);

				drawMapRegion(0, 0, endX, endY, screenWidth - endX, screenHeight - 16 - endY);
			}
		}
	}

	/**
	 * Resets the per-level action state. From level 15 on it also saves, and adds 200 to
	 * playerStats[1] whenever that value is under 200.
	 */
	public static void initGameState() {
		attackIdleTS = 1;
		attacking = false;
		targetIndex = -1;
		jumpVelocity = 0;
		guarding = false;
		duluOnFlag = false;
		gameState2 = 5;
		if (levelIndex >= 0xf) {
			performSave();
			if (playerStats[1] < 200)
				playerStats[1] += 200;
		}
	}

	protected final void showNotify() {
		suspended = false;
		wasHidden = false;
		// On returning to view in state 7 with no action pending, the game moves to state 9 and
		// restarts route 3.
		if (gameState2 == 7 && !actionPending && !duluOnFlag) {
			hitFlashExpiry = -1;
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
		y = 2 - damageType * (int) (lineHeight + 1);
		isCompleted = false;
		do {
			// Only ten lines fit. Stopping here leaves isCompleted false, which marks that more
			// text follows.
			if (y >= ((int) (lineHeight + 1) * 10 + 2)) {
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
						+ 1, (int) y + 1, 4473924, 0);

				drawClippedText(text2, -1, (int) y, color, -1);
			}

			y += (int) (lineHeight + 1);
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
		int textY = ((int) (50 - 2 * (lineHeight + 1)) >> 1);
		graphics.setColor(16777215);
		// Shows two lines per page starting at fontWidth, so menuLabels needs entries at fontWidth
		// and fontWidth+1.
		graphics.drawString(menuLabels[fontWidth], textX - 5, textY, 20);
		graphics.drawString(menuLabels[fontWidth + 1], textX - 5, textY
				+ (int) (lineHeight + 1), 20);
		// Either of these key bits turns the page. enemyHp[levelGoal] gives the page count of the
		// current dialogue.
		if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x4020) != 0) {
			// the last page of this dialogue triggers its scripted event
			if (fontWidth == enemyHp[levelGoal] - 1) {
				if (levelGoal == 0) {
					Scene.sprites[attackLevel].setVisible(false);
					Scene.sprites[4].setVisible(true);
				} else if (levelGoal == 7) {
				} else if (levelGoal == 1) {
					Scene.sprites[4].flags[3] = false;
					Scene.sprites[attackLevel].setState(0, 0, 1
							, false);

					setPending(true, false, 1);
				} else if (levelGoal == 4) {
					nextEvent = 4;
				} else if (levelGoal == 5) {
					Scene.sprites[0].setAction(1, 1);
				} else if (levelGoal == 10) {
					Scene.sprites[4].setVisible(true);
					Scene.sprites[3].setAction(6
							, 1);
				} else if (levelGoal == 0x11) {
					Scene.sprites[0].setVisible(false);
				} else if (levelGoal == 0x12) {
					initFlags = false;
					Scene.sprites[0x1a].setAction(2
							, 1);
					Scene.sprites[0x1e].setAction(2
							, 1);
					Scene.sprites[0x1f].setAction(2
							, 1);
					Scene.sprites[0x20].setAction(2
							, 1);
					Scene.sprites[0x21].setAction(2
							, 1);
					Scene.sprites[0x22].setAction(2
							, 1);
					Scene.sprites[0x23].setAction(2
							, 1);
					Scene.sprites[0x24].setAction(2
							, 1);
				} else if (levelGoal == 0x15) {
					Scene.sprites[0].setAction(1
							, 1);
					Scene.sprites[0].setVisible(false);
					op_type = false;
				} else if (levelGoal == 0x1b) {
					Scene.sprites[4].setAction(2
							, 1);
					Scene.sprites[4].setVisible(true);
				} else if (levelGoal == 0x1f) {
					Scene.setPendingShift(5);
				} else if (levelGoal == 0x34) {
					Scene.sprites[0].setAction(1
							, 1);
				} else if (levelGoal == 0x39) {
					Scene.sprites[0].setVisible(false);
				} else if (levelGoal == 0x3c) {
					Scene.sprites[0xd].setAction(2
							, 1);
					Scene.sprites[0xd].setVisible(true);
				}
				// levelGoal advances exactly once per finished dialogue, moving to the next
				// scripted event.
				actionPending = false;
				levelGoal++;
			}
			fontWidth += 2;
		}
		drawBottomBar();
		drawCenteredLabel("\u4e0b\u4e00\u9875", null);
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
			dataOS.writeInt(bgmVolume);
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
		arrowY2 = index;
		finishedLoading = true;
	}

	private static void drawIconAt(int index, int x, int y) {
		switch (index) {
		case 0:
			// arrowImage3 is treated as a 15-pixel-wide frame strip; the icon index picks the
			// frame by offsetting 15 px per frame, in world coordinates relative to the camera.
			graphics.setClip(x - Scene.cameraX, y - Scene.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - Scene.cameraX, y - Scene.cameraY - 9 - 17, 0);
			break;
		case 1:
			graphics.setClip(x - Scene.cameraX, y - Scene.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - Scene.cameraX - 15, y - Scene.cameraY - 9 - 17, 0);

			break;
		case 2:
			graphics.setClip(x - Scene.cameraX, y - Scene.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - Scene.cameraX - 30, y - Scene.cameraY - 9 - 17, 0);

			break;
		case 3:
			graphics.setClip(x - Scene.cameraX, y - Scene.cameraY, 15, 15);
			graphics.drawImage(arrowImage3, x - Scene.cameraX - 45, y - Scene.cameraY - 9 - 17, 0);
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

	public static void setBanner(int bannerLeft, int bannerWidth, int bannerHeight, int bannerTop) {
		bannerW = bannerWidth;
		bannerH = bannerHeight;
		bannerX = bannerLeft;
		bannerY = bannerTop;
	}

	public static void setCamera(int camX, boolean locked, int camY) {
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

	public static void setAnimating(boolean animate) {
		animating = animate;
	}

	/**
	 * Plays frames 0..2 and then stops, so the frame-3 case is never reached through this counter.
	 */
	private void playTouchAnim() {
		if (isDead) {
			switch (cursorX) {
			case 0:
				graphics.setClip(menuIndex2 - Scene.cameraX, cursorRow - Scene.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - Scene.cameraX,
						cursorRow - Scene.cameraY, 20);
				break;
			case 1:
				graphics.setClip(menuIndex2 - Scene.cameraX, cursorRow - Scene.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - Scene.cameraX - 28,
						cursorRow - Scene.cameraY, 20);
				break;
			case 2:
				graphics.setClip(menuIndex2 - Scene.cameraX, cursorRow - Scene.cameraY, 28, 69);
				graphics.drawImage(attackBarImage, menuIndex2 - Scene.cameraX - 56,
						cursorRow - Scene.cameraY, 20);
				break;
			case 3:
				graphics.setClip(menuIndex2 - Scene.cameraX, cursorRow - Scene.cameraY, 26, 25);
				graphics.drawImage(attackBarImage, menuIndex2 - Scene.cameraX - 78,
						cursorRow - Scene.cameraY, 20);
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
		int deltaX = (int) (screenWidth - 102) >> 1;
		int deltaY = (int) (screenHeight - 44) >> 1;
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
					, screenHeight - ((int) lineHeight + 2), 0, 16711680);

		} else if ((blinkTick % 10) >= 10 && (blinkTick % 10) < 30) {
			drawClippedText("0\u952e\u5546\u5e97", 80, screenHeight - (int) lineHeight, 0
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
				animCounter++;
				if (animCounter > 5) {
					animPhase2++;
				}
				break;
			case 1:
				graphics.setClip(140, 0, 25, 27);
				graphics.drawImage(arrowImage3, 115, 0, 0);
				animCounter++;
				if (animCounter > 10) {
					animPhase2 = 0;
					animCounter = 0;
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
		// Maps a level index to its save slot. Unlisted levels keep the previous saveStage.
		switch (levelIndex) {
		case 0x0:
			saveStage = 0;
			break;
		case 0x1:
			saveStage = 1;
			break;
		case 0x4:
			saveStage = 2;
			break;
		case 0x6:
			saveStage = 3;
			break;
		case 0x07:
			saveStage = 4;
			break;
		case 0x9:
			saveStage = 5;
			break;
		case 0xa:
			saveStage = 6;
			break;
		case 0xc:
			saveStage = 7;
			break;
		case 0xe:
			saveStage = 8;
			break;
		default:
			break;
		}

		byte[] binData = null;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			DataOutputStream dataOS = new DataOutputStream(byteArrayOS);

			// Record layout: stage, score, 8 player stats, 6 item counts, then extraProgress, all
			// as ints. playerStats and itemCounts must hold at least that many entries.
			dataOS.writeInt(saveStage);

			dataOS.writeInt(totalScore);

			for (int c = 0; c < 8; c++)
				dataOS.writeInt(playerStats[c]);

			for (int c = 0; c < 6; c++)
				dataOS.writeInt(itemCounts[c]);

			dataOS.writeInt(extraProgress);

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
		} catch (Exception recordstoreexception) {
		}
	}

}
