/*
 * Holds one download task's fields: sixteen strings that default to empty and an integer insertId
 * that defaults to zero. Each setter stores its argument unchanged and each getter returns it, so
 * nothing is validated or parsed here.
 */
package com.zendavel.com.qgetpro.dsdatatype;

public class TaskInfo {
	private String id = "";
	private String typeID = "";
	private String name = "";
	private String status = "";
	/**
	 * Rates, sizes and progress are stored as received strings, with no unit conversion.
	 */
	private String dlRate = "";
	private String ulRate = "";
	private String rating = "";
	private String size = "";
	private String downloadSize = "";
	private String progress = "";
	private String finishTime = "";
	/**
	 * Kept as text rather than a boolean, so its meaning depends on what the caller stores.
	 */
	private String isPaused = "";
	private String queuePosition = "";
	private String type = "";
	private String errCode = "";
	private String user = "";
	/**
	 * Unlike the string fields, this defaults to 0 and is set only through setInsertId.
	 */
	private int insertId = 0;
	
	/**
	 * setID and getID manage the string id, which is separate from insertId.
	 */
	public void setID(String m_id) {
		id = m_id;
	}

	public void settypeID(String m_typeID) {
		typeID = m_typeID;
	}

	public void setname(String m_name) {
		name = m_name;
	}

	public void setstatus(String m_status) {
		status = m_status;
	}

	public void setdlRate(String m_dlRate) {
		dlRate = m_dlRate;
	}

	public void setulRate(String m_ulRate) {
		ulRate = m_ulRate;
	}

	public void setrating(String m_rating) {
		rating = m_rating;
	}

	public void setsize(String m_size) {
		size = m_size;
	}

	public void setdownloadSize(String m_downloadSize) {
		downloadSize = m_downloadSize;
	}

	public void setprogress(String m_progress) {
		progress = m_progress;
	}

	public void setfinishTime(String m_finishTime) {
		finishTime = m_finishTime;
	}

	public void setisPaused(String m_isPaused) {
		isPaused = m_isPaused;
	}

	public void setqueuePosition(String m_queuePosition) {
		queuePosition = m_queuePosition;
	}

	public void settype(String m_type) {
		type = m_type;
	}

	public void seterrCode(String m_errCode) {
		errCode = m_errCode;
	}

	public void setuser(String m_user) {
		user = m_user;
	}
	
	/**
	 * The parameter named id shadows the id field. This assigns the int argument to insertId and
	 * leaves the string id untouched.
	 */
	public void setInsertId(int id){
		insertId = id;
	}
	
	public String getID() {
		return id;
	}

	public String gettypeID() {
		return typeID;
	}

	public String getname() {
		return name;
	}

	public String getstatus() {
		return status;
	}

	public String getdlRate()  {
		return dlRate;
	}

	public String getulRate() {
		return ulRate;
	}

	public String getrating()  {
		return rating;
	}

	public String getsize()  {
		return size;
	}

	public String getdownloadSize()  {
		return downloadSize;
	}
	
	public String getprogress()  {
		return progress;
	}

	public String getfinishTime()  {
		return finishTime;
	}
	
	public String getisPaused()  {
		return isPaused;
	}

	public String getqueuePosition() {
		return queuePosition;
	}

	public String gettype()  {
		return type;
	}

	public String geterrCode()  {
		return errCode;
	}
	
	public String getuser() {
		return user;
	}
	
	public int getInsertId(){
		return insertId;
	}
}
