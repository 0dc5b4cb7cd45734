/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves. Only what the game
 * calls is here: a message is handed from newMessage to send.
 */
package javax.wireless.messaging;

public interface Message {
}
