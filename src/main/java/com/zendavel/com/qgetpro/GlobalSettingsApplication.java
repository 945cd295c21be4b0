package com.zendavel.com.qgetpro;

import android.app.Application;
import android.util.Base64;

import com.zendavel.com.qgetpro.utility.Parameter;

import java.net.URLEncoder;
import java.util.HashMap;

public class GlobalSettingsApplication extends Application {

	
	private static final String GETTING_DSDOWNLOAD_FOLDER ="/cgi-bin/Qdownload/dsReq.cgi?operation=getFolderList&sid=";
	private static final String GETTING_DSDOWNLOAD_FOLDER_TAIL ="&ver=3.0&type=all";
	
	private static final String requestOFF="0";
	private static final String requestON="1";
	
	
	
	private String VId = null;
	private String userName = null;
	private String passwd = null;
	private String nasUrl = null;
	private String auth = null;
	private String NasName = null;
	private String portNum = null;
	private String hgPlayList = null;
	private String useSSL=null;
	private String webServerPort = null;
	private String rememberPwd = null;
	private String nasIP = null;
	private String serverId = null;
	private String nasSid = null;
	
	private boolean happyGetServerIsReady = false;
	private boolean happyGetLoginSuccess = false;
	
	private String http="http://";
	private String httpsStr="https://";
	private String httpStr="http://";
	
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
	
	public String getBase64Pswd()
	{
		if(passwd == null)
			return null;
		String base64Str = new String(Base64.encodeToString(passwd.getBytes(), Base64.DEFAULT));
		return base64Str.replace("\n", "");
	}
	public String getPasswd()
	{
		return passwd;
	}
	
	public void setNasUrl(String videoId)
	{
		this.nasUrl = videoId;
	}
	
	public void setUseSSL(String usessl)
	{
		this.useSSL = usessl;
	}
	
	public void setNasSid(String sid)
	{
		this.nasSid = sid;
	}
	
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
		String LoginUrl = http+nasUrl+":"+portNum+loginRequestURL +URLEncoder.encode(String.valueOf(getUserName()))+"&pwd="+URLEncoder.encode(String.valueOf(getBase64Pswd()));
		return LoginUrl;
	}
	
	public String getQdownloadLogOutURl()
	{
		setHttpStr();
		String Url = http+nasUrl+":"+portNum+logoutRequestURL +getAuthId();
		return Url;
	}
	
	public String getDSRequestUrl()
	{		
		setHttpStr();
		String Url = http+nasUrl+":"+portNum+requestUrl; //http://.../cgi-bin/Qdownload/dsReq.cgi
		return Url;
	}	
 	
	public String getCheckDSAuthIdUrl()
	{
		setHttpStr();
		String Url = http+nasUrl+":"+portNum+requestUrl +"?subfun=task&operation=getDSStatus&type=all&ver=3.0&sid="+Parameter.authSid;
		return Url;
	}
		
	
	
	public String gethappyGetLoginUrl()
	{	
		String Url = null;	
		setHttpStr();
		if(happyGet2Version!= null && !happyGet2Version.equals("")&& compareHGVersion("2.2.99c", happyGet2Version) == -1) {
			Url = http+nasUrl+":"+webServerPort+happyGetLoginUrl;
		} else {
			Url = http+nasUrl+":"+webServerPort+happyGetLogin4Url;
		}				
		return Url;
	}
	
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
		setHttpStr();
		String getUrl = http+nasUrl+":"+webServerPort+happyGetGettaskUrl;
		return getUrl;
	}
	
	public String getHappygetAddTaskUrl()
	{
		setHttpStr();
		String Url = (http+nasUrl+":"+webServerPort+happyGetAddTaskUrl);
		return Url;
	}
	
	public String getHappygetDeleteTaskUrl(String taskId)
	{
		setHttpStr();
		String Url=http+nasUrl+":"+webServerPort+happyGetDeleteTaskUrl+taskId;
		return Url;
	}
	
	public String getSearchUrl(){
		setHttpStr();
		String searchUrl=http+nasUrl+":"+portNum+searchCGI;
		return searchUrl;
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
		String url=http+nasUrl+":"+portNum+GETTING_DSDOWNLOAD_FOLDER + auth + GETTING_DSDOWNLOAD_FOLDER_TAIL;
		return url;
	}
	
	public String getHappyGetServerStatusUrl(){
		setHttpStr();
		String serverStatusUrl=http+nasUrl+":"+webServerPort+happyGetServer;
		return serverStatusUrl;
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
		String authLoginUrl=http+nasUrl+":"+portNum+nasAuthLoginUrl + userString + URLEncoder.encode(String.valueOf(getUserName())) + pwdString + URLEncoder.encode(String.valueOf(getBase64Pswd()));
		return authLoginUrl;
	}
	
	public String getHappyGetQpkgInfo(){
		setHttpStr();
		String HappyGetQpkgInfo = http+nasUrl+":"+portNum+nasHappyGetQpkgInfoUrl + nasSid;
		return HappyGetQpkgInfo;
	}
	
	public String getDownloadStationQpkgInfo(){
		setHttpStr();
		String DownloadStationQpkgInfo = http+nasUrl+":"+portNum+nasDownloadStationQpkgInfoUrl + nasSid;
		return DownloadStationQpkgInfo;
	}
	
	public String getHappyGetPathUrl() {
		setHttpStr();
		String GetPathUrl = http+nasUrl+":"+webServerPort+happyGetGetPathUrl;
		return GetPathUrl;
	}
	
	public String getWebServerUrl() {
		setHttpStr();
		String WebServerUrl = http+nasUrl+":"+portNum+nasWebServerUrl+nasSid+subfuncString;
		return WebServerUrl;
	}
	
	public String getEnableWebServerURl(String webServerPort, String webServerSSLPort) {
		setHttpStr();
		String enableWebServerURl = http+nasUrl+":"+portNum+nasEnableWebServerUrl+nasSid+subfuncString+applyString+webServer+webServerPort+webServerSSL+webServerSSLPort;
		return enableWebServerURl;
	}
	
	public String getHappyGetReadDownloadFolder() {
		setHttpStr();
		String ReadDownloadFolder = http+nasUrl+":"+webServerPort+happyGetReadDownloadFolder;
		return ReadDownloadFolder;
	}

	public String getHappyGetWriteDownloadFolder() {
		setHttpStr();
		String WriteDownloadFolder = http+nasUrl+":"+webServerPort+happyGetWriteDownloadFolder;
		return WriteDownloadFolder;
	}
	public String getHappyGetRequestUrl()
	{
		setHttpStr();
		String RequestUrl = http+nasUrl+":"+webServerPort+happyGetRequestUrl;
		return RequestUrl;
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
		String QpkgLocationUrl=http+nasUrl+":"+portNum+nasQpkgLocationUrl+nasSid;
		return QpkgLocationUrl;
	}
	public String getEnableDownloadStationUrl() {
		setHttpStr();
		String enableDownloadStationUrl=http+nasUrl+":"+portNum+nasDownloadStationEnableUrl+nasSid;
		return enableDownloadStationUrl;
	}
	
	public String getEnableHappyGetUrl(){
		setHttpStr();
		String enableHappygetUrl=http+nasUrl+":"+portNum+nasHappyGetEnableUrl+nasSid;
		return enableHappygetUrl;
	}
	
	public String getEnableBtSearchUrl(){
		setHttpStr();
		String enableBtSearchUrl=http+nasUrl+":"+portNum+this.enableBtSearchUrl+auth;
		return enableBtSearchUrl;
	}
	
	public String getUploadBtFileUrl(){
		setHttpStr();
		String uploadBtUrl=http+nasUrl+":"+portNum+uploadBtFileUrl+auth;
		return uploadBtUrl;
	}
	
	public String getAddTaskUrl() {
		setHttpStr();
		String addTaskUrl=http+nasUrl+":"+portNum+this.addTaskUrl+auth;
		return addTaskUrl;
	}
	
	
	public void addServiceTryLoginDsTimes()
	{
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
	
	
	public void setVideoApplicationFromDB()
	{
		HashMap<String,String> nowUserMap = new HashMap<String,String>();
		
		nowUserMap = DBUtilityAP.getNowLoginUser(this); // get nowlogin DB 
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
		Parameter.authSid = getAuthId();
		setNasSid(nowUserMap.get("FIELD_SETTINGS_NasAuthSid"));
		setHappyGetServerIsready(Boolean.parseBoolean(nowUserMap.get("FIELD_NowLogin_HGisReady")));
		setHappyGet2Version(nowUserMap.get("FIELD_SETTINGS_HGVersion"));
		setDownloadStationVersion(nowUserMap.get("FIELD_SETTINGS_DSVersion"));
		setServerId(nowUserMap.get("FIELD_SETTINGS_ServerID"));
	}
	
	
	
}
