/*
 * Runs the shop end to end in a headless MicroEmulator. Presses go through GameCanvas.keyPressed,
 * and each one waits for the frame loop to handle it. PurchaseFlow's private state, active and
 * remaining fields are read and set by reflection. The tests' sms Connection limits sends to its
 * credit and records each one. Before each test the saved balance, the credit, the sent list and
 * the remaining counts are reset.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Dialog;
import core.Payment;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

public class ShopTest {
   /**
    * Messages needed for each offer index; offer 5 costs 2.
    */
   private static final int[] PRICES = {1, 1, 1, 1, 1, 2};
   /**
    * Raw key codes: -6 and -7 map to the soft key bits in keyPressed, and -2 reaches DOWN through
    * the device's getGameAction.
    */
   private static final int DOWN = -2;
   private static final int LEFT_SOFT = -6;
   private static final int RIGHT_SOFT = -7;

   @BeforeClass
   public static void startGame() throws Exception {
      // The system class loader makes the game's classes the same ones whose statics the tests
      // read.
      Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "--propertiesjad", "game.jad", "main.GameMidlet"});
      await(() -> GameMidlet.game != null && frame() > 0);
   }

   @Before
   public void reset() throws Exception {
      // Copies into the existing array, so PurchaseFlow keeps the same reference.
      System.arraycopy(new int[]{-1, 1, 1, -1, 1, 1}, 0, (int[])field("remaining").get(null), 0, 6);
      Payment.setBalance(0);
      Connection.credit = 0;
      Connection.sent.clear();
   }

   @Test
   public void startLoadsSavedPurchases() throws Exception {
      Payment.setBalance(1);
      buy(4);
      DialogueScript.doubleDamage = false;
      GameMidlet.game.loadSelectScreen();
      assertTrue(DialogueScript.doubleDamage);
   }

   @Test
   public void offerReadToItsEndAndDeclinedChargesNothing() throws Exception {
      Payment.setBalance(2);
      press(Canvas.KEY_NUM6);
      assertTrue(readWithFive() > 1);
      // 2 turns back a page; the press of 5 that finishes the text again does not also confirm
      press(Canvas.KEY_NUM2);
      assertFalse(Dialog.isFinished());
      assertEquals(2, readWithFive());
      assertEquals(1, state());
      press(RIGHT_SOFT);
      assertFalse(active());
      assertEquals(2, Payment.getBalance());
   }

   @Test
   public void smsPurchaseFailsHereAndShowsTheOfferAgain() throws Exception {
      open(0);
      press(LEFT_SOFT);
      assertEquals(2, state());
      await(() -> !Payment.isBusy());
      press(DOWN);
      assertEquals(4, state());
      press(DOWN);
      assertEquals(0, state());
      assertTrue(active());
      assertEquals(0, Payment.getBalance());
      read();
      press(RIGHT_SOFT);
      assertFalse(active());
   }

   @Test
   public void paidSmsPurchaseSendsTheShortfallAndGrants() throws Exception {
      Connection.credit = 5;
      Payment.setBalance(1);
      DialogueScript.hasSaved = false;
      buy(5);
      assertEquals(Arrays.asList("sms://100000000 APP_ID_PLACEHOLDER,1207,45,0001,30,01"), Connection.sent);
      assertTrue(DialogueScript.hasSaved);
      assertEquals(0, Payment.getBalance());
   }

   @Test
   public void smsPaymentCutShortKeepsWhatWasPaid() throws Exception {
      Connection.credit = 1;
      open(5);
      press(LEFT_SOFT);
      await(() -> !Payment.isBusy());
      press(DOWN);
      assertEquals(4, state());
      assertEquals(1, Payment.getBalance());
      Connection.credit = 5;
      press(DOWN);
      read();
      buy(5);
      assertEquals(2, Connection.sent.size());
      assertEquals(0, Payment.getBalance());
   }

   @Test
   public void storedBalancePurchaseSendsNoSmsAndIsSaved() throws Exception {
      Payment.setBalance(3);
      DialogueScript.fullSuccess = false;
      buy(1);
      assertTrue(DialogueScript.fullSuccess);
      assertTrue(Connection.sent.isEmpty());
      assertEquals(2, Payment.getBalance());
      RecordStore store = RecordStore.openRecordStore("buylike", false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      assertEquals(-1, in.readInt());
      assertEquals(0, in.readInt());
   }

   @Test
   public void eachOfferGrantsItsItem() throws Exception {
      GameCanvas.score = 0;
      DialogueScript.bag[53] = 0;
      DialogueScript.mp = 0;
      DialogueScript.currentHp = 0;
      DialogueScript.fullSuccess = DialogueScript.doubleDamage = DialogueScript.hasSaved = false;
      Arrays.fill(DialogueScript.titleUnlocked, false);
      buy(0);
      assertEquals(20000, GameCanvas.score);
      assertEquals("20000 v\u00e0ng", GameCanvas.message);
      assertEquals(2, DialogueScript.bag[53]);
      buy(1);
      assertTrue(DialogueScript.fullSuccess);
      buy(2);
      for(int i = 0; i < DialogueScript.titleUnlocked.length; ++i) {
         assertTrue(DialogueScript.titleUnlocked[i]);
      }

      buy(3);
      assertEquals(DialogueScript.getMaxMp(), DialogueScript.mp);
      assertEquals(DialogueScript.getMaxHp(), DialogueScript.currentHp);
      assertTrue(frame() >= 30000);
      buy(4);
      assertTrue(DialogueScript.doubleDamage);
      buy(5);
      assertTrue(DialogueScript.hasSaved);
      assertEquals(25000, GameCanvas.score);
      assertEquals(5, DialogueScript.bag[53]);
   }

   @Test
   public void oneTimeItemBoughtAgainOnlySaysItIsOpen() throws Exception {
      Payment.setBalance(1);
      buy(1);
      Payment.setBalance(1);
      press(Canvas.KEY_NUM2);
      press(Canvas.KEY_NUM5);
      assertFalse(active());
      assertEquals(1, Payment.getBalance());
   }

   /**
    * Counts presses of 5 until the text is finished, stopping at 20.
    */
   private static int readWithFive() throws Exception {
      int presses = 0;
      for(; !Dialog.isFinished() && presses < 20; ++presses) {
         press(Canvas.KEY_NUM5);
      }

      return presses;
   }

   // Confirms offer index, paying from a balance set to its price unless one is set or SMS credit given.
   private static void buy(int index) throws Exception {
      // Sets the balance to the price only when no payment source is set up.
      if (Payment.getBalance() == 0 && Connection.credit == 0) {
         Payment.setBalance(PRICES[index]);
      }

      if (!active()) {
         open(index);
      }

      press(LEFT_SOFT);
      await(() -> !Payment.isBusy());
      read();
      assertFalse(active());
   }

   private static void open(int index) throws Exception {
      // Relies on number key codes being consecutive, so index 5 presses KEY_NUM6.
      press(Canvas.KEY_NUM1 + index);
      read();
   }

   // Turns pages until the text is finished or the shop closes.
   private static void read() throws Exception {
      for(int i = 0; i < 20 && active() && !Dialog.isFinished(); ++i) {
         press(DOWN);
      }
   }

   // Presses a key as the player does and waits until a whole frame has handled it.
   private static void press(int keyCode) throws Exception {
      // seen[0] holds the last frame number and seen[1] the frames that followed.
      int[] seen = new int[2];
      synchronized(GameCanvas.class) {
         GameMidlet.game.keyPressed(keyCode);
         // Read under the same lock as the press, so the count is from before any frame could take
         // the key.
         seen[0] = GameCanvas.frameCounter;
      }

      await(() -> {
         if (frame() != seen[0]) {
            seen[0] = frame();
            ++seen[1];
         }

         // Three frame changes: the frame in progress may have taken its keys before the press,
         // the next one takes it, and the third starts only after that one finished.
         return seen[1] >= 3;
      });
   }

   private static int frame() {
      synchronized(GameCanvas.class) {
         return GameCanvas.frameCounter;
      }
   }

   private static void await(BooleanSupplier condition) throws Exception {
      // Fails the test after 10 seconds, checking every 5 ms.
      long end = System.currentTimeMillis() + 10000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(5);
      }
   }

   private static Field field(String name) throws Exception {
      Field field = PurchaseFlow.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   private static int state() throws Exception {
      return field("state").getInt(null);
   }

   private static boolean active() throws Exception {
      return field("active").getBoolean(null);
   }
}
