/*
 * Mutable bundle of values that IMHelper reads to log in, address a message and open the chat
 * screen. username and password are the login credentials and are compared with the stored
 * logged-in name. The avatar and display-name pairs go into message attributes and Intent extras
 * for both sides. messageTagId becomes application_id in the robot URL, and isFromIMListPage
 * decides whether the chat starts for a result.
 */
package com.prirotia.recruiter.im.utils;

public class IMParams {
	private String username;
	private String password;
	private String userAvatar;
	private String displayname;
	/**
	 * Recipient id; every IMHelper entry point stops when it is empty.
	 */
	private String touser;
	private String touserAvatar;
	private String touserDisplayname;
	private String messageTagId;
	private boolean showLoginProgress;
	private boolean isFromIMListPage;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getTouserAvatar() {
		return touserAvatar;
	}

	public void setTouserAvatar(String touserAvatar) {
		this.touserAvatar = touserAvatar;
	}

	public String getTouserDisplayname() {
		return touserDisplayname;
	}

	public void setTouserDisplayname(String touserDisplayname) {
		this.touserDisplayname = touserDisplayname;
	}

	public String getMessageTagId() {
		return messageTagId;
	}

	public void setMessageTagId(String messageTagId) {
		this.messageTagId = messageTagId;
	}

	public boolean isShowLoginProgress() {
		return showLoginProgress;
	}

	public void setShowLoginProgress(boolean showLoginProgress) {
		this.showLoginProgress = showLoginProgress;
	}

	public boolean getIsFromIMListPage() {
		return isFromIMListPage;
	}

	public void setIsFromIMListPage(boolean isFromIMListPage) {
		this.isFromIMListPage = isFromIMListPage;
	}
}
