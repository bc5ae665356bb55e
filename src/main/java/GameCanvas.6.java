import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    int menuIndex2;
    int cursorRow;
    public static boolean musicEnabled;
    public static int gameMode;

    int frameTick;
    int[] enemyHp;
    public static String[] labelsA;
    public static String[] helpTexts;

    static int hitCount;
    public static boolean autoRepeat;

    public static Image backgroundImage;
    public static boolean returnToMenu;
    public static boolean gameStarted;
    public static boolean extraMode;
    static boolean isBusy;


    int activeItem;
    String[] aboutLines;
    public static int leftX;
    public static int cursorBaseX;
    public static int cursorBaseY;
    public static Graphics graphics;




    public static int levelIndex;
    static int screenHeight;




    static int barWidth;
    public static int arrowX;
    public static int arrowY;

    public static int menuIndex;
    public static int rowIndex;

    public static int[] inventory;
    public static int coinCount3;

    public static int mpCost;

    public static int bannerX;
    public static int bannerY;
    public static String[] attackSkillNames;

    public static String[] itemNames;
    public static int bannerW;
    public static int bannerH;

    public static int menuItemWidth;

    public static int menuItemHeight;

    static int confirmState;



    public static Player[] players;


    static int digitHundreds;

    static int digitOnes;
    static int digitThousands;
    static int digitTens;


    public static boolean canSave;

    public static Image backImage;



    public static int gameState2;
    public static Image arrowImage2;
    public static int[] counters;

    public static Image logoTextImage;
    public static Image digitImage;
    public static Image arrowImage4;
    public static Image scrollImageAlt;

    static int coinValue;
    static int screenWidth;





    public int[][] mapConfig;

    private static String[] checkValues;
    private static byte[] data;
    private int blockSize;
    private long bufferLimit;
    private static long hashOffset;
    private static MIDlet midlet;
    private Image bufferedFrame;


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



        drawPanel();



        if (GameCanvas.isKeyHeld(32768)) gameState2 = 7;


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
        if (GameCanvas.isKeyHeld(16416) && counters[7] > 0 && inventory[menuIndex] < coinCount3 && counters[7] > 0) {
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
        if (GameCanvas.isKeyHeld(2304)) {
            if (rowIndex < 2) {
                rowIndex++;
            } else if (mpCost < 1) {
                mpCost++;
            }
            if (menuIndex < 3) menuIndex++;
        }

        if (GameCanvas.isKeyHeld(1028)) {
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

        drawValue(coinValue, 90, 206);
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
                            GameCanvas.returnToMenu = true;
                            PurchaseFlow.mode = 0;
                        }
                    } else if (levelIndex != 15) {
                        levelIndex++;
                        gameState2 = 2;
                    } else {
                        gameState2 = 15;
                    }
                }
                isBusy = false;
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
}
