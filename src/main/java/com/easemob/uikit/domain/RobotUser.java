/*
 * EaseUser subclass built only from a username.
 */
package com.easemob.uikit.domain;

import com.easemob.easeui.domain.EaseUser;

public class RobotUser extends EaseUser {

    public RobotUser(String username) {
        super(username);
    }
}
