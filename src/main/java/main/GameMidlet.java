/*
 * On the first startApp, creates the canvas, loads saved purchases, shows the canvas and starts
 * its frame loop. A later startApp does nothing because game is set.
 */
package main;

import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   public static GameMidlet midlet;
   public static GameCanvas game;

   protected void startApp() {
      if (game == null) {
         midlet = this;
         game = new GameCanvas();
         game.loadSelectScreen();
         new Thread(game).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
