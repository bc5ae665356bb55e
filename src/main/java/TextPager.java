/*
 * Lays out a string into wrapped lines and pages on first use and reveals it over successive
 * drawPage calls, through static state shared by every caller. wrapText splits by pixel width and
 * control characters, paginate groups lines into pages of height / lineHeight, and drawPage paints
 * a full-screen background and then the revealed lines. isPageDone tells a caller when the last
 * page is fully shown, and resetLayout must be called before different text can appear.
 * drawOptions adds outlined labels in the bottom corners.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Typewriter text box. Text is wrapped and split into pages once, then revealed one character per
 * drawPage call until resetLayout clears the pages.
 */
public final class TextPager {
   /**
    * Set by resetLayout; when true the next layout shows every line of its first page at once,
    * then it is cleared.
    */
   private static boolean skipReveal;
   /**
    * Lines of the current page drawn in full; the line at this index is the one being revealed.
    */
   private static byte visibleLines;
   /**
    * Characters shown so far of the line being revealed.
    */
   private static int visibleChars;
   private static byte pageIndex;
   /**
    * null until laid out and again after resetLayout; the next drawPage then builds it from its
    * text argument.
    */
   private static String[][] pages;

   private static void showAllLines() {
      visibleLines = (byte)pages[pageIndex].length;
   }

   public static void drawPage(Graphics g, String text, int color, int x, int y, int width, int height) {
      try {
         // The background is loaded once and kept in GameCanvas; a failed load is ignored and
         // leaves the field null.
         if (GameCanvas.backgroundImage == null) {
            GameCanvas.backgroundImage = Image.createImage("/splash2.png");
         }
      } catch (Exception ignored) {
      }

      GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, 0, 0, 0);
      // The text argument is used only when pages is null. A different string is ignored until
      // resetLayout is called.
      if (pages == null) {
         layoutText(text, width, height);
      }

      g.setFont(GameCanvas.font);
      g.setColor(color);

      for(int i = 0; i < pages[pageIndex].length; ++i) {
         if (i < visibleLines) {
            g.drawString(pages[pageIndex][i], x, y + GameCanvas.lineHeight * i, 20);
         }
      }

      // reveal the current line one character per call
      if (visibleLines < pages[pageIndex].length) {
         // A line of n characters takes n + 1 calls: for 3 characters, 0, 1, 2 and then all 3 are
         // drawn, and that last call already moves on to the next line.
         if (visibleChars > 0) {
            g.drawSubstring(pages[pageIndex][visibleLines], 0, visibleChars, x, y + GameCanvas.lineHeight * visibleLines, 20);
         }

         if (visibleChars < pages[pageIndex][visibleLines].length()) {
            ++visibleChars;
            return;
         }

         visibleChars = 0;
         ++visibleLines;
      } else if (pageIndex < pages.length - 1) {
         // a finished page gives way to the next one
         ++pageIndex;
         visibleLines = 0;
      }

   }

   public static boolean isPageDone() {
      // pages must be laid out before this is called, because it reads pages directly. Only the
      // last page can be done.
      return visibleLines >= pages[pageIndex].length && pageIndex == pages.length - 1;
   }

   /**
    * flag affects only the next layout.
    */
   public static void resetLayout(boolean flag) {
      pages = null;
      skipReveal = flag;
   }

   public static void drawOptions(Graphics g, String left, String right) {
      if (left != null) {
         // Labels sit one line height above the bottom edge, the left one at x 3 and the right one
         // ending 2 pixels from the right edge.
         drawOutlinedText(g, left, 3, GameCanvas.screenHeight - GameCanvas.lineHeight, 15597476, 6362880, 20);
      }

      if (right != null) {
         drawOutlinedText(g, right, GameCanvas.screenWidth - GameCanvas.font.stringWidth(right) - 2, GameCanvas.screenHeight - GameCanvas.lineHeight, 15597476, 6362880, 20);
      }

   }

   private static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
      // An x of -1 centres the text on the screen.
      if (x == -1) {
         x = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(text)) / 2;
      }

      g.setFont(GameCanvas.font);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The outline is the text drawn four times, shifted one pixel in each direction, with the
      // fill drawn on top; a negative outline colour skips it.
      if (outlineColor >= 0) {
         g.setColor(outlineColor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
      }

      g.setColor(fillColor);
      g.drawString(text, x, y, anchor);
   }

   private static void layoutText(String text, int width, int height) {
      // Lines per page use integer division, e.g. 320 / 20 = 16; a height below lineHeight gives
      // 0, and the % in paginate then throws ArithmeticException.
      pages = paginate(wrapText(text, GameCanvas.font, width), height / GameCanvas.lineHeight);
      pageIndex = 0;
      visibleLines = 0;
      visibleChars = 0;
      // Only the first page is shown at once; later pages still reveal line by line, because
      // turning a page sets visibleLines to 0.
      if (skipReveal) {
         showAllLines();
      }

      skipReveal = false;
   }

   // "下一页" entries are page-break markers inserted by wrapText
   private static String[][] paginate(String[] text, int linesPerPage) {
      // The first pass only counts pages so result can be sized; the second repeats the same rules
      // and fills it. A marker closes a page only if it has lines, so repeated markers make no
      // empty pages. With 2 lines per page, a, b, c, marker, d gives [a, b], [c], [d].
      int lineCount = 0;
      int pageCount = 0;

      for(int i = 0; i < text.length; ++i) {
         if (text[i].equals("下一页")) {
            if (lineCount != 0) {
               ++pageCount;
               lineCount = 0;
            }
         } else {
            ++lineCount;
            if (lineCount % linesPerPage == 0 || i == text.length - 1) {
               ++pageCount;
               lineCount = 0;
            }
         }
      }

      // With no text lines at all one page is allocated but nothing is stored, so result[0] stays
      // null.
      if (pageCount == 0) {
         pageCount = 1;
      }

      Vector pageLines = new Vector();
      String[][] result = new String[pageCount][];
      int page = 0;
      lineCount = 0;

      for(int i = 0; i < text.length; ++i) {
         if (text[i].equals("下一页")) {
            if (lineCount != 0) {
               result[page] = new String[pageLines.size()];
               pageLines.copyInto(result[page]);
               pageLines.removeAllElements();
               ++page;
               lineCount = 0;
            }
         } else {
            ++lineCount;
            pageLines.addElement(text[i]);
            if (lineCount % linesPerPage == 0 || i == text.length - 1) {
               result[page] = new String[pageLines.size()];
               pageLines.copyInto(result[page]);
               pageLines.removeAllElements();
               ++page;
               lineCount = 0;
            }
         }
      }

      System.gc();
      return result;
   }

   private static String[] wrapText(String text, Font font, int maxWidth) {
      if (text == null) {
         return null;
      } else {
         // maxWidth is raised to one wide character's width; otherwise a character wider than
         // maxWidth at the start of a line would be split off as an empty line over and over,
         // since start stays 0.
         if (maxWidth < font.charWidth('哈')) {
            maxWidth = font.charWidth('哈');
         }

         int start = 0;
         int lineWidth = 0;
         Vector paraLines = new Vector();

         while(text.length() > start) {
            StringBuffer sb;
            // Control characters are edited out rather than measured; start does not advance, so
            // the character moved into that position is examined next.
            switch(text.charAt(start)) {
            case '\b':
               sb = new StringBuffer(text);
               sb.deleteCharAt(start);
               text = sb.toString();
               break;
            case '\t':
               sb = new StringBuffer(text);
               sb.deleteCharAt(start);
               // A tab becomes two full-width spaces, which are then measured like any other
               // character.
               sb.insert(start, "　　");
               text = sb.toString();
               break;
            case '\n':
               // A newline ends the line; the newline itself is not kept.
               paraLines.addElement(text.substring(0, start));
               text = text.substring(start + 1);
               lineWidth = 0;
               start = 0;
               break;
            case '\f':
               sb = new StringBuffer(text);
               sb.deleteCharAt(start);
               text = sb.toString();
               // A form feed ends the line, if one has begun, and leaves a marker for paginate to
               // force a page break.
               if (start > 0) {
                  paraLines.addElement(text.substring(0, start));
                  text = text.substring(start);
                  lineWidth = 0;
                  start = 0;
               }
               paraLines.addElement("下一页");
               break;
            case '\r':
               sb = new StringBuffer(text);
               sb.deleteCharAt(start);
               text = sb.toString();
               break;
            default:
               // A character that does not fit starts the next line. With maxWidth 30 and 12-pixel
               // characters, abcd becomes ab and cd.
               if (lineWidth + font.charWidth(text.charAt(start)) <= maxWidth) {
                  lineWidth += font.charWidth(text.charAt(start++));
               } else {
                  paraLines.addElement(text.substring(0, start));
                  text = text.substring(start);
                  lineWidth = 0;
                  start = 0;
               }
            }
         }

         // The rest of the text is always added, so text ending in a newline gives a trailing
         // empty line.
         paraLines.addElement(text);
         String[] lines = new String[paraLines.size()];
         paraLines.copyInto(lines);
         return lines;
      }
   }
}
