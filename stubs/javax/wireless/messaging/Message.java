// Stands in for the phone's Wireless Messaging API (JSR 120), which no registry serves: a message.
package javax.wireless.messaging;

public interface Message {
}
