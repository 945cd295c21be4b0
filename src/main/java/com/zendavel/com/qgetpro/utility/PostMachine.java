/*
 * Builds form parameter lists of PostDataType name/value pairs and starts asynchronous request
 * tasks with them, for two kinds of endpoint: DS task requests (subfun, operation, sid and ver
 * pairs sent to m_settings.getDSRequestUrl()) and HappyGet requests (keyed by "v" and sent to
 * m_settings.getHappyGetRequestUrl()). Each sender method fills a list, copies it into an array
 * and calls execute on a newly created task, passing along the Handler, the settings and any id
 * list. getVideo and retreiveResolutionList instead do their network I/O on the calling thread and
 * block it: one parses XML with SAX, the other extracts video heights from a page's fmt_list field
 * through getIdResolution. checkInternetnetStatus reports whether a connected active network
 * exists. There are no instance fields, so no state is kept between calls.
 */
package com.zendavel.com.qgetpro.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HttpPostAsyncTaskDownload;
import com.zendavel.com.qgetpro.HttpPostYoutubeAddTask;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.datatype.YoutubeVideoData;
import com.zendavel.com.qgetpro.httputil.dshttputil.DsViewManageAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.SearchBTHttpTask;
import com.zendavel.com.qgetpro.httputil.hghttputi.HGInstallingAsyncTask;
import com.zendavel.com.qgetpro.httputil.hghttputi.HgViewManageAsyncTask;
import com.zendavel.com.qgetpro.parsers.SingleVideoInfoHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PostMachine {
	private static final String TAG = "PostMachine";
	/**
	 * Replaces any parsed height below 360, and is the only entry when a successful parse finds no
	 * known id.
	 */
	private static final String DEFAULT_RESOLUTION_STRING = "360P";
	//operation
	private static final String STOP_TASK		   = "stopTask";
	private static final String STOP_ALL		   = "stopTaskAll";
	private static final String RESUME_TASK		   = "resumeTask";
	private static final String RESUME_ALL		   = "resumeAll";
	private static final String DEL_TASK		   = "delTask";
	private static final String DEL_ALL		   	   = "delAll";
	private static final String REDOWNLOAD		   = "redownload";
	private static final String CANCEL			   = "cancel";
	private static final String CLEAR			   = "clear";
	private static final String DELETE			   = "delete";
	private static final String PAUSE_SERVER	   = "pauseServer";

	/**
	 * Fills slots 0 to 9 with a fixed "addTaskUrl" request for fileurl. The account, user and
	 * password values are empty. paramSize must be at least 10, or writing slot 9 throws
	 * ArrayIndexOutOfBoundsException. Any slots past 9 stay null.
	 */
	public static PostDataType [] getPostParamAry(String fileurl,int paramSize, String sid){
			PostDataType postsubfun = new PostDataType("subfun", "task");
            PostDataType postoperation = new PostDataType("operation", "addTaskUrl");
            PostDataType posturl = new PostDataType("url", fileurl);
            PostDataType posttype = new PostDataType("type", "all");
            PostDataType postmvFolder = new PostDataType("mvFolder", "Download");
            PostDataType postaccID = new PostDataType("accID", "");
            PostDataType postuser = new PostDataType("user", "");
            PostDataType postpwd = new PostDataType("pwd", "");
            PostDataType postsid = new PostDataType("sid", sid);
            PostDataType postver = new PostDataType("ver", "3.0");
            PostDataType paramAry[] = new PostDataType[paramSize];
	    	paramAry[0]=postsubfun;
	    	paramAry[1]=postoperation;
	    	paramAry[2]=posturl;
	    	paramAry[3]=posttype;
	    	paramAry[4]=postmvFolder;
	    	paramAry[5]=postaccID;
	    	paramAry[6]=postuser;
	    	paramAry[7]=postpwd;
	    	paramAry[8]=postsid;
	    	paramAry[9]=postver;
	    	return paramAry;
	}
	
	/**
	 * Starts one HttpPostAsyncTaskDownload with pAry as its parameters. mode, the settings and the
	 * activity are handed to that task unchanged.
	 */
	public static void postDownload(Context context, String posturl, String sid, PostDataType [] pAry, int mode,GlobalSettingsApplication m_settings ,Activity mActivity){
		HttpPostAsyncTaskDownload downloadtask = new HttpPostAsyncTaskDownload(context,posturl,mode,m_settings,mActivity);
		downloadtask.execute(pAry);
	}
	
	/**
	 * Builds a HappyGet add request for a single video, with every item field under index 0. The
	 * order is fixed: credentials, source type and session cookie first, then the item fields.
	 */
	public void addTaskToHappyGet(Context context, String posturl, String vid, YoutubeVideoData video, 
			ArrayList<String> quality, String hgPlayListName, GlobalSettingsApplication m_settings){
		
		
        PostDataType user = new PostDataType("user", "");
        PostDataType pwd = new PostDataType("pwd", "");
        PostDataType sourceType = new PostDataType("sourceType", "youtube");
        // Concatenating with "" converts the session id to text. A null reference becomes the
        // string "null".
        PostDataType cookie = new PostDataType("cookie[PHPSESSID]", Parameter.PHPSESSIONID+"");
        
        ArrayList<PostDataType> postDataAryList = new ArrayList<PostDataType>();
        postDataAryList.add(user);
        postDataAryList.add(pwd);
        postDataAryList.add(sourceType);
        postDataAryList.add(cookie);
        
        
        
        PostDataType taskinfo_id = new PostDataType("items[0][id]", vid);
        postDataAryList.add(taskinfo_id);
        PostDataType taskinfo_title = new PostDataType("items[0][title]", video.getUTF8title());
        postDataAryList.add(taskinfo_title);
        // Adds one "items[0][quality][]" pair per entry, in list order. For example,
        // ["720P","360P"] adds two pairs with the same name. An empty list adds none.
        for(int i = 0; i < quality.size(); i++){
        	PostDataType taskinfo_quality = new PostDataType("items[0][quality][]", quality.get(i).toString());
        	postDataAryList.add(taskinfo_quality);
        }
        // The item url is always posted as an empty value.
        PostDataType taskinfo_url = new PostDataType("items[0][url]", "");
        postDataAryList.add(taskinfo_url);
        PostDataType taskinfo_playlist = new PostDataType("items[0][playlist]", hgPlayListName);
        postDataAryList.add(taskinfo_playlist);
        PostDataType taskinfo_thumb  = new PostDataType("items[0][thumb]", video.getthumbnail());
        postDataAryList.add(taskinfo_thumb);
        PostDataType taskinfo_bigthumb  = new PostDataType("items[0][bigthumb]", video.getlargestThumbnail());
        postDataAryList.add(taskinfo_bigthumb);
        
        PostDataType [] postDataAry = new PostDataType[postDataAryList.size()];
        postDataAryList.toArray(postDataAry);
        HttpPostYoutubeAddTask downloadtask = new HttpPostYoutubeAddTask(context, posturl, m_settings);
		downloadtask.execute(postDataAry);
	}
	
	/**
	 * Sends a torrent search capped at 15 results for srchWord, using the given engine, to
	 * posturl. The SearchBTHttpTask receives btHandler along with the settings.
	 */
	public void addSearchBtTask(Context context, String posturl, String engineName,  String srchWord, String sid, GlobalSettingsApplication m_settings, Handler btHandler){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		String replaceText = " ";
		String newWord = srchWord;
		// replaceAll takes a regex, but a single space matches only itself, so only spaces are
		// encoded. For example, "big buck bunny" becomes "big%20buck%20bunny". All other
		// characters stay unchanged.
		newWord = newWord.replaceAll(replaceText, "%20");
		
		PostDataType subFunction = new PostDataType("subfun", "search");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", "torrent");
		postAryList.add(operation);
		PostDataType limit = new PostDataType("limit", "15");
		postAryList.add(limit);
		PostDataType ver = new PostDataType("ver", "3.0");
		postAryList.add(ver);
		PostDataType engine = new PostDataType("engine", engineName);
		postAryList.add(engine);
		PostDataType word = new PostDataType("word", newWord);
		postAryList.add(word);
		PostDataType type = new PostDataType("type", "bt");
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", sid);
		postAryList.add(sid_PostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		SearchBTHttpTask searchTask = new SearchBTHttpTask(context, posturl, m_settings, btHandler);
		searchTask.execute(postDataAry);
	}
	
	/**
	 * Opens xmlPath and parses the stream with SAX on the calling thread, then returns whatever
	 * the handler collected. Any exception is caught, printed and turned into a null return: a
	 * malformed URL, a failed connection or bad XML.
	 */
	public static YoutubeVideoData getVideo(String xmlPath) {
		YoutubeVideoData videoTmp = null;
		SingleVideoInfoHandler handler = null;
		try {
			URL url = new URL(xmlPath);
			handler = new SingleVideoInfoHandler();

			/* Parse the xml-data from our URL. */
			javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(url.openConnection().getInputStream(), handler);

			videoTmp = handler.getVideo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videoTmp;
	}

	/**
	 * Downloads httpUrl and returns the heights available for the video, such as "720P", "360P" or
	 * "Original", checked in the order of Parameter.resolutionIdDefinition.
	 */
	public static ArrayList<String> retreiveResolutionList(String httpUrl,GlobalSettingsApplication m_settings) {

		HttpClient httpclient;
		HttpResponse httpResponse;
		// This request is built outside the try. A malformed httpUrl therefore throws
		// IllegalArgumentException to the caller instead of returning a list.
		HttpGet httpRequest = new HttpGet(httpUrl);
		ArrayList<String> resolutionAryLst = new ArrayList<String>(); 
		try{
			httpclient = new DefaultHttpClient();
			httpResponse = httpclient.execute(httpRequest);
			String strResult = EntityUtils.toString(httpResponse.getEntity()); 
			// If "fmt_list" is absent, from is -1; if no "&" follows it, to is -1. Either way
			// substring throws, and the catch returns an empty list without the 360P default.
			int from = strResult.indexOf("fmt_list");
			int to = strResult.indexOf("&", from);
			// The decoded segment still begins with "fmt_list=", so the first entry follows an
			// '='. Decoding turns escaped separators back into the literal ',' and '/' that
			// getIdResolution searches for.
			String fmtDecodingStr = URLDecoder.decode(strResult.substring(from,to), "UTF-8");
			//parse all resolution judge
			String pStr;
			// Ids missing from the list are skipped. For example, with ids 22 and 5 and the
			// entries "22/1280x720/..." and "5/320x240/...", id 22 yields "720P". Id 5 yields
			// "240P", which is below 360 and so is stored as "360P".
			for(int i=0; i < Parameter.resolutionIdDefinition.length; i++){
				pStr = getIdResolution(fmtDecodingStr,Parameter.resolutionIdDefinition[i]);
				
				if(pStr != null){
					// This drops the trailing 'P' before parsing, so "720P" becomes 720. A failed
					// parse ends the whole loop in the catch below, leaving only the entries
					// gathered so far. "Original" (id 38) has no height and is kept as it is.
					String  temp = String.copyValueOf(pStr.toCharArray(), 0, pStr.length()-1);
					
					// Several low ids can each add "360P", so the result can hold duplicates.
					if(!pStr.equals("Original") && Integer.parseInt(temp) < 360){
						resolutionAryLst.add(DEFAULT_RESOLUTION_STRING);
					}else{
						resolutionAryLst.add(pStr);
					}
				}
			}
			// The non-empty guarantee holds only on this success path.
			if(resolutionAryLst.size() == 0){
				resolutionAryLst.add(DEFAULT_RESOLUTION_STRING);
			}
			return resolutionAryLst;
		} catch (ClientProtocolException e) {
			e.getStackTrace();
		} catch (IOException e) {
			e.getStackTrace();
		} catch (RuntimeException e){
			e.getStackTrace();
		} catch (Exception e){
			e.getStackTrace();
		}
		return resolutionAryLst;
	}
	/**
	 * Returns "<height>P" for id's entry in the decoded fmt_list text, "Original" for id 38, or
	 * null when no entry for id exists. A malformed entry throws a runtime exception, which
	 * reaches the caller's catch.
	 */
	private static String getIdResolution(String fmt_ListStr, int id){
		String idStrPart = String.valueOf(id) + "/";
		// An entry starts after the list's '=' or after a comma, so "2/" does not match "22/".
		int idIdx = fmt_ListStr.indexOf("=" + idStrPart);
		if(idIdx == -1)
			idIdx = fmt_ListStr.indexOf("," + idStrPart);
		
		if(idIdx == -1){
			return null;
		}else{
			// Steps past the matched '=' or ',' so idIdx points at the first digit of the id.
			idIdx++;
			int to = fmt_ListStr.indexOf(",",idIdx);
			// Worked example: for id 22 and the entry "22/1280x720/9/0/115," idRes is
			// "1280x720/9/0/115", and the height between 'x' and the next '/' gives "720P". The
			// last entry has no comma and runs to the end of the list.
			if(to == -1)
				to = fmt_ListStr.length();
			String idRes = fmt_ListStr.substring(idIdx + idStrPart.length(), to);
			
			int pStart = idRes.indexOf("x");
			// If no '/' follows the 'x', pTo is -1 and the substring below throws
			// StringIndexOutOfBoundsException.
			int pTo = idRes.indexOf("/",pStart);
			String pStr = idRes.substring(pStart+"x".length(), pTo);
			// The height is extracted before this test. A malformed id 38 entry therefore still
			// throws, even though its height is not used.
			if(id==38){
				return "Original";
			} else{
				return pStr+"P";
			}
		}	
	}
	
	/**
	 * The URL is the task's only parameter. Checking the HappyGet server and storing the outcome
	 * are left to HGInstallingAsyncTask and the settings.
	 */
	public static void getAsyncHappyGetServerStatus(String posturl, GlobalSettingsApplication m_settings){
		String[] params = new String[1];
		params[0] = posturl;
		HGInstallingAsyncTask asyn = new HGInstallingAsyncTask(m_settings);
		asyn.execute(params);
	}
	
	public static void updateHGStatus(Context context){
		
	}
	
	public static void updateDownloadStatus(Context context){
		
	}
	
	/**
	 * Returns true only when the connectivity service exists and the active network is non-null,
	 * connected and available; every other case returns false. Calling getActiveNetworkInfo needs
	 * the ACCESS_NETWORK_STATE permission.
	 */
	public static boolean checkInternetnetStatus(Context context){
		boolean result = false;
		ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (CM==null){
			result = false;
		}else{
		NetworkInfo info = CM.getActiveNetworkInfo();
		if (info==null || !info.isConnected()){
			result = false;
		}else{
			if (!info.isAvailable()){
				result = false;
			}else{
				result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Posts one "taskID" pair per id ahead of the fixed pairs; an empty list sends none. The same
	 * idList is passed to the task with the RESUME_TASK tag.
	 */
	public static void resumeDsTask(ArrayList<String> idList, String taskType, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		
		for(int i=0;i<idList.size();i++)
		{
			postAryList.add(new PostDataType("taskID",idList.get(i)));
		}
		
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", RESUME_TASK);
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		// The DS URL and session id both come from m_settings at call time. A login that refreshes
		// them before this call changes where and as whom the request is sent.
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, RESUME_TASK, m_settings.getDSRequestUrl(), m_settings, idList);
		dsTask.execute(postDataAry);
	}
	/**
	 * Resumes every task of taskType. No ids are posted, so the task receives null for its id
	 * list.
	 */
	public static void resumeDsAllTask(String taskType, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", RESUME_ALL);
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, RESUME_ALL, m_settings.getDSRequestUrl(), m_settings, null);
		dsTask.execute(postDataAry);
		
	}
	
	/**
	 * Has the same shape as resumeDsTask, with STOP_TASK as both the posted operation and the task
	 * tag.
	 */
	public static void stopDsTask(ArrayList<String> idList, String taskType, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		
		for(int i=0;i<idList.size();i++)
		{
			postAryList.add(new PostDataType("taskID",idList.get(i)));
		}
		
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", STOP_TASK);
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, STOP_TASK, m_settings.getDSRequestUrl(), m_settings, idList);
		dsTask.execute(postDataAry);
		
	}
	
	/**
	 * Posts the literal operation "stopAll" plus an extra "time" pair of "0", while the task is
	 * tagged with STOP_ALL. No ids are sent, and the task's id list is null.
	 */
	public static void stopDsAllTask(String taskType, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", "stopAll");
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		PostDataType time = new PostDataType("time", "0");
		postAryList.add(time);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, STOP_ALL, m_settings.getDSRequestUrl(), m_settings, null);
		dsTask.execute(postDataAry);
		
	}
	
	/**
	 * Has the same shape as stopDsTask, plus a "delFile" pair that passes delFile through as
	 * given.
	 */
	public static void delDsTask(ArrayList<String> idList, String taskType, Handler mHandler, GlobalSettingsApplication m_settings, String delFile){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		
		for(int i=0;i<idList.size();i++)
		{
			postAryList.add(new PostDataType("taskID",idList.get(i)));
		}
		
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", DEL_TASK);
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		PostDataType delFilePostData = new PostDataType("delFile", delFile);
		postAryList.add(delFilePostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, DEL_TASK, m_settings.getDSRequestUrl(), m_settings, idList);
		dsTask.execute(postDataAry);
	}
	
	/**
	 * Deletes every task of taskType. delFile and status are forwarded as given, and the task gets
	 * a null id list.
	 */
	public static void delDsAllTask(String taskType, Handler mHandler, GlobalSettingsApplication m_settings, String delFile, String status){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		PostDataType subFunction = new PostDataType("subfun", "task");
		postAryList.add(subFunction);
		PostDataType operation = new PostDataType("operation", DEL_ALL);
		postAryList.add(operation);
		PostDataType type = new PostDataType("type", taskType);
		postAryList.add(type);
		PostDataType sid_PostData = new PostDataType("sid", m_settings.getAuthId());
		postAryList.add(sid_PostData);
		PostDataType ver_PostData = new PostDataType("ver", "3.0");
		postAryList.add(ver_PostData);
		PostDataType delFilePostData = new PostDataType("delFile", delFile);
		postAryList.add(delFilePostData);
		PostDataType statusPostData = new PostDataType("status", status);
		postAryList.add(statusPostData);
		
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		DsViewManageAsyncTask dsTask = new DsViewManageAsyncTask(mHandler, DEL_ALL, m_settings.getDSRequestUrl(), m_settings, null);
		dsTask.execute(postDataAry);
	}
	
	/**
	 * Joins the ids with commas, with no trailing comma: ["7","9","12"] gives "7,9,12" and ["7"]
	 * gives "7". An empty list still posts "tid" with an empty value. The "v" pair selects the
	 * redownload action, and the task is tagged REDOWNLOAD.
	 */
	public static void reloadHGTask(ArrayList<String> idList, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		String tidString = "";
		for(int i=0;i<idList.size();i++){
			// Taking the first id as is, and prefixing each later one with a comma, keeps
			// separators only between ids.
			if(i==0){
				tidString = idList.get(i);
			}else{
				tidString = tidString+","+idList.get(i);
			}
		}
		PostDataType operationPostData = new PostDataType("v", "redownload_task");
		postAryList.add(operationPostData);
		PostDataType tidPostData = new PostDataType("tid", tidString);
		postAryList.add(tidPostData);
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		HgViewManageAsyncTask hgTask = new HgViewManageAsyncTask(mHandler, REDOWNLOAD, m_settings.getHappyGetRequestUrl(), m_settings, idList);
		hgTask.execute(postDataAry);
	}
	
	/**
	 * Joins ids exactly as reloadHGTask does, but posts v=cancel_task and tags the task CANCEL.
	 */
	public static void cancelHGTask(ArrayList<String> idList, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		String tidString = "";
		for(int i=0;i<idList.size();i++){
			if(i==0){
				tidString = idList.get(i);
			}else{
				tidString = tidString+","+idList.get(i);
			}
		}
		PostDataType operationPostData = new PostDataType("v", "cancel_task");
		postAryList.add(operationPostData);
		PostDataType tidPostData = new PostDataType("tid", tidString);
		postAryList.add(tidPostData);
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		HgViewManageAsyncTask hgTask = new HgViewManageAsyncTask(mHandler, CANCEL, m_settings.getHappyGetRequestUrl(), m_settings, idList);
		hgTask.execute(postDataAry);
	}
	
	/**
	 * Joins ids exactly as reloadHGTask does, but posts v=delete_tasks and tags the task DELETE.
	 */
	public static void deleteHGTask(ArrayList<String> idList, Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		String tidString = "";
		for(int i=0;i<idList.size();i++){
			if(i==0){
				tidString = idList.get(i);
			}else{
				tidString = tidString+","+idList.get(i);
			}
		}
		
		PostDataType operationPostData = new PostDataType("v", "delete_tasks");
		postAryList.add(operationPostData);
		PostDataType tidPostData = new PostDataType("tid", tidString);
		postAryList.add(tidPostData);
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		HgViewManageAsyncTask hgTask = new HgViewManageAsyncTask(mHandler, DELETE, m_settings.getHappyGetRequestUrl(), m_settings, idList);
		hgTask.execute(postDataAry);
	}
	
	/**
	 * Sends only the "v" pair. No ids are posted, and the task receives null for its id list.
	 */
	public static void clearHGAllTask(Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		PostDataType operationPostData = new PostDataType("v", "clear_task");
		postAryList.add(operationPostData);
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		HgViewManageAsyncTask hgTask = new HgViewManageAsyncTask(mHandler, CLEAR, m_settings.getHappyGetRequestUrl(), m_settings, null);
		hgTask.execute(postDataAry);
	}
	
	/**
	 * Sends only v=pause_server and tags the task PAUSE_SERVER. No ids are involved, so the id
	 * list is null.
	 */
	public static void stopRunningHGAllTask(Handler mHandler, GlobalSettingsApplication m_settings){
		ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
		PostDataType operationPostData = new PostDataType("v", "pause_server");
		postAryList.add(operationPostData);
		PostDataType [] postDataAry = new PostDataType[postAryList.size()];
		postAryList.toArray(postDataAry);
		HgViewManageAsyncTask hgTask = new HgViewManageAsyncTask(mHandler, PAUSE_SERVER, m_settings.getHappyGetRequestUrl(), m_settings, null);
		hgTask.execute(postDataAry);
	}
	
}
