/*
 * Stand-in for the Easemob chat SDK 2.x (not served by any registry): told of each message that
 * arrives for the logged-in user, on the SDK's own thread.
 */
package com.easemob.chat;

public interface EMEventListener {
    void onNewMessage(EMMessage message);
}
