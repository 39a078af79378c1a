package com.prirotia.recruiter.plugin;

/**
 * An interview invitation as the web app hands it over: its title, date, description and id, and
 * whether a progress dialog shows while it is sent.
 */
public class InterviewEntity {
	private String title;
	private String date;
	private String desc;
	private String interviewId;
	private boolean showProgress;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getInterviewId() {
		return interviewId;
	}

	public void setInterviewId(String interviewId) {
		this.interviewId = interviewId;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
}
