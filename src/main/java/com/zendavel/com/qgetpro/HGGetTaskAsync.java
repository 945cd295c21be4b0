/*
 * Polls a server for its download task list with an HTTP GET, stores the JSON reply in the local
 * database on a worker thread, and posts a delayed message to the caller's Handler carrying the id
 * list. doInBackground fetches the body through httpGet, and onPostExecute reads its "code" to
 * choose between reporting failure, logging in again, or handing the JSON to writeJsonDataToDB.
 * Each outcome is also broadcast as a status number through sentBroadCast. writeJsonDataToDB is
 * static and synchronized, so overlapping instances write to the database one at a time, and it
 * raises a notification the first time a task is found complete.
 */
package com.zendavel.com.qgetpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.hgdatatype.HGTaskInfo;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.HttpInitialLoginAgainAsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HGGetTaskAsync extends AsyncTask<PostDataType, Integer, String> 
{
	/**
	 * Request link fetched by doInBackground; the varargs given to execute are ignored.
	 */
	String url;
	private Context m_context =null;
	GlobalSettingsApplication m_settings = null;
	Handler m_handler = null; 
	/**
	 * 10 * 1000 = 10,000 ms between the end of this request and delivery of the Handler message.
	 */
	private int delayTime = 10*1000;
	/**
	 * Copied into each Handler message under "idList", but only when it is non-null and non-empty.
	 */
	private ArrayList<String> mIdList = null;
	/**
	 * Bundle keys and values for the notification intent; Both replaces the quality when a task
	 * lists more than one.
	 */
	protected static final String curView = "curView";
	protected static final String viewPage = "viewPage";
	protected static final String SD = "SD";
	protected static final String hg = "happyGet";
	protected static final String Audio = "Audio";
	protected static final String View_Ds = "Ds";
	protected static final String Both = "Both";
	
	/**
	 * An empty body means the request failed: broadcast status 2 and post the message. A reply
	 * with code "-1" does the same. Code "-2" starts a new login and then posts the message. Any
	 * other reply broadcasts status 3 and goes to the database write.
	 */
	@Override
	protected void onPostExecute(final String result) 
	{
		super.onPostExecute(result);
		Bundle bundle = new Bundle();
		// The message is built up front so each early return can post it unchanged.
		if (mIdList != null && mIdList.size() != 0) {
			bundle.putStringArrayList("idList", mIdList);
		}		
		Message msg = new Message();
		msg.setData(bundle);
		
		// httpGet returns "" both on a non-200 status and on any exception, so both cases land
		// here.
		if(result == null || result.equals("")) {
			sentBroadCast(2);
			if (m_handler != null) {
				m_handler.sendMessageDelayed(msg, delayTime);
			}
			return;
		}
		
		DebugLog.log(result);
		try {
			JSONObject mainObj = new JSONObject(result);
			// A missing "code" or a body that is not JSON throws, and the empty catch below lets
			// it fall through to the write path.
			String code = mainObj.getString("code");
			if (!code.equals("0")) {
				if (code.equals("-1")) {
					sentBroadCast(2);
					if (m_handler != null) {
						m_handler.sendMessageDelayed(msg, delayTime);
					}
					return;
				}else if (code.equals("-2")) {
					// Logs in again with the stored user name and password; the message is still
					// posted, so polling goes on while the login runs.
					PostDataType user = new PostDataType("user",m_settings.getUserName());
					PostDataType pwd = new PostDataType("pwd",m_settings.getPasswd());
					new HttpInitialLoginAgainAsyncTask(m_settings.gethappyGetLoginUrl(),8, m_settings).execute(user,pwd);
					if (m_handler != null) {
						m_handler.sendMessageDelayed(msg, delayTime);
					}
					return;
				}
			}
		} catch (Exception e) {}
			
		sentBroadCast(3);
		// The database write runs off the UI thread. This thread builds its own message and posts
		// it only after the write returns, so the next message never overlaps a write still in
		// progress.
		Thread thread = new Thread() {
			@Override
			public void run() {
				writeJsonDataToDB(result, HGGetTaskAsync.this);
				//Schedule the next request
				if (m_handler != null) {
					Bundle bundle = new Bundle();
					if (mIdList != null && mIdList.size() != 0) {
						bundle.putStringArrayList("idList", mIdList);
					}		
					Message msg = new Message();
					msg.setData(bundle);
					m_handler.sendMessageDelayed(msg, delayTime);
				}				
			}
		};
		thread.start();
		
	}
	public HGGetTaskAsync(Context context, String requestLink,
			GlobalSettingsApplication settings,Handler handler,ArrayList<String>idList)
	{
		super();
		m_context = context;
		url = requestLink;
		m_settings = settings; 
		m_handler = handler;
		mIdList = idList;
	}
	
	@Override
	protected String doInBackground(PostDataType... data) 
	{
		return httpGet(url);
	}
	/**
	 * Sends a GET asking for JSON with keep-alive and the session cookies. It uses the SSL client
	 * built for the configured port when getUseSSL is "1", and a default client otherwise. The
	 * body is returned only for a 200 status.
	 */
	private String httpGet(String httpUrl) 
	{
        HttpGet httpRequest=new HttpGet(httpUrl);
         
        //The Accept request header field can be used to specify certain media types which are acceptable for the response.
           httpRequest.setHeader("Accept","application/json, text/javascript, */*; q=0.01");
                
                //set the connection to Keep-Alive 设置 connection为 Keep-Alive 
		  httpRequest.setHeader("Connection", "keep-alive");
                
                //send the session cookie so the server recognizes the same user
                if(Parameter.PHPSESSIONID!=null && !Parameter.PHPSESSIONID.equals(""))
                {
                	httpRequest.setHeader("Cookie", "PHPSESSID="+Parameter.PHPSESSIONID);
                }
                if(Parameter.HG2!=null && !Parameter.HG2.equals(""))
                {
                	// one Cookie header carries both cookies; a second setHeader would replace the first
                	httpRequest.setHeader("Cookie", (httpRequest.containsHeader("Cookie") ? httpRequest.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2="+Parameter.HG2);
                }
                
                BasicCookieStore cookieStore = new BasicCookieStore();
                HttpContext httpContext = new BasicHttpContext();
                httpContext.setAttribute("http.cookie-store", cookieStore);
                
                String strResult = "";
                try
                {
                	HttpClient httpclient = null;
                	// Compared as the string "1"; any other value, including "0", selects the
                	// plain client.
                	if(m_settings.getUseSSL().equals("1")){
        				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        			}else {
        				httpclient = new DefaultHttpClient();
        			}
                	
                	HttpResponse httpResponse = httpclient.execute(httpRequest);
                    
                	// On any other status strResult stays "", which onPostExecute treats as a
                	// failed request.
                	if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                     {
                        strResult  = EntityUtils.toString( httpResponse.getEntity());
                     }
                }
                catch (ClientProtocolException e)
                {
                        e.getStackTrace();
                }
                catch (IOException e)
                {
                        e.getStackTrace();
                }
                catch (Exception e)
                {
                        e.getStackTrace();
                }
                // Every caught exception also ends here with "".
                return strResult;
    }
	
	/**
	 * Resets the confirm flags, parses the reply, inserts or updates one row per task, and then
	 * calls deleteHGnotExistInDB. The reset has to come before the loop so that the later cleanup
	 * call runs after each task has been written in this pass. Being static synchronized, it locks
	 * on the class, not the instance.
	 */
	private synchronized static void writeJsonDataToDB(String jStr,HGGetTaskAsync task){
		GlobalSettingsApplication m_settings= task.m_settings;
		Context m_context= task.m_context;
		
		//Mark all the existing task confirm field in the DB to false. 
		//just like init the field before every time  update task'DB data.
		DBUtilityAP.setHGTaskInfoConfirmFalse(m_context);
		
		try {
			
			JSONObject jsonObjMain = new JSONObject(jStr);
			
			//if the server is crash and nas return only 'value':'null' string.
			//then delete all the data in the local DB  ,without show any error or not feed back any data to user.
			String taskValueNullString=jsonObjMain.getString("value");
			// With "value" set to null this cleanup runs first. getJSONArray below then throws
			// because the value is not an array, so the catch clears the whole table as well.
			if (taskValueNullString.equalsIgnoreCase("null")) {
				DBUtilityAP.deleteHGnotExistInDB(m_context);
			}
			String TASK_VALUE_block="need to login.";
			// The same holds here: the login is started, then getJSONArray throws and the table is
			// deleted.
			if (taskValueNullString.equals(TASK_VALUE_block)) {
				PostDataType user = new PostDataType("user",m_settings.getUserName());
				PostDataType pwd = new PostDataType("pwd",m_settings.getPasswd());
				new HttpInitialLoginAgainAsyncTask(m_settings.gethappyGetLoginUrl(),8, m_settings).execute(user,pwd);				
			}
			JSONArray jsonArray = jsonObjMain.getJSONArray("value");
			//writeJsonDataToDB each task information into DB
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				
				int tid = jsonObj.getInt("tid");
				String srcType = jsonObj.getString("srcType");
				String owner = jsonObj.getString("owner");
				String playlist = jsonObj.getString("playlist");
				String name = jsonObj.getString("name");
				JSONArray qualityAry = jsonObj.getJSONArray("quality");
				ArrayList<String> qualityAryList = new ArrayList<String>();
				String quality = "";
				// A null element makes the list null and ends the loop.
				for(int j=0;j<qualityAry.length(); j++){
					if(qualityAry.isNull(j)){
						qualityAryList = null;
						break;
					}else{
						String qualityStr = (String) qualityAry.get(j);
						qualityAryList.add(qualityStr);
						quality = qualityStr;
					}
				
				}
				
				// This checks the raw array length, so ["SD", null] gives a null list but still
				// the quality Both.
				if(qualityAry.length()>1) {
					quality = Both;
				}
				
				String srcUrl = jsonObj.getString("srcUrl");
				String cover = jsonObj.getString("cover");
				String added_time = jsonObj.getString("added_time");
				String status = jsonObj.getString("status");
				String size = jsonObj.getString("size");
				String dlSize = jsonObj.getString("dlSize");
				String time = jsonObj.getString("time");
				String subTaskOk = jsonObj.getString("subTaskOk");
				String subTaskFail = jsonObj.getString("subTaskFail");
				String subTaskTotal = jsonObj.getString("subTaskTotal");
				String percent = jsonObj.getString("percent");
				String err_msg = jsonObj.getString("err_msg");
				
				// The server sends seconds, and the formatter needs milliseconds. For example,
				// "1500" becomes 1,500,000 ms, which is then written as yyyy-MM-dd.
				if(time!=null){
					 SimpleDateFormat sdf = new SimpleDateFormat(
			                    "yyyy-MM-dd", Locale.TAIWAN);    
			                time = sdf.format(Long.parseLong(time)*1000);		
				}
				
				//Initial a task info object using to wrote data to DB
				HGTaskInfo tskInfo = new HGTaskInfo();
				
				// The integer tid is stored as a string.
				tskInfo.setTid(tid+"");
				
				tskInfo.setsrcType(srcType);
				tskInfo.setowner(owner);
				tskInfo.setplaylist(playlist);
				tskInfo.setname(name);
				tskInfo.setQualityAryList(qualityAryList);
				tskInfo.setsrcUrl(srcUrl);
				tskInfo.setcover(cover);
				tskInfo.setadded_time(added_time);
				tskInfo.setstatus(status);
				tskInfo.setsize(size);
				tskInfo.setdlSize(dlSize);
				tskInfo.settime(time);
				tskInfo.setsubTaskOk(subTaskOk);
				tskInfo.setsubTaskFail(subTaskFail);
				tskInfo.setsubTaskTotal(subTaskTotal);
				tskInfo.setpercent(percent);
				tskInfo.seterr_msg(err_msg);
				tskInfo.setQuality(quality);
				
				// This is checked before insertUpdateHGTaskInfo, so it compares against the row as
				// it stood before this reply.
				boolean isComplete = DBUtilityAP.isHGTaskCompleteCompare(m_context, tskInfo);
				
				// Only the last task passes true. With three tasks the calls get false, false,
				// true; an empty array makes no calls.
				if(i==jsonArray.length()-1){
					DBUtilityAP.insertUpdateHGTaskInfo(m_context,tskInfo,true);
				}else {
					DBUtilityAP.insertUpdateHGTaskInfo(m_context,tskInfo,false);
				}
				
				// The notification is shown only once per task, because the already-notified flag
				// is set right after it is shown.
				if (isComplete && (DBUtilityAP.isHGAlreadyNotify(m_context,tskInfo)==false)) {
					task.showNotify(m_context,tskInfo);
					DBUtilityAP.setHGTaskAlreadyNotify(m_context,tskInfo);
				}								
			}
			// This also runs when the array is empty.
			DBUtilityAP.deleteHGnotExistInDB(m_context);
		} catch (JSONException e) {
			//if parse json data encounter error then delete all the data in the local DB.
			//without show any error or not feed back any data to user.
			DBUtilityAP.deleteHGTaskInfoTable(m_context);
			e.printStackTrace();
		}
	}
	
	/**
	 * Every call uses notification id 1, so a new completion replaces the previous notification.
	 * Tapping it opens WebViewActivity with curView "Ds" and viewPage "happyGet", and brings an
	 * existing instance to the front. Request code 0 with FLAG_UPDATE_CURRENT reuses one
	 * PendingIntent and refreshes its extras.
	 */
	private void showNotify(Context context,HGTaskInfo mTaskInfo){
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.app_notify_icon)
		.setContentTitle("Qget")
		.setContentText(" Download complete :"+mTaskInfo.getname())
		.setDefaults(Notification.DEFAULT_ALL)
		.setAutoCancel(true);
		
		Intent resultIntent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		bundle.putString(curView, View_Ds);
		bundle.putString(viewPage, hg);
		resultIntent.putExtras(bundle);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultPendingIntent);
		// Gets an instance of the NotificationManager service
		int mNotificationId = 1;
		NotificationManager mNotifyMgr = (NotificationManager) 
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}	
	
	/**
	 * Broadcasts only when the context is the ServiceNotifyForDLView service; any other context
	 * sends nothing. The same status, 2 for a failure or 3 before a write, goes out under two
	 * actions.
	 */
	public void sentBroadCast(int status) {
		if (m_context.getClass().getName().equals("com.zendavel.com.qgetpro.ServiceNotifyForDLView")) {
			
			Intent it = new Intent("tw.android.DS_VIEW_BROADCAST");
			Bundle bundle = new Bundle();
			bundle.putInt("status", status);
            it.putExtras(bundle);
			m_context.sendBroadcast(it);

			Intent it1 = new Intent("tw.android.BT_DS_VIEW_BROADCAST");
			Bundle bundle1 = new Bundle();
			bundle1.putInt("status", status);
            it1.putExtras(bundle1);
			m_context.sendBroadcast(it1);				
		}
	}		
}
