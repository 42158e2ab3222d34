/* Stand-in for the Wi-Fi Direct group library (Wroup, not served here): a message from a partner. */
package com.abemart.wroup.common.messages;

public class MessageWrapper {

    public enum MessageType { NORMAL }

    private final String message;
    private final MessageType messageType;

    public MessageWrapper(String message, MessageType messageType) {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
