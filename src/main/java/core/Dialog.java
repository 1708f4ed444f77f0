/*
 * Pages one block of text in a box: draw wraps the text to the box width, splits the lines into
 * pages by font height and draws the current page. dismiss and previousPage move between pages,
 * and dismiss on the last page sets finished. The page count is computed only in draw, so paging
 * follows the most recent draw. setFinished(false) rewinds to the first page for a new reading.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Dialog {
   private static String text;
   private static int width;
   private static Vector lines = new Vector();
   private static int page = 0;
   private static int pages = 1;
   private static boolean finished = false;
   private static boolean hidden = false;
   private static boolean locked = false;

   public static void draw(Graphics g, String text, int color, int x, int y, int w, int h) {
      Font font = Drawable.font;
      // The stored text starts null, so the first call wraps; later calls wrap again only when the
      // text or the width changes. The text must not be null.
      if (!text.equals(Dialog.text) || w != width) {
         Dialog.text = text;
         width = w;
         lines = wrap(text, font, w);
      }

      // At least one line per page, even when h is shorter than a line. Example: h 50 and font
      // height 20 give 2 lines per page, and 5 lines give (5 + 1) / 2 = 3 pages.
      int perPage = Math.max(1, h / font.getHeight());
      pages = (lines.size() + perPage - 1) / perPage;
      g.setFont(font);
      g.setColor(color);
      // Each line's row is its offset from the first line of the page.
      for(int i = page * perPage; i < lines.size() && i < (page + 1) * perPage; ++i) {
         g.drawString((String)lines.elementAt(i), x, y + (i - page * perPage) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   // Breaks at the last space that fits; a word longer than the line is broken inside it.
   private static Vector wrap(String text, Font font, int w) {
      Vector result = new Vector();
      int start = 0;
      while (start < text.length()) {
         int end = start;
         int space = -1;
         // Grows the line one character at a time while the characters from start through end
         // still fit, remembering the last space seen.
         while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= w) {
            if (text.charAt(end) == ' ') {
               space = end;
            }
            ++end;
         }

         // Not even one character fits, so one is taken anyway to keep the loop moving.
         if (end == start) {
            ++end;
         } else if (end < text.length() && text.charAt(end) != ' ' && space > start) {
            end = space;
         }

         result.addElement(text.substring(start, end));
         // Skips the spaces after the break so the next line does not start with them.
         for(start = end; start < text.length() && text.charAt(start) == ' '; ++start) {
         }
      }

      return result;
   }

   public static void dismiss() {
      // With 0 pages (empty text) this goes straight to finished.
      if (page < pages - 1) {
         ++page;
      } else {
         finished = true;
      }
   }

   public static void previousPage() {
      if (page > 0) {
         --page;
      }

      // Going back reopens the reading even from the last page.
      finished = false;
   }

   public static boolean isFinished() {
      return finished;
   }

   public static void setFinished(boolean value) {
      finished = value;
      if (!value) {
         page = 0;
      }
   }

   public static boolean isHidden() {
      return hidden;
   }

   public static boolean isLocked() {
      return locked;
   }

   public static void drawSoftKeys(Graphics g, String left, String right) {
      g.setFont(Drawable.font);
      g.setColor(16777215);
      // Left label anchored at the bottom left and right label at the bottom right of the 240-wide
      // screen.
      g.drawString(left, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString(right, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
   }
}
