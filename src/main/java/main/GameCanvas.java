/*
 * Full-screen canvas whose run loop drives the game at about one frame every 50 ms. Each frame it
 * moves the keys that keyPressed gathered into keys and counts the frame under the class lock. It
 * then lets PurchaseFlow.update draw the shop, or draws the select screen when update returns
 * false. Key bits are shared between the event thread and the loop thread, so both sides lock on
 * GameCanvas.class.
 */
package main;

import core.DrawUtil;
import core.Drawable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
   /**
    * Taken again each frame before anything draws.
    */
   static Graphics graphics;
   /**
    * Goes up once per frame under the class lock, and the tests wait on it.
    */
   static int frameCounter = 0;
   static boolean dialogPending = false;
   static int score = 0;
   static String message = "";
   // keys pressed since the last frame, and those of this frame
   private static int pressed = 0;
   private static int keys = 0;
   private static boolean shopOpen = false;

   GameCanvas() {
      super(false);
      setFullScreenMode(true);
   }

   static void addScore(int gold) {
      score += gold;
   }

   static void addMessage(String text) {
      message = text;
   }

   /**
    * Example: isKeyPressed(1 << 5) tests key 5 in this frame.
    */
   static boolean isKeyPressed(int mask) {
      return (keys & mask) != 0;
   }

   // Bits 0-9 are the number keys, 10-14 UP, DOWN, LEFT, RIGHT and FIRE, 15 and 16 the soft keys.
   protected void keyPressed(int keyCode) {
      // Number keys and soft key codes -6 and -7 map directly. Other codes go through
      // getGameAction, and codes that match nothing are dropped. Example: KEY_NUM3 gives bit 3.
      int bit = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode - KEY_NUM0 : keyCode == -6 ? 15 : keyCode == -7 ? 16 : -1;
      if (bit < 0) {
         int action = getGameAction(keyCode);
         bit = action == UP ? 10 : action == DOWN ? 11 : action == LEFT ? 12 : action == RIGHT ? 13 : action == FIRE ? 14 : -1;
      }

      if (bit >= 0) {
         synchronized(GameCanvas.class) {
            pressed |= 1 << bit;
         }
      }
   }

   /**
    * Loads the purchase state before the canvas is shown.
    */
   void loadSelectScreen() {
      PurchaseFlow.loadState();
      Display.getDisplay(GameMidlet.midlet).setCurrent(this);
   }

   public void run() {
      while (true) {
         long start = System.currentTimeMillis();
         synchronized(GameCanvas.class) {
            // Taking and clearing the keys in one locked step puts a press made during a frame
            // into the next frame, neither lost nor seen twice.
            keys = pressed;
            pressed = 0;
            ++frameCounter;
         }

         graphics = getGraphics();
         if (PurchaseFlow.update()) {
            shopOpen = true;
         } else {
            // the keys that closed the shop don't also act on the select screen
            if (shopOpen) {
               shopOpen = false;
               keys = 0;
            }

            drawSelectScreen();
         }

         flushGraphics();
         try {
            // Pads the frame to 50 ms with at least 10 ms of sleep. Example: 30 ms of work gives a
            // 20 ms sleep. An interrupt ends the loop.
            Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   private void drawSelectScreen() {
      // Keys 1 to 6 start offers 0 to 5. Example: bit 6 starts offer 5.
      for(int n = 1; n <= 6; ++n) {
         if (isKeyPressed(1 << n)) {
            PurchaseFlow.start(n - 1);
         }
      }

      DrawUtil.fillScreen(graphics, 536648);
      graphics.setFont(Drawable.font);
      graphics.setColor(15597476);
      graphics.drawString("V\u00e0ng: " + score, 10, 20, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(message, 10, 50, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("B\u1ea5m 1-6 \u0111\u1ec3 xem \u01b0u \u0111\u00e3i", 10, 290, Graphics.TOP | Graphics.LEFT);
   }
}
