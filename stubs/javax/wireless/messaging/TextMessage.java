package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) TextMessage: only setPayloadText, which
 * SmsSender calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
