/*
 * Calls TextPager.drawPage frame by frame on text split by a form feed. It reads the private pages
 * and pageIndex fields by reflection to record each distinct page in the order shown, then checks
 * that both pages appeared before isPageDone turned true.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(InGame.class)
public class TextPagerTest {
   @Test
   public void aFormFeedEndsThePageAndEveryPageIsShownBeforeTheTextIsDone() throws Exception {
      // Static canvas state is set first, as the start-up does, before any pager call.
      GameCanvas.font = Font.getFont(64, 0, 8);   // as the start-up sets them
      GameCanvas.lineHeight = (short) GameCanvas.font.getHeight();
      GameCanvas.screenWidth = 240;
      GameCanvas.screenHeight = 320;
      GameCanvas.graphics = Image.createImage(240, 320).getGraphics();
      GameCanvas.backgroundImage = Image.createImage(240, 320);
      Field pages = TextPager.class.getDeclaredField("pages");
      Field pageIndex = TextPager.class.getDeclaredField("pageIndex");
      pages.setAccessible(true);
      pageIndex.setAccessible(true);
      TextPager.resetLayout(false);
      List<String> shown = new ArrayList<String>();
      // The 20-frame cap ends the loop if isPageDone never turns true, so the assertion below
      // fails.
      for (int frame = 0; frame < 20; frame++) {
         TextPager.drawPage(GameCanvas.graphics, "\u7532\u4e59\f\u4e19\u4e01", 0xffffff, 0, 85, 240, 320);
         // Arrays.toString yields a string, so a page repeated over frames compares equal and is
         // recorded once.
         String page = Arrays.toString(((String[][]) pages.get(null))[(Byte) pageIndex.get(null)]);
         if (!shown.contains(page)) {
            shown.add(page);
         }
         if (TextPager.isPageDone()) {
            break;
         }
      }
      assertTrue(TextPager.isPageDone());
      assertEquals(Arrays.asList("[\u7532\u4e59]", "[\u4e19\u4e01]"), shown);
   }
}
