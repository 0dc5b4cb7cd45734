/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves. Only the member the
 * game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
