package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) Message type, which MicroEmulator does not
 * serve. Only what SmsSender uses.
 */
public interface Message {
}
