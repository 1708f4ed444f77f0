/*
 * Fills the whole 240 by 320 screen, or a framed rectangle.
 */
package core;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil {
   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

   public static void fillFrame(Graphics g, int x, int y, int w, int h, int border, int fill) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
      g.setColor(border);
      // drawRect covers one pixel more than its width and height, so the outline stays inside the
      // filled area.
      g.drawRect(x, y, w - 1, h - 1);
   }
}
