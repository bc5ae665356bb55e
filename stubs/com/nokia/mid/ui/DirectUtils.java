package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API class of this name, which no registry serves. The game only asks
 * for the direct graphics of a Graphics and never uses the result, so the plain Graphics is handed
 * back.
 */
public final class DirectUtils {
   /**
    * Nokia's own returns a DirectGraphics.
    */
   public static Graphics getDirectGraphics(Graphics g) {
      return g;
   }
}
