package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) MessageConnection: newMessage and send, which
 * SmsSender calls. MicroEmulator has no "sms:" protocol, so Connector.open never returns one and
 * the purchase answers unpaid.
 */
public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
