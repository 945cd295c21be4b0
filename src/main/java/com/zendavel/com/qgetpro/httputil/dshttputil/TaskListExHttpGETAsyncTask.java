/*
 * Polls a task-list URL on a background thread and branches on the reply in onPostExecute. Most
 * surviving paths re-arm the poll by posting a delayed message to the caller's Handler. errCode
 * 903 drives a re-login counter kept in the shared settings object. errCode 907 or an empty reply
 * broadcasts status 0. Any other reply broadcasts status 1 and hands the text to a worker thread
 * running writeJsonDataToDB, which clears confirm flags, upserts each TaskInfo, raises a one-time
 * completion notification, then calls deleteTaskNotExistInDB.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.WebViewActivity;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.dsdatatype.TaskInfo;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.HttpInitialLoginAgainDownloadStation;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListExHttpGETAsyncTask extends AsyncTask<PostDataType, Integer, String> {
	Context m_context;
	String m_requestUrl;
	GlobalSettingsApplication m_settings = null;
	Handler m_handler = null;
	Thread thread = null;
	/**
	 * Delay in milliseconds before the next poll message is delivered; the constructor always
	 * overwrites this 10000 default.
	 */
	private int m_delayTime = 10000;
	/**
	 * Copied into each poll message under "idList", but only when non-empty; a null or empty list
	 * gives a message with an empty bundle.
	 */
	private ArrayList<String> mIdList;
	
	protected static final String curView = "curView";
    protected static final String View_Ds = "Ds";
    protected static final String viewPage = "viewPage";
    protected static final String ds = "downloadStation";
	
	public TaskListExHttpGETAsyncTask(Context context, String requestUrl,GlobalSettingsApplication settings,Handler handler,int delayTime,ArrayList<String> idList) {
		super();
		m_context = context;
		m_requestUrl = requestUrl;
		m_settings = settings;
		m_handler = handler;
		m_delayTime = delayTime;
		mIdList = idList;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// This message, carrying only the id list, reschedules polling in the error and
		// empty-reply paths; the success path builds its own message inside the worker thread.
		Bundle bundle = new Bundle();
		if(mIdList != null && mIdList.size() != 0)
			bundle.putStringArrayList("idList", mIdList);
		
		Message msg = new Message();
		msg.setData(bundle);
		
		// httpGet returns "" on a non-200 status or any exception, so an empty result means the
		// fetch failed: the else branch broadcasts 0 and retries after m_delayTime.
		if(result != null && !result.equals("")){
			DebugLog.log("m_requestUrl:" + m_requestUrl);
			DebugLog.log(result);
			
			try{
				JSONObject jsonObjMain = new JSONObject(result);
				// A reply without errCode makes getString throw; the empty catch swallows that and
				// control falls through to the success path, so such a reply is handled as a task
				// list.
				String errCodeString = jsonObjMain.getString("errCode");
				if(errCodeString != null){
					if(errCodeString.equals("903")){
						// The counter lives in the shared settings, so it accumulates across task
						// instances. Counts 1 to 3 start a re-login and keep polling, count 4
						// sends a logout message and cancels, and count 5 or more returns without
						// posting, ending the poll chain.
						m_settings.addServiceTryLoginDsTimes();
						if (m_settings.getServiceTryLoginDsTimes() < 4)
						{
							PostDataType postparamA = new PostDataType("admin", "1");
							PostDataType[] paramAry = new PostDataType[]{postparamA};
							new HttpInitialLoginAgainDownloadStation(m_context,m_settings.getQdownloadLoginURl(),m_settings).execute(paramAry);
						}
						else if (m_settings.getServiceTryLoginDsTimes() == 4)
						{
							// A fresh bundle replaces the id list, so the logout message carries
							// only Parameter.LOGOUT set to true.
							Bundle b = new Bundle();
							b.putBoolean(Parameter.LOGOUT, true);
							msg.setData(b);
							if(m_handler != null){
								m_handler.sendMessage(msg);
							}
							cancel(true);
							return;
						}
						else if (m_settings.getServiceTryLoginDsTimes() > 4)
						{
							return;
						}
						// Reached only for counts below 4, so polling continues while the re-login
						// request runs.
						if(m_handler != null){
							m_handler.sendMessageDelayed(msg, m_delayTime);
						}
						return;
					}else if(errCodeString.equals("907")){
						sentBroadCast(0);
						if(m_handler != null){
							m_handler.sendMessageDelayed(msg, m_delayTime);
						}
						return;
					}
				}
			}catch(Exception ex){}	
			
			// Status 1 goes out before the database write starts, not after it finishes.
			sentBroadCast(1);
			// The write runs off the UI thread, and the next poll is posted only after
			// writeJsonDataToDB returns, so a slow write lengthens the interval.
			thread = new Thread(){
				@Override
				public void run() {				
					writeJsonDataToDB(result,TaskListExHttpGETAsyncTask.this);
					if(m_handler != null){
						Bundle bundle = new Bundle();
						if(mIdList != null && mIdList.size() != 0)
							bundle.putStringArrayList("idList", mIdList);
						Message msg = new Message();
						msg.setData(bundle);
						m_handler.sendMessageDelayed(msg, m_delayTime);
					}
				}
			};
			thread.start();
			super.onPostExecute(result);
		}else{
			sentBroadCast(0);
			if(m_handler != null){
				m_handler.sendMessageDelayed(msg, m_delayTime);
			}
		}	
	}

	@Override
	protected String doInBackground(PostDataType... valueAryToSend) {
		String httpUrl = m_requestUrl;
		
		for(int i=0; i<valueAryToSend.length; i++)
		{
			if(i==0)
				httpUrl = httpUrl+"?"+valueAryToSend[i].name+"="+valueAryToSend[i].value;
			else
				httpUrl = httpUrl+"&"+valueAryToSend[i].name+"="+valueAryToSend[i].value;
		}
		return httpGet(httpUrl);
	}
	/**
	 * Returns the body only for HTTP 200; any other status or any exception yields "". A settings
	 * flag of "1" selects the SSL-capable client built for the configured port.
	 */
	private String httpGet(String httpUrl){
        //建立HttpGet對象
        HttpGet httpRequest = new HttpGet(httpUrl);
        String strResult = "";
        
        try 
        {
        	HttpClient httpclient;
        	if (m_settings.getUseSSL().equals("1"))
			{
			    httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
			}
			else
			{
			    httpclient = new DefaultHttpClient();
			}
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            int stateCode = httpResponse.getStatusLine().getStatusCode();
            if(stateCode == HttpStatus.SC_OK)//連接成功
                {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                
            }
        } catch(ClientProtocolException e){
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
         
        return strResult;//HttpClient的返回值
    }
	/**
	 * Static and synchronized on the class, so writes from concurrent task instances run one at a
	 * time. An exception thrown mid-loop skips the final deleteTaskNotExistInDB.
	 */
	private static synchronized void writeJsonDataToDB(String jStr,TaskListExHttpGETAsyncTask task) 
	{		
		Context context = task.m_context;
		DBUtilityAP.setTaskInfoConfirmFalse(context);
			
		JSONObject jsonObjMain;
		try {
			jsonObjMain = new JSONObject(jStr);		
			// org.json returns the text "null" for a JSON null. After the delete, getJSONArray
			// below throws on that value, so the JSONException handler then deletes the whole task
			// table.
			String taskValueNullString = jsonObjMain.getString("taskList");
			if(taskValueNullString.equalsIgnoreCase("null"))
			{
				//when taskList = null,we must clear the taskinfo in local db.
				DBUtilityAP.deleteTaskNotExistInDB(context);				
			}
			JSONArray jsonArray = jsonObjMain.getJSONArray("taskList");
			for(int i=0; i < jsonArray.length(); i++ ) 
			{			
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				int id   = jsonObj.getInt("id");			
				String typeID            = jsonObj.getString("typeID");
				String name              = jsonObj.getString("name");
				String status            = jsonObj.getString("status");
				String dlRate            = jsonObj.getString("dlRate");
				String ulRate            = jsonObj.getString("ulRate");
				String rating            = jsonObj.getString("rating");
				String size              = jsonObj.getString("size");
				String downloadSize      = jsonObj.getString("downloadSize");
				String progress          = jsonObj.getString("progress");
				String finishTime        = jsonObj.getString("finishTime");			
				String isPaused          = jsonObj.getString("isPaused");
				String queuePosition     = jsonObj.getString("queuePosition");
				String type              = jsonObj.getString("type");
				int errCode   = jsonObj.getInt("errCode");
				String user              = jsonObj.getString("user");
				// The reported size is scaled by 1024, e.g. "2048" becomes "2097152". A
				// non-numeric size throws NumberFormatException, which the generic handler
				// swallows, ending the loop early.
				size = String.valueOf((Long.valueOf(size).longValue())*1024);
				
				TaskInfo tskInfo = new TaskInfo();					
				tskInfo.setID(id+"");
				tskInfo.settypeID(typeID);
				tskInfo.setname(name);
				tskInfo.setstatus(status);
				tskInfo.setdlRate(dlRate);
				tskInfo.setulRate(ulRate);			
				tskInfo.setrating(rating);
				tskInfo.setsize(size);
				tskInfo.setdownloadSize(downloadSize);
				tskInfo.setprogress(progress);
				tskInfo.setfinishTime(finishTime);
				tskInfo.setisPaused(isPaused);
				tskInfo.setqueuePosition(queuePosition);
				tskInfo.settype(type);
				tskInfo.seterrCode(errCode +"");
				tskInfo.setuser(user);
				tskInfo.setInsertId(i);
				
				// Evaluated before the upsert, so any database state it reads predates this item's
				// write.
				boolean isComplete = DBUtilityAP.isTaskCompleteCompare(context, tskInfo);
				// Only the final element of the array passes true to insertUpdateTaskInfo.
				if(i == jsonArray.length()-1){
					DBUtilityAP.insertUpdateTaskInfo(context,tskInfo,true);
				}else{
					DBUtilityAP.insertUpdateTaskInfo(context,tskInfo,false);
				}
				// Once setTaskAlreadyNotify has stored the flag, later polls of a still-complete
				// task skip the notification.
				if(isComplete){
					if(!DBUtilityAP.isTaskAlreadyNotify(context, tskInfo)){
						task.showNotification(context, tskInfo);
						DBUtilityAP.setTaskAlreadyNotify(context, tskInfo);
					}
				}
			}
			
			// With an empty array the loop is skipped and only this delete runs.
			DBUtilityAP.deleteTaskNotExistInDB(context);
			
		} catch (JSONException e) {
			// Malformed JSON or a missing field wipes the whole task table, including rows already
			// upserted in this pass.
			DBUtilityAP.deleteTaskInfoTable(context);
			e.printStackTrace();
		}catch (OutOfMemoryError | Exception e) {			
		}		
	}
	/**
	 * Builds an auto-cancelling completion notice; tapping it reopens WebViewActivity on the
	 * download-station view.
	 */
	private void showNotification(Context context,TaskInfo mTaskInfo){
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.app_notify_icon)
		        .setContentTitle(m_context.getResources().getString(com.zendavel.common.R.string.app_name))
		        .setContentText(m_context.getResources().getString(R.string.download_complete) +":"+ mTaskInfo.getname())
		        .setDefaults(NotificationCompat.DEFAULT_ALL)
		        .setAutoCancel(true);
				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(context, WebViewActivity.class);
				
				Bundle bundle = new Bundle();
				// Together these bring an existing WebViewActivity forward, or deliver to it when
				// already on top, instead of stacking a new instance.
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
				bundle.putString(curView, View_Ds);
				bundle.putString(viewPage, ds);
				resultIntent.putExtras(bundle);
			
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its extras each time.
				PendingIntent resultPendingIntent =
					    PendingIntent.getActivity(
					    context,
					    0,
					    resultIntent,
					    PendingIntent.FLAG_UPDATE_CURRENT
					);
				mBuilder.setContentIntent(resultPendingIntent);
				// A fixed id means each completion notice replaces the previous one, so only the
				// latest finished task is shown.
				int mNotificationId = 1;
				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Builds the notification and issues it.
				mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
	@Override
	protected void onCancelled() {
		if(thread != null)
			thread.destroy();
	}
	
	/**
	 * Broadcasts only when the context is the named service class; the same status (1 success, 0
	 * failure) goes to two separate view actions.
	 */
	public void sentBroadCast(int status){
		if(m_context.getClass().getName().equals("com.zendavel.com.qgetpro.ServiceNotifyForDLView"))
		{
			Intent it = new Intent("tw.android.DS_VIEW_BROADCAST");
            Bundle bundle = new Bundle();
            bundle.putInt("status", status);
            it.putExtras(bundle);
			m_context.sendBroadcast(it);
			
			it = new Intent("tw.android.BT_DS_VIEW_BROADCAST");
            bundle = new Bundle();
            bundle.putInt("status", status);
            it.putExtras(bundle);
			m_context.sendBroadcast(it);
		}
	}
}
