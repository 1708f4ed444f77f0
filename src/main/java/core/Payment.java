/*
 * Counts paid text messages and sends them on a background thread. The count is kept as one int in
 * record 1 of the "balance" record store. sendRequest sets busy before starting the thread, so
 * callers can poll isBusy and then read getResult: 0 means every message went out, and 1 means
 * opening or sending failed. run counts up from the current value of the static balance field and
 * saves after each send.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Payment implements Runnable {
   public static int balance = 0;
   private static volatile boolean busy = false;
   private static int result = 0;
   private int count;
   private String number;
   private String content;

   /**
    * Returns 0 when the store has no record or any step throws.
    */
   public static int getBalance() {
      int value = 0;
      try {
         RecordStore store = RecordStore.openRecordStore("balance", true);
         if (store.getNumRecords() > 0) {
            value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Overwrites record 1 or adds it when the store is empty, so the store keeps one record. Errors
    * are swallowed and the value is then not saved.
    */
   public static void setBalance(int value) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         new DataOutputStream(byteStream).writeInt(value);
         byte[] data = byteStream.toByteArray();
         RecordStore store = RecordStore.openRecordStore("balance", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public void sendRequest(int count, String number, String content) {
      this.count = count;
      this.number = number;
      this.content = content;
      // Set before the thread starts, so a poll right after this call already sees the send in
      // progress.
      busy = true;
      new Thread(this).start();
   }

   // Each message sent is stored at once, so a payment cut short keeps what was paid.
   public void run() {
      // Starts as failure, so any exception leaves 1. Only a loop that completes sets 0, and with
      // count 0 that happens as soon as the connection opens.
      result = 1;
      try {
         MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);
         try {
            for(int i = 0; i < count; ++i) {
               TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
               message.setPayloadText(content);
               connection.send(message);
               setBalance(++balance);
            }

            result = 0;
         } finally {
            connection.close();
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      } finally {
         // Cleared last, after result is final, so a caller that waits for not busy reads the
         // outcome of this run.
         busy = false;
      }
   }

   public static boolean isBusy() {
      return busy;
   }

   public static int getResult() {
      return result;
   }
}
