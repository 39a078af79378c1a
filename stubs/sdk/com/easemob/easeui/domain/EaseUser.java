/*
 * Stand-in for the Easemob UI kit (not served by any registry): a chat user by name.
 */
package com.easemob.easeui.domain;

public class EaseUser {
    private final String username;

    public EaseUser(String username) {
        this.username = username;
    }
}
