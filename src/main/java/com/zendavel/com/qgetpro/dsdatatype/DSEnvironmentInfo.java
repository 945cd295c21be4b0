package com.zendavel.com.qgetpro.dsdatatype;

/**
 * The Download Station service states ("status" of bt, http and ftp; "0" means off). A state the
 * server did not report stays "", which the DB columns (NOT NULL) accept and which does not read
 * as off.
 */
public class DSEnvironmentInfo {
	private String btStatus = "";
	private String httpStatus = "";
	private String ftpStatus = "";

	public void setBtStatus(String status) {
		btStatus = status;
	}

	public String getBtStatus() {
		return btStatus;
	}

	public void setHttpStatus(String status) {
		httpStatus = status;
	}

	public String getHttpStatus() {
		return httpStatus;
	}

	public void setFtpStatus(String status) {
		ftpStatus = status;
	}

	public String getFtpStatus() {
		return ftpStatus;
	}
}
