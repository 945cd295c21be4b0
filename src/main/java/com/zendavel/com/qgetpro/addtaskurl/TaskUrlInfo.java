package com.zendavel.com.qgetpro.addtaskurl;

/**
 * One URL of an add-task request. AddTaskUrlActivity sets status 0 when it builds the list.
 */
public class TaskUrlInfo {
	private String taskUrl = "";
	private int status = 0;

	public void setTaskUrl(String url) {
		taskUrl = url;
	}

	public String getTaskUrl() {
		return taskUrl;
	}

	public void setStatus(int m_status) {
		status = m_status;
	}
}
