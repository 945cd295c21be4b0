/*
 * Holds one task's fields as strings plus an optional list of quality strings, with a setter and a
 * getter for each field. Strings default to empty, and the list stays null until setQualityAryList
 * is called. Nothing is parsed or checked, so values such as subTaskOk and percent come back
 * exactly as stored.
 */
package com.zendavel.com.qgetpro.hgdatatype;

import java.util.ArrayList;

public class HGTaskInfo {
    private String  tid             = "";
    private String  srcType         = "";
    private String  owner           = "";
    private String  playlist        = "";
    private String  name            = "";
    /**
     * Null by default, unlike the string fields, so getQualityAryList may return null. The setter
     * stores the caller's list reference rather than a copy.
     */
    private ArrayList<String> qualityAryList =null;
    private String  srcUrl          = "";
    private String  cover           = "";
    private String  added_time      = "";
    private String	status			= "";
    private String	size			= "";
    private String	dlSize			= "";
    private String	time			= "";
    /**
     * The subtask counts are strings, so totals or ratios must be computed by the caller after
     * parsing.
     */
    private String  subTaskOk       = "";
    private String  subTaskFail     = "";
    private String  subTaskTotal    = "";
    /**
     * Stored independently of size and dlSize, and nothing here derives it from them.
     */
    private String  percent         = "";
    private String  err_msg         = "";
    /**
     * Holds a single quality string kept apart from qualityAryList, and no code here ties this
     * value to the list.
     */
    private String  quality         = "";
    
    public void setQualityAryList(ArrayList<String> m_qualityLst) {
        qualityAryList = m_qualityLst;
    }
    
	public void setTid(String m_tid) {
            tid = m_tid;
	}

	public void setsrcType(String m_srcType) {
            srcType = m_srcType;
	}

	public void setowner(String m_owner) {
            owner = m_owner;
	}

	public void setplaylist(String m_playlist) {
		playlist = m_playlist;
	}

        public void setname(String m_name) {
		name = m_name;
	}

	public void setsrcUrl(String m_srcUrl) {
            srcUrl = m_srcUrl;
	}

	public void setcover(String m_cover) {
            cover = m_cover;
	}

	public void setadded_time(String m_added_time) {
		added_time = m_added_time;
	}

	public void setstatus(String m_status) {
            status = m_status;
	}

	public void setsize(String m_size) {
		size = m_size;
	}

	public void setdlSize(String m_dlSize) {
            dlSize = m_dlSize;
	}

	public void settime(String m_time) {
		time = m_time;
	}

	public void setsubTaskOk(String m_subTaskOk) {
		subTaskOk = m_subTaskOk;
	}

	public void setsubTaskFail(String m_subTaskFail) {
		subTaskFail = m_subTaskFail;
	}

	public void setsubTaskTotal(String m_subTaskTotal) {
		subTaskTotal = m_subTaskTotal;
	}

	public void setpercent(String m_percent) {
		percent = m_percent;
	}

	public void seterr_msg(String m_err_msg) {
            err_msg = m_err_msg;
	}

	public void setQuality(String m_quality) {
		quality = m_quality;
	}
	
	/**
	 * Getters return fields as stored. An unset string field reads as empty, never null, unless
	 * its setter was passed null.
	 */
	public String getTid()       {return tid;}
	public String getsrcType()   {return srcType;}
	public String getowner()     {return owner;}
	public String getplaylist()  {return playlist;}
        public String getname()      {return name;}
	public String getsrcUrl()    {return srcUrl;}
	public String getcover()     {return cover;}
	public String getadded_time(){return added_time;}
	public String getstatus()    {return status;}
	public String getsize()      {return size;}
	public String getdlSize()    {return dlSize;}
	public String gettime()      {return time;}
	public String getsubTaskOk() {return subTaskOk;}
	public String getsubTaskFail()  {return subTaskFail;}
	public String getsubTaskTotal() {return subTaskTotal;}
	public String getpercent()   {return percent;}
	public String geterr_msg()   {return err_msg;}
	public ArrayList<String>  getQualityAryList () {return qualityAryList;}
	public String getQuality()   {return quality;}
}
