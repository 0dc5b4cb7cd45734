/*
 * Stand-in for the phone's SMS service (JSR-120 is served by no registry). MicroEmulator's
 * Connector loads this class by name for "sms://" URLs. Sending a premium SMS is a purchase, so
 * this stand-in answers unpaid: send fails with an IOException unless a test's own call has set
 * paid to true. Nothing is really sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Only a test sets this; the game never does. */
    public static boolean paid = false;

    private String address;
    private boolean closed = false;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts)
            throws IOException {
        Connection connection = new Connection();
        connection.address = url.substring("sms://".length());
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!paid) {
            throw new IOException("SMS to " + address + " not paid");
        }
    }

    public void close() {
        closed = true;
    }

    private static final class Text implements TextMessage {
        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
