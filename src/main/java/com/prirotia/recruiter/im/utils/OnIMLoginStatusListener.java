/*
 * Login outcome callbacks, run on the UI thread after a network login.
 */
package com.prirotia.recruiter.im.utils;

public interface OnIMLoginStatusListener {
	void onLoginSuccess();

	void onLoginFailed();
}
