/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves. Only the members the
 * game calls; close() comes from javax.microedition.io.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
