/*
 * Process-wide static store shared by the app's classes: fixed constants for request keys, result
 * strings, URL prefixes and type codes, plus mutable session state such as authSid, cookies,
 * credentials and the NAS model and platform, which any class can read or overwrite at any time.
 * The two YouTube URL builders take their host from the qget.youtube.base system property whenever
 * it is set, and fall back to fixed hosts otherwise.
 */
package com.zendavel.com.qgetpro.utility;

public class Parameter
{
	public static String m_sProgressing;
	public static String m_sPleaseWait;
	
	/**
	 * Final and distinct (0 to 3), so they can serve as switch case labels, unlike the mutable
	 * codes further down.
	 */
	public static final int noDsTask = 0;
	public static final int hasDsTask = 1;
	public static final int noHgTask = 2;
	public static final int hasHgTask = 3;
	
	public static final int LOGIN_NAS_FAIL = 1;
	/**
	 * Null until something stores a sid; callers that build "" + authSid then send the text
	 * "null".
	 */
	public static String authSid = null;
    public static int LOGIN_PARM_SIZE = 3;
    public static String function = "function";
    public static String function_DownloadStation = "DownloadStation";
    public static String result_success = "success";
    public static String result = "result";
    public static String PWD_TAG = "pwd";
    public static String USR_TAG = "user";
    public static String PHPSESSIONID = "" ;
    public static String RESULT_OK = "ok";
    public static String RESULT_FAIL = "fail";
    /**
     * These start empty and, being plain static fields, last for the whole process and are shared
     * by every reader.
     */
    public static String allCookies = "";
    public static String pwdStr="";
    public static String usrStr="";

    public final static String FTP_URL_FEATURE = "ftp://";
    public final static String FTPS_URL_FEATURE = "ftps://";
    public final static String HTTP = "http://";
    public final static String HTTPS = "https://";
    public final static String MAGNET_URL_FEATURE = "magnet:";
	public final static String TORRENT_URL_FEATURE = ".torrent";
	public final static String YOUTUBE_WATCH_URL_FEATURE = "m.youtube.com/";
	public final static String YOUTUBE_WATCH_URL_WATCH = "watch?";
	public final static String YOUTUBE_VID_PARAM_FEATURE = "v=";
	public final static String YOUTUBE_AMPERSAND ="&";
	public final static String YOUTUBE_VIDEO_INFO_LINK = "www.youtube.com/get_video_info?video_id=";
	public final static String YOUTUBE_VIDEO_INFO_LINK_TAIL = "&el=vevo&ps=default&eurl=&gl=US&hl=en";
	public final static String YOUTUBE_SINGLEVIDEO_INFORMATION_PREFIX = "https://gdata.youtube.com/feeds/api/videos/";
    public final static String YOUTUBE_SINGLEVIDEO_INFORMATION_POSTFIX = "?v=2";
    public static int[] resolutionIdDefinition = {18, 22, 37, 38};
    public static String outerFileLink = null;
    public final static String DSHG_STATUS="status";
    public static String HG2="";

	public static String NAS_USER = "";
	public static String NAS_SID = "";
	public static int requestTimeOut = 5000;
	public static int responseTimeOut = 10000;
	public static int webServerPort = 80;
	public static String nasModelName = "";
	public static String nasPlatform = "";
	/**
	 * System property naming one base (e.g. "http://127.0.0.1:8080") that replaces both YouTube
	 * hosts below; unset, the fixed hosts are used.
	 */
	public final static String YOUTUBE_BASE_PROPERTY = "qget.youtube.base";
	/**
	 * With the property set to base B and id abc, the result is B + "/feeds/api/videos/abc?v=2";
	 * when it is unset, the fixed https prefix takes B's place with the same tail. The id is
	 * appended as given, without encoding.
	 */
	public static String getVideoInfoUrl(String videoId){
        if (System.getProperty(YOUTUBE_BASE_PROPERTY) != null)
            return System.getProperty(YOUTUBE_BASE_PROPERTY) + "/feeds/api/videos/" + videoId + YOUTUBE_SINGLEVIDEO_INFORMATION_POSTFIX;
        return YOUTUBE_SINGLEVIDEO_INFORMATION_PREFIX + videoId + YOUTUBE_SINGLEVIDEO_INFORMATION_POSTFIX;
    }

    /**
     * The override keeps the query and tail but drops the fixed host segment: with vid abc the
     * result is B + "/get_video_info?video_id=abc" followed by the tail; when unset, it is the
     * http scheme plus the fixed host path.
     */
    public static String getVideoResolutionLink(String vid){
        if (System.getProperty(YOUTUBE_BASE_PROPERTY) != null)
            return System.getProperty(YOUTUBE_BASE_PROPERTY) + "/get_video_info?video_id=" + vid + YOUTUBE_VIDEO_INFO_LINK_TAIL;
        return HTTP + YOUTUBE_VIDEO_INFO_LINK + vid + YOUTUBE_VIDEO_INFO_LINK_TAIL;
    }
	
	/**
	 * Not final, so any class can reassign these codes, and comparisons against them see the
	 * current value.
	 */
	public static int HAPPYGET2 = 1;
	public static int DOWNLOADSTATION = 2;
	public static int INNER_HAPPYGET2 = 3;
	public static int INNER_DOWNLOADSTATION = 4;
	public static int INNER_DOWNLOADSTATION_OTHER = 6;
	/**
	 * Bundle key that GetHgDsDataToDB's handler reads as a boolean to decide whether to show the
	 * logout dialog.
	 */
	public static String LOGOUT = "logout";
	public static final String LOGIN_STATUS = "LoginStatus";
}
