/*
 * A modal purchase dialog that runs as a state machine, one step per frame. start picks an item,
 * and update draws the offer and moves through these states: 0/1 offer, 2 waiting for a payment
 * request, 3 success, 4 failure, 5 declined. A confirmed purchase is granted from stored balance
 * when that covers the price; otherwise an SMS payment request for the shortfall is sent first. On
 * success the item's effect is applied to DialogueScript and GameCanvas, the balance and remaining
 * counts drop, and saveState writes the counts and three flags to the "buylike" record store,
 * which loadState reads back in the same order.
 */
package main;

import core.Dialog;
import core.DrawUtil;
import core.Drawable;
import core.Payment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class PurchaseFlow {
   /**
    * Indexed by itemIndex, in parallel with prices, remaining and itemCodes; all four arrays hold
    * six entries, so itemIndex must stay in 0..5.
    */
   private static String[] messages = new String[]{"Thi\u00ea\u0301u ti\u1ec1n? Ch\u1ec9 0vn\u0111 c\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c 20000 ti\u00ea\u0300n va\u0300ng. B\u1ea5m X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c.",
         "Nhi\u1ec7m v\u1ee5 qua\u0301 kh\u00f3? Chi\u0309 0vn\u0111, b\u1ea1n c\u00f3 th\u1ec3 c\u00f3 t\u1ef7 l\u1ec7 hoa\u0300n tha\u0300nh 100%! B\u1ea5m X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c.",
         "Trang b\u1ecb danh hi\u00ea\u0323u kh\u00e1c nhau c\u00f3 th\u1ec3 n\u00e2ng cao vai tr\u00f2 c\u1ee7a c\u00e1c thu\u1ed9c t\u00ednh t\u01b0\u01a1ng \u1ee9ng, b\u1ea1n c\u00f3 i\u0301t danh hi\u00ea\u0323u? Ch\u1ec9 0vn\u0111 c\u00f3 th\u1ec3 nh\u1eadn \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 c\u00e1c danh hi\u00ea\u0323u. C\u1ea7n g\u1eedi m\u1ed9t tin nh\u1eafn, 2 / (mi\u00ea\u0303n phi\u0301). B\u00e2\u0301m X\u00e1c \u0111\u1ecbnh tro\u0300 ch\u01a1i s\u1ebd t\u1ef1 \u0111\u1ed9ng g\u1eedi tin nh\u1eafn SMS, c\u00e2\u0309n th\u00e2\u0323n l\u01b0\u0300a \u0111a\u0309o?",
         "Ngo\u0309m r\u00f4\u0300i. Ch\u1ec9 0vn\u0111 ngay l\u1eadp t\u1ee9c s\u1ed1ng l\u1ea1i, v\u00e0 5 b\u00e2\u0301t t\u01b0\u0309. C\u1ea7n g\u1eedi m\u1ed9t tin nh\u1eafn (mi\u00ea\u0303n phi\u0301). B\u1ea5m X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c.",
         "L\u01b0\u0323c \u0111a\u0301nh c\u00f3 th\u1ec3 g\u00e2y sa\u0301t th\u01b0\u01a1ng g\u1ea5p \u0111\u00f4i. Ch\u1ec9 0vn\u0111 la\u0300 co\u0301 th\u00ea\u0309 \u0111\u01b0\u01a1\u0323c nh\u01b0 v\u00e2\u0323y. B\u1ea5m X\u00e1c \u0111\u1ecbnh \u0111\u1ec3 ti\u1ebfp t\u1ee5c.",
         "B\u1ea1n \u0111\u00e3 h\u00ea\u0301t th\u01a1\u0300i gian ch\u01a1i th\u01b0\u0309. Ph\u00eda sau tr\u00f2 ch\u01a1i th\u00fa v\u1ecb l\u0103\u0301m. Phong va\u0300 Ph\u01b0\u01a1ng se\u0303 co\u0301 s\u1ed1 ph\u1eadn ra sao? C\u00e2u truy\u00ea\u0323n gi\u01b0\u0303a th\u1ebf gi\u1edbi c\u1ed5 \u0111\u1ea1i va\u0300 t\u01b0\u01a1ng lai se\u0303 nh\u01b0 th\u00ea\u0301 na\u0300o? T\u1ea5t c\u1ea3 nh\u01b0\u0303ng \u0111i\u00ea\u0300u \u0111o\u0301 \u0111\u00ea\u0300u n\u1eb1m trong tay c\u1ee7a b\u1ea1n. Ch\u1ec9 0vn\u0111 la\u0300 c\u00f3 th\u1ec3 v\u0129nh vi\u1ec5n m\u1edf t\u1ea5t c\u1ea3 c\u00e1c r\u00e0o c\u1ea3n, nh\u00e2\u0323n 5000 \u0111\u1ed3ng ti\u1ec1n v\u00e0ng mi\u00ea\u0303n phi\u0301 v\u00e0 t\u0103ng 3 level. C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 h\u1ed7 tr\u1ee3 cho s\u1ea3n ph\u1ea9m n\u00e0y. C\u1ea7n ph\u1ea3i g\u1eedi 2 tin nh\u1eafn (mi\u00ea\u0303n phi\u0301). B\u00e2\u0301m X\u00e1c \u0111\u1ecbnh tro\u0300 ch\u01a1i s\u1ebd ti\u1ebfp t\u1ee5c."};
   /**
    * Prices are compared with Payment.balance. For example, with item 5 costing 2 and a balance of
    * 0, a request for 2 is sent; with a balance of 2, no request is sent.
    */
   private static int[] prices = new int[]{1, 1, 1, 1, 1, 2};
   // purchases left per item; -1 never reaches 0, so the item can be bought again and again
   private static int[] remaining = new int[]{-1, 1, 1, -1, 1, 1};
   private static int itemIndex = 0;
   /**
    * Current step of the flow: 0 and 1 show the offer, 2 waits on the payment, 3 grants the item,
    * 4 shows failure, 5 handles a decline.
    */
   private static int state = 0;
   /**
    * While true, update keeps drawing and returns true, so the caller keeps sending frames here.
    */
   private static boolean active = false;
   /**
    * Only sendRequest is called on this instance; the other Payment calls here are static.
    */
   private static Payment payment = new Payment();
   /**
    * Appended as the last comma-separated field of the SMS content, so the request names the item.
    */
   private static String[] itemCodes = new String[]{"06", "03", "04", "02", "10", "01"};

   /**
    * Clears the dialog's finished flag so the offer text starts fresh; state is not touched here,
    * and every path that ends the flow leaves it at 0.
    */
   public static void start(int index) {
      Dialog.setFinished(false);
      itemIndex = index;
      active = true;
   }

   public static boolean update() {
      if (active) {
         DrawUtil.fillScreen(GameCanvas.graphics, 536648);
         // set when the flow is over and must be reset
         boolean done = false;
         switch (state) {
            case 0:
            case 1:
               // A one-time item whose count has reached 0 shows an already-unlocked notice, and
               // the flow ends once that text finishes.
               if (remaining[itemIndex] == 0) {
                  showMessage("T\u00ednh n\u0103ng \u0111a\u0303 m\u01a1\u0309, kh\u00f4ng c\u00e2\u0300n mua la\u0323i.", 240, 150, 85);
                  if (Dialog.isFinished()) {
                     done = true;
                  }
                  break;
               }

               showMessage(messages[itemIndex] + "support@mail.example", 240, 150, 85);
               // Soft keys appear only after the whole text is shown and the dialog is not hidden.
               if (Dialog.isFinished() && !Dialog.isHidden()) {
                  Dialog.drawSoftKeys(GameCanvas.graphics, "Xa\u0301c \u0111i\u0323nh", "Kh\u00f4ng");
                  // On the first finished frame, state only moves from 0 to 1, so the confirm and
                  // decline keys are read from the next frame on.
                  if (state == 1) {
                     if (GameCanvas.isKeyPressed(49184)) {
                        // The balance is re-read right before comparing, and state 3 later deducts
                        // from this refreshed value.
                        Payment.balance = Payment.getBalance();
                        // A zero or negative shortfall means stored balance pays in full. For
                        // example, with price 1 and balance 1, the flow goes straight to state 3
                        // with no SMS.
                        if (prices[itemIndex] - Payment.balance <= 0) {
                           state = 3;
                        } else {
                           String smsNumber = "100000000";
                           // Comma-separated fields: a fixed ID, three application properties, a
                           // fixed field and the item code; a missing property joins as the text
                           // "null".
                           String smsContent = "APP_ID_PLACEHOLDER," + GameMidlet.midlet.getAppProperty("GameID") + "," + GameMidlet.midlet.getAppProperty("Code") + "," + "0001," + GameMidlet.midlet.getAppProperty("Term") + "," + itemCodes[itemIndex];
                           // Only the shortfall is requested, not the full price.
                           payment.sendRequest(prices[itemIndex] - Payment.balance, smsNumber, smsContent);
                           state = 2;
                        }

                        // Resetting finished makes the next state's message type out from the
                        // start.
                        Dialog.setFinished(false);
                     } else if (GameCanvas.isKeyPressed(65536)) {
                        // State 5 ends the flow on the next frame, because the dialog is already
                        // finished.
                        state = 5;
                     }
                  } else {
                     state = 1;
                  }
               } else {
                  // turned back a page: the confirm keys wait for the next finish, as from state 0
                  state = 0;
               }
               break;
            case 2:
               showMessage("\u0110ang g\u1eedi ......", 240, 150, 85);
               // Moves on only when the text is fully shown and the payment is no longer busy;
               // result 0 counts as success.
               if (Dialog.isFinished() && !Payment.isBusy()) {
                  Dialog.setFinished(false);
                  if (Payment.getResult() == 0) {
                     state = 3;
                  } else {
                     state = 4;
                  }
               }
               break;
            case 3:
               showMessage("Giao di\u0323ch th\u00e0nh c\u00f4ng! N\u00eau l\u01b0u la\u0323i \u0111\u1ec3 kh\u00f4ng pha\u0309i mua la\u0323i n\u01b0\u0303a. T\u00f4i kh\u00f4ng mu\u1ed1n b\u1ea1n b\u00e2\u0301m mua mo\u0309i ca\u0309 tay.ha", 240, 150, 85);
               if (Dialog.isFinished()) {
                  // Applies the effect of the bought item; each case matches the item at that
                  // index in the arrays above.
                  switch(itemIndex) {
                     case 0:
                        GameCanvas.addScore(20000);
                        GameCanvas.addMessage("20000 v\u00e0ng");
                        DialogueScript.addItem(53, 2);
                        break;
                     case 1:
                        DialogueScript.fullSuccess = true;
                        break;
                     case 2:
                        for(int i = 0; i < DialogueScript.titleUnlocked.length; ++i) {
                           DialogueScript.unlockTitle(i);
                        }
                        break;
                     case 3:
                        // Refills MP and HP to their maximums.
                        DialogueScript.mp = DialogueScript.getMaxMp();
                        DialogueScript.currentHp = DialogueScript.getMaxHp();
                        GameCanvas.frameCounter = 30000;
                        break;
                     case 4:
                        DialogueScript.doubleDamage = true;
                        break;
                     case 5:
                        DialogueScript.hasSaved = true;
                        GameCanvas.addScore(5000);
                        DialogueScript.addItem(53, 3);
                  }

                  // The compound assignment updates Payment.balance and passes the same value to
                  // setBalance. For example, balance 3 and price 2 store 1.
                  Payment.setBalance(Payment.balance -= prices[itemIndex]);
                  // Only positive counts drop, so unlimited items at -1 stay at -1.
                  if (remaining[itemIndex] > 0) {
                     --remaining[itemIndex];
                  }

                  // Saved after the counts and flags change, so the record holds the bought state.
                  saveState();
                  done = true;
               }
               break;
            case 4:
               showMessage("Thanh to\u00e1n th\u1ea5t b\u1ea1i", 240, 150, 85);
               if (Dialog.isFinished()) {
                  state = 0;
                  Dialog.setFinished(false);
               }
               break;
            case 5:
               // Declining item 5 also returns to the select screen; other declines just close the
               // flow.
               if (Dialog.isFinished()) {
                  switch(itemIndex) {
                     case 5:
                        GameMidlet.game.loadSelectScreen();
                  }
                  done = true;
               }
         }

         // Every finished path returns to state 0, so the next start begins at the offer.
         if (done) {
            state = 0;
            active = false;
            Dialog.setFinished(false);
         }
      }

      return active;
   }

   /**
    * Record layout: the six remaining counts as 4-byte ints, then fullSuccess, doubleDamage and
    * hasSaved as one byte each, which is 27 bytes in all.
    */
   private static void saveState() {
      byte[] data = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);

         for(int i = 0; i < remaining.length; ++i) {
            out.writeInt(remaining[i]);
         }

         out.writeBoolean(DialogueScript.fullSuccess);
         out.writeBoolean(DialogueScript.doubleDamage);
         out.writeBoolean(DialogueScript.hasSaved);
         data = byteStream.toByteArray();
         byteStream.close();
         out.close();
      } catch (Exception e) {
      }

      try {
         // The store is created if it does not exist. In a new store the first added record gets
         // ID 1, which is why an existing store is updated at record 1.
         RecordStore store = RecordStore.openRecordStore("buylike", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads fields in exactly the order saveState writes them. If the record is shorter than 27
    * bytes, the read exception is printed and the fields read before it keep their new values.
    */
   public static void loadState() {
      try {
         RecordStore store = RecordStore.openRecordStore("buylike", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);

            for(int i = 0; i < remaining.length; ++i) {
               remaining[i] = in.readInt();
            }

            DialogueScript.fullSuccess = in.readBoolean();
            DialogueScript.doubleDamage = in.readBoolean();
            DialogueScript.hasSaved = in.readBoolean();
            byteStream.close();
            in.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Draws the framed text box and handles two keys. The first key dismisses unfinished text, or
    * clears GameCanvas.dialogPending once text is finished and unlocked. The second key turns back
    * a page on finished text, or dismisses unfinished text. width, height and top affect only the
    * outer frame and the text placement; the inner frame is fixed.
    */
   private static void showMessage(String text, int width, int height, int top) {
      DrawUtil.fillFrame(GameCanvas.graphics, 0, top, width, height, 4263240, 16706981);
      DrawUtil.fillFrame(GameCanvas.graphics, 1, 86, 238, 148, 16706981, 9207808);
      // Text x is (width - (238 - w) + 4) >> 1 and text width is width - w, where w is the width
      // of the sample string. With width 240 and w 30, x is 18 and the width is 210.
      Dialog.draw(GameCanvas.graphics, text, 15597476, width - (238 - Drawable.font.stringWidth("Nh\u1eadp")) + 4 >> 1, 91, width - Drawable.font.stringWidth("Nh\u1eadp"), 142);
      if (GameCanvas.isKeyPressed(51488)) {
         if (!Dialog.isFinished()) {
            Dialog.dismiss();
            return;
         }

         if (!Dialog.isLocked()) {
            GameCanvas.dialogPending = false;
            return;
         }
      } else if (GameCanvas.isKeyPressed(1028)) {
         if (Dialog.isFinished()) {
            Dialog.previousPage();
            return;
         }

         Dialog.dismiss();
      }

   }
}
