/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry): the text of a text message.
 */
package com.easemob.chat;

public class TextMessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
