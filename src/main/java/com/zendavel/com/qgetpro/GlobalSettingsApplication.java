/*
 * Holds the current NAS login state for the whole app process (host, ports, credentials, session
 * ids, SSL flag, service versions) and builds each request URL from it. Each URL getter first
 * calls setHttpStr, which reloads every field from the stored login record while the SSL flag is
 * still null, then picks the scheme. Download Station and NAS admin URLs use portNum, and
 * HappyGet2 URLs use webServerPort. Session ids come from auth and nasSid, except the status
 * check, which reads the static Parameter.authSid; setVideoApplicationFromDB keeps that static
 * equal to auth. The stored HappyGet2 version decides which login endpoint is used.
 */
package com.zendavel.com.qgetpro;

import android.app.Application;
import android.util.Base64;

import com.zendavel.com.qgetpro.utility.Parameter;

import java.net.URLEncoder;
import java.util.HashMap;

public class GlobalSettingsApplication extends Application {

	
	/**
	 * Folder-list request prefix; getDSDownloadFolderLink puts the Download Station session id
	 * (auth) between this and the tail.
	 */
	private static final String GETTING_DSDOWNLOAD_FOLDER ="/cgi-bin/Qdownload/dsReq.cgi?operation=getFolderList&sid=";
	private static final String GETTING_DSDOWNLOAD_FOLDER_TAIL ="&ver=3.0&type=all";
	
	private static final String requestOFF="0";
	/**
	 * setHttpStr compares useSSL with this value: "1" selects https, and any other non-null value
	 * selects http.
	 */
	private static final String requestON="1";
	
	
	
	private String VId = null;
	private String userName = null;
	private String passwd = null;
	private String nasUrl = null;
	private String auth = null;
	private String NasName = null;
	private String portNum = null;
	private String hgPlayList = null;
	/**
	 * A null value means the login record has not been loaded yet; setHttpStr treats null as the
	 * signal to reload all fields from the database.
	 */
	private String useSSL=null;
	private String webServerPort = null;
	private String rememberPwd = null;
	private String nasIP = null;
	private String serverId = null;
	private String nasSid = null;
	
	private boolean happyGetServerIsReady = false;
	private boolean happyGetLoginSuccess = false;
	
	/**
	 * Scheme prefix used by every URL builder; setHttpStr rewrites it before each URL is
	 * assembled.
	 */
	private String http="http://";
	private String httpsStr="https://";
	private String httpStr="http://";
	
	/**
	 * Ends with "user=" so the encoded user name can follow directly; the builder then adds
	 * "&pwd=" and the encoded Base64 password.
	 */
	private String loginRequestURL = "/cgi-bin/Qdownload/dsReq.cgi?operation=login&ver=3.0&user=";
	private String logoutRequestURL = "/cgi-bin/Qdownload/dsReq.cgi?operation=logout&ver=3.0&sid=";
	
									  
	
	
	private String requestUrl = "/cgi-bin/Qdownload/dsReq.cgi";
	private String happyGetLoginUrl = "/hg2/api2/login2.php";
	private String happyGetLogin4Url = "/hg2/api2/login4.php";
	private String happyGetServer = "/hg2/api2/info.php?it=server";
	private String happyGetGettaskUrl = "/hg2/api/dls5.php?v=get_tasks";
	private String happyGetAddTaskUrl = "/hg2/api2/add_task.php";
	private String happyGetDeleteTaskUrl = "/hg2/api/dls5.php?v=delete_tasks&tid=";
	private String happyGetGetPathUrl = "/hg2/api2/info.php?it=system";
	private String happyGetReadDownloadFolder = "/hg2/api2/setting.php?act=read";
	private String happyGetWriteDownloadFolder = "/hg2/api2/setting.php?act=write";
	private String happyGetRequestUrl = "/hg2/api/dls5.php"; 
	private String searchCGI = "/cgi-bin/Qdownload/dsSearch.cgi";

	
	//NAS 
	public final String nasAuthLoginUrl = "/cgi-bin/authLogin.cgi?";
	/**
	 * Same prefix as nasEnableWebServerUrl; getWebServerUrl adds only the sid and subfunc, while
	 * getEnableWebServerURl also adds the apply flags and both ports.
	 */
	public final String nasWebServerUrl = "/cgi-bin/net/networkRequest.cgi?sid=";
	public final String nasEnableWebServerUrl = "/cgi-bin/net/networkRequest.cgi?sid=";
	public final String userString="user=";
	public final String pwdString="&pwd=";
	public final String subfuncString="&subfunc=web_srv";
	public final String applyString ="&apply=1&chk_webserver=1&reg_globals=0&chk_webserver_ssl=1&chk_QWebLogo=1";
	public final String webServer="&txt_webserver=";
	public final String webServerSSL="&txt_sslport=";
	public final String nasHappyGetQpkgInfoUrl="/cgi-bin/application/appRequest.cgi?subfunc=qpkg&item_name=HappyGet2&sid=";
	public final String nasDownloadStationQpkgInfoUrl="/cgi-bin/application/appRequest.cgi?subfunc=qpkg&item_name=DownloadStation&sid=";
	public final String nasQpkgLocationUrl="/RSS/rssdoc/qpkgcenter_cht.xml?&sid=";
	
	public final String nasHappyGetEnableUrl="/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=3&qname=HappyGet2&sid=";
	public final String nasDownloadStationEnableUrl="/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=3&qname=DownloadStation&sid=";
	
	//For Bt Download
	public final String enableBtSearchUrl="/cgi-bin/Qdownload/dsReq.cgi?subfun=conf&operation=setConf&type=all&ver=3.0&btSearchEnable=1&sid=";
	public final String uploadBtFileUrl="/cgi-bin/Qdownload/dsReq.cgi?subfun=task&operation=addTaskFile&type=bt&ver=3.0&showTorrent=0&sid=";
	public final String addTaskUrl = "/cgi-bin/Qdownload/dsReq.cgi?subfun=task&operation=addTaskUrl&ver=3.0&sid=";
	
	
	//Name
	public final String dsName="DownloadStation";
	public final String hgName="HappyGet2";
	
	private String happyGet2Version="";
	private String downloadStationVersion="";
	
	/**
	 * Count of Download Station login attempts; only addServiceTryLoginDsTimes and
	 * clearServiceTryLoginDsTimes change it, and nothing here caps it.
	 */
	private int serviceTryLoginDS = 0;
	
	

	
	public void setHappyGetServerIsready(boolean HGReady)
	{
		this.happyGetServerIsReady = HGReady;
	}
	public void setHappyGetLoginSuccess(boolean HGLogin)
	{
		this.happyGetLoginSuccess = HGLogin;
	}
	public void sethgplayList(String playlist)
	{
		this.hgPlayList=playlist;
	}
	public void setportNum(String port)
	{
		this.portNum=port;
	}
	
	public void setNasName(String NasNameStr)
	{
		this.NasName=NasNameStr;
	}
	
	public void setAuthId(String authStr)
	{
		this.auth = authStr;
	}
	public String getAuthId()
	{
		return auth;
	}
	public void setVid(String videoId)
	{
		this.VId = videoId;		
	}
	
	public String getVid()
	{
		return VId;
	}
	
	public void setUserName(String userNameStr)
	{
		this.userName=userNameStr;
	}
	public void setPasswd(String password)
	{
		this.passwd = password;
	}
	
	public void setWebServerPort(String port)
	{
		this.webServerPort = port;
	}
	public String getUserName()
	{
		return this.userName;
	}
	public void setRememberPwd(String remember)
	{
		this.rememberPwd =remember;	
	}
	
	/**
	 * Encodes the password bytes in the platform default charset. Base64.DEFAULT wraps output with
	 * newlines, so they are stripped to keep the value on one line inside a query string. A null
	 * password returns null, which the URL builders turn into the text "null" through
	 * String.valueOf.
	 */
	public String getBase64Pswd()
	{
		if(passwd == null)
			return null;
		String base64Str = Base64.encodeToString(passwd.getBytes(), Base64.DEFAULT);
		return base64Str.replace("\n", "");
	}
	public String getPasswd()
	{
		return passwd;
	}
	
	public void setNasUrl(String url)
	{
		this.nasUrl = url;
	}
	
	public void setUseSSL(String usessl)
	{
		this.useSSL = usessl;
	}
	
	public void setNasSid(String sid)
	{
		this.nasSid = sid;
	}
	
	/**
	 * When useSSL is null, this reloads every field from the login record, which overwrites values
	 * set earlier through the setters. The stored record must hold the SSL field, or the equals
	 * call below has a null receiver.
	 */
	public void setHttpStr()
	{
		if(this.useSSL == null) {
			setVideoApplicationFromDB();
		}
		if(this.useSSL.equals(requestON))
			 this.http = this.httpsStr;
		else this.http = this.httpStr;
	}
	

	public void setHappyGet2Version(String v)
	{
		this.happyGet2Version =v;
	}
	
	public void setDownloadStationVersion(String v)
	{
		this.downloadStationVersion=v;
	}
	
	public String getNasUrl()
	{
		return nasUrl;
	}
	
	public String getQdownloadLoginURl()
	{
		setHttpStr();
		// String.valueOf turns a null name or password into "null" instead of throwing. The
		// one-argument URLEncoder.encode uses the platform default encoding.
		return http+nasUrl+":"+portNum+loginRequestURL +URLEncoder.encode(String.valueOf(getUserName()))+"&pwd="+URLEncoder.encode(String.valueOf(getBase64Pswd()));
	}
	
	public String getQdownloadLogOutURl()
	{
		setHttpStr();
		// The session id is appended as stored, without URL encoding.
		return http+nasUrl+":"+portNum+logoutRequestURL +getAuthId();
	}
	
	public String getDSRequestUrl()
	{		
		setHttpStr();
		return http+nasUrl+":"+portNum+requestUrl; //http://.../cgi-bin/Qdownload/dsReq.cgi
	}	
 	
	public String getCheckDSAuthIdUrl()
	{
		setHttpStr();
		// Reads the static Parameter.authSid, not the auth field. Calling setAuthId alone does not
		// update the static; only setVideoApplicationFromDB copies it across.
		return http+nasUrl+":"+portNum+requestUrl +"?subfun=task&operation=getDSStatus&type=all&ver=3.0&sid="+Parameter.authSid;
	}
		
	
	
	public String gethappyGetLoginUrl()
	{	
		String Url = null;	
		setHttpStr();
		// A known version older than 2.2.99c uses login2.php, and every other case uses
		// login4.php, including a null or empty version. For example, "2.2.50c" compares as -1 and
		// goes to login2, while "2.3.0a" compares as 1 and goes to login4.
		if(happyGet2Version!= null && !happyGet2Version.equals("")&& compareHGVersion("2.2.99c", happyGet2Version) == -1) {
			Url = http+nasUrl+":"+webServerPort+happyGetLoginUrl;
		} else {
			Url = http+nasUrl+":"+webServerPort+happyGetLogin4Url;
		}				
		return Url;
	}
	
	/**
	 * Returns 1 when nowVersion is newer than targetVersion, 0 when equal, and -1 when older.
	 * Major and minor parts are compared as integers, then the third part with its last character
	 * dropped. Both strings need at least three dot-separated parts, and each third part must be
	 * digits plus one trailing character, or parsing throws.
	 */
	public int compareHGVersion(String targetVersion, String nowVersion) {
		int result = -1;
		String[] nowList = nowVersion.split("\\.");
		String[] targetList =  targetVersion.split("\\.");		
				
		if(Integer.valueOf(nowList[0]) >= Integer.valueOf(targetList[0])) {
			if(Integer.valueOf(nowList[0]) > Integer.valueOf(targetList[0])) {
				result = 1; 
			} else {
				if(Integer.valueOf(nowList[1]) >= Integer.valueOf(targetList[1])) {
					if(Integer.valueOf(nowList[1]) > Integer.valueOf(targetList[1])) {
						result = 1;
					}else {
						// The trailing letter is cut off before parsing, so "2.2.99c" against
						// "2.2.99a" gives 0, and "2.2.100c" against "2.2.99c" gives 100 > 99,
						// which is 1.
						int nowLastV = Integer.parseInt(String.copyValueOf(nowList[2].toCharArray(), 0, nowList[2].length() - 1));
						int targetLastV = Integer.parseInt(String.copyValueOf(targetList[2].toCharArray(), 0, targetList[2].length() - 1));
						if(nowLastV >= targetLastV) {
							if(nowLastV > targetLastV) 
								result = 1; 
							else 
								result = 0;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	
	//Happy Get
	public String gethappyGetGettaskUrl()
	{
		// HappyGet2 endpoints use the web server port, not the Download Station port.
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetGettaskUrl;
	}
	
	public String getHappygetAddTaskUrl()
	{
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetAddTaskUrl;
	}
	
	/**
	 * The task id is appended unencoded, so the caller must pass a value that is already safe for
	 * a URL.
	 */
	public String getHappygetDeleteTaskUrl(String taskId)
	{
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetDeleteTaskUrl+taskId;
	}
	
	public String getSearchUrl(){
		setHttpStr();
		return http+nasUrl+":"+portNum+searchCGI;
	}
	
	public String getNasName()
	{
		return this.NasName;
	}
	
	public String getPortNum()
	{
		 return this.portNum;			
	}
	
	public String getUseSSL()
	{
		return this.useSSL;
	}
	public String getHgPlayList()
	{
		return this.hgPlayList;
	}
	public String getWebServerPort()
	{
		return this.webServerPort;
	}
	
	
	public String getRememberPwd()
	{
		return this.rememberPwd;
	}
	
	

	
	public String getDSDownloadFolderLink(){
		setHttpStr();
		// Uses the Download Station session id in auth, not the NAS admin sid.
		return http+nasUrl+":"+portNum+GETTING_DSDOWNLOAD_FOLDER + auth + GETTING_DSDOWNLOAD_FOLDER_TAIL;
	}
	
	public String getHappyGetServerStatusUrl(){
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetServer;
	}
	
	public boolean getHappyGetStatusBoolean()
	{
		return happyGetServerIsReady;
	}
	
	public boolean getHappyGetLoginSuccess()
	{
		return happyGetLoginSuccess;
	}
	
	public String getNasAuthLoginUrl(){
		setHttpStr();
		// Builds the NAS admin login with the same encoding as the Download Station login: the
		// name URL-encoded, the password Base64-encoded and then URL-encoded.
		return http+nasUrl+":"+portNum+nasAuthLoginUrl + userString + URLEncoder.encode(String.valueOf(getUserName())) + pwdString + URLEncoder.encode(String.valueOf(getBase64Pswd()));
	}
	
	public String getHappyGetQpkgInfo(){
		setHttpStr();
		// NAS admin queries like this one carry nasSid, which is separate from the Download
		// Station session id in auth.
		return http+nasUrl+":"+portNum+nasHappyGetQpkgInfoUrl + nasSid;
	}
	
	public String getDownloadStationQpkgInfo(){
		setHttpStr();
		return http+nasUrl+":"+portNum+nasDownloadStationQpkgInfoUrl + nasSid;
	}
	
	public String getHappyGetPathUrl() {
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetGetPathUrl;
	}
	
	public String getWebServerUrl() {
		setHttpStr();
		return http+nasUrl+":"+portNum+nasWebServerUrl+nasSid+subfuncString;
	}
	
	/**
	 * These parameters shadow the field of the same name, so the ports passed in are used, not the
	 * stored webServerPort.
	 */
	public String getEnableWebServerURl(String webServerPort, String webServerSSLPort) {
		setHttpStr();
		return http+nasUrl+":"+portNum+nasEnableWebServerUrl+nasSid+subfuncString+applyString+webServer+webServerPort+webServerSSL+webServerSSLPort;
	}
	
	public String getHappyGetReadDownloadFolder() {
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetReadDownloadFolder;
	}

	public String getHappyGetWriteDownloadFolder() {
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetWriteDownloadFolder;
	}
	public String getHappyGetRequestUrl()
	{
		setHttpStr();
		return http+nasUrl+":"+webServerPort+happyGetRequestUrl;
	}
	public String getNasSid()
	{
		return this.nasSid;
	}
	public String getHappyGet2Version()
	{
		return this.happyGet2Version;
	}
	public String getDownloadStationVersion()
	{
		return this.downloadStationVersion;
	}
	public void setNasIP(String ip) {
		nasIP = ip;
	}
	public String getNasIP() {
		return nasIP;
	}
	public void setServerId(String id) {
		serverId = id;
	}
	public String getServerId() {
		return serverId;
	}
	public String getQpkgLocationUrl() {
		setHttpStr();
		return http+nasUrl+":"+portNum+nasQpkgLocationUrl+nasSid;
	}
	public String getEnableDownloadStationUrl() {
		setHttpStr();
		return http+nasUrl+":"+portNum+nasDownloadStationEnableUrl+nasSid;
	}
	
	public String getEnableHappyGetUrl(){
		setHttpStr();
		return http+nasUrl+":"+portNum+nasHappyGetEnableUrl+nasSid;
	}
	
	public String getEnableBtSearchUrl(){
		setHttpStr();
		// The BT search, BT upload and add-task URLs each end with the Download Station session id
		// from auth.
		return http+nasUrl+":"+portNum+this.enableBtSearchUrl+auth;
	}
	
	public String getUploadBtFileUrl(){
		setHttpStr();
		return http+nasUrl+":"+portNum+uploadBtFileUrl+auth;
	}
	
	public String getAddTaskUrl() {
		setHttpStr();
		return http+nasUrl+":"+portNum+this.addTaskUrl+auth;
	}
	
	
	public void addServiceTryLoginDsTimes()
	{
		// No overflow check; the caller is expected to reset the counter with
		// clearServiceTryLoginDsTimes.
		serviceTryLoginDS = serviceTryLoginDS+1;
	}
	
	public void clearServiceTryLoginDsTimes()
	{
		serviceTryLoginDS =0;
	}
	
	public int getServiceTryLoginDsTimes()
	{
		return serviceTryLoginDS;
	}
	
	
	/**
	 * Copies the current login record into the fields, one map key per setter; a key missing from
	 * the map leaves that field null. rememberPwd and happyGetLoginSuccess are not loaded here and
	 * keep their earlier values.
	 */
	public void setVideoApplicationFromDB()
	{
		HashMap<String,String> nowUserMap = DBUtilityAP.getNowLoginUser(this); // get nowlogin DB 
		setNasName(nowUserMap.get("FIELD_SETTINGS_NAS_Name"));
		setNasIP(nowUserMap.get("FIELD_SETTINGS_IP"));
		setNasUrl(nowUserMap.get("FIELD_SETTINGS_LoginUseHost"));
		setUserName(nowUserMap.get("FIELD_SETTINGS_UserID"));
		setPasswd(nowUserMap.get("FIELD_SETTINGS_PWD"));
		setportNum(nowUserMap.get("FIELD_SETTINGS_PORT"));
		sethgplayList(nowUserMap.get("FIELD_SETTINGS_HG_PLAYLIST"));
		setUseSSL(nowUserMap.get("FIELD_SETTINGS_SSL"));
		setWebServerPort(nowUserMap.get("FIELD_SETTINGS_WebDavPort"));
		setAuthId(nowUserMap.get("FIELD_SETTINGS_AuthSid"));
		// Keeps the static session id equal to auth so getCheckDSAuthIdUrl sends the same sid as
		// the other Download Station URLs.
		Parameter.authSid = getAuthId();
		setNasSid(nowUserMap.get("FIELD_SETTINGS_NasAuthSid"));
		// Boolean.parseBoolean returns true only for "true", ignoring case; a missing or other
		// value marks the server as not ready.
		setHappyGetServerIsready(Boolean.parseBoolean(nowUserMap.get("FIELD_NowLogin_HGisReady")));
		setHappyGet2Version(nowUserMap.get("FIELD_SETTINGS_HGVersion"));
		setDownloadStationVersion(nowUserMap.get("FIELD_SETTINGS_DSVersion"));
		setServerId(nowUserMap.get("FIELD_SETTINGS_ServerID"));
	}
	
	
	
}
