package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The tests' own sms connection, which MicroEmulator's Connector finds by its name. It sends as many
 * messages as credit allows, records them and fails after; with no credit it refuses to open, as
 * MicroEmulator does without it.
 */
public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {
   public static int credit = 0;
   public static Vector sent = new Vector();
   private String address;
   private String text;

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
      if (credit == 0) {
         throw new IOException("no sms connection");
      }

      address = name;
      return this;
   }

   public Message newMessage(String type) {
      return this;
   }

   public void setPayloadText(String data) {
      text = data;
   }

   public void send(Message message) throws IOException {
      if (credit == 0) {
         throw new IOException("not sent");
      }

      --credit;
      sent.addElement(address + " " + text);
   }

   public void close() {
   }
}
