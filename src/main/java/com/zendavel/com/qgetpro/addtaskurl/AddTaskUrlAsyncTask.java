/*
 * Sends every queued link to the add-task address in one HTTP GET, runs the request on a worker
 * thread, and reports the outcome on the UI thread. combineRequestUrl builds the query, and
 * httpGet sends it and returns the body, an empty string or urlError. onPostExecute parses the
 * body as JSON, shows a toast, and always posts a Message carrying IsDsEnable and IsDsAuthIdValid
 * to the handler it was given. Its fields are set once in the constructor and then read by both
 * threads.
 */
package com.zendavel.com.qgetpro.addtaskurl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTaskUrlAsyncTask extends AsyncTask<PostDataType, Integer, String> implements OnCancelListener {
	
	private Context m_context = null;
	private GlobalSettingsApplication m_settings = null;
	final String urlError = "urlError";
	private WeakReference<Activity> mWeakReference = null;
	private ArrayList<TaskUrlInfo> urlArrayList = null;
	private Handler mHandler = null;
	private String user = null;
	private String pwd = null;
	
	public AddTaskUrlAsyncTask(Context context, GlobalSettingsApplication settings, ArrayList<TaskUrlInfo> arrayList, String user, String pwd, Handler handler){
		m_context = context;
		m_settings = settings;
		// The context is cast to Activity, so callers must pass an Activity; any other Context
		// fails here with ClassCastException.
		mWeakReference = new WeakReference<Activity>((Activity) m_context);
		urlArrayList = arrayList;
		this.user = user;
		this.pwd = pwd;
		mHandler = handler;
	}
	
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		
		boolean isDsEnable = true;
		boolean isDsAuthIdValid = true;
		// No reply, a bad address or a reply that is not JSON counts as a failure.
		String resultString = "failure";
		
		// Empty text, urlError, non-JSON text or a missing "result" or "errCode" key all leave
		// resultString at "failure", the last one through the caught JSONException.
		if(result != null && !result.equals(""))
		{
		    try {
		    	DebugLog.log("result:" + result);
		        JSONObject jsonObjMain = new JSONObject(result);		        
		        resultString = jsonObjMain.getString("result");
		        
		        if(resultString.equals("failure")){
		        	
		        	String errorCode = jsonObjMain.getString("errCode");
		        	// Error codes are compared as strings. 907 and 903 each clear one flag, while
		        	// the result stays "failure" and still shows the failure toast. 8031 turns
		        	// into the "existed" toast, and 906 becomes "" and shows no toast. With those
		        	// last two, both flags stay true and the activity closes.
		        	if(errorCode.equals("907"))
		        		isDsEnable = false;
		        	else if(errorCode.equals("903"))
		        		isDsAuthIdValid = false;
		        	else if(errorCode.equals("8031"))
		        		resultString = "existed";
		        	else if(errorCode.equals("906"))
		        		resultString = "";
		        }
		        
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		}
		
		// Any result other than these three strings shows no toast.
		if(resultString.equals("success")){
			Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskSuccess), Toast.LENGTH_SHORT).show();
		}
		else if(resultString.equals("existed")){
			Toast.makeText(m_context, m_context.getResources().getString(R.string.taskExisted), Toast.LENGTH_SHORT).show();
		}
		else if(resultString.equals("failure")){
			Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
		}
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsDsEnable", isDsEnable);
		bundle.putBoolean("IsDsAuthIdValid", isDsAuthIdValid);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(PostDataType... postData) {
	
		String requestString = combineRequestUrl(urlArrayList);
		// keep the password out of the log
		String logString = requestString;
		// The masking matches only because it encodes pwd with the same URLEncoder.encode call
		// that combineRequestUrl uses.
		if(pwd != null)
			logString = requestString.replace("&pwd=" + URLEncoder.encode(pwd), "&pwd=***");
		DebugLog.log("requeString:" + logString);
		String result = httpGet(requestString);	
		DebugLog.log("result:" + result);	
		return result;
	}
	
	/**
	 * 組合要傳入的url字串
	 */
	private String combineRequestUrl(ArrayList<TaskUrlInfo> urlArrayList){
		
		String requestUrl = m_settings.getAddTaskUrl() + "&type=all";
		if(user != null && pwd != null){
			requestUrl = requestUrl + "&user="+ URLEncoder.encode(user) + "&pwd=" + URLEncoder.encode(pwd);
		}		
		
		for(int i = 0; i < urlArrayList.size(); i++){
			
			requestUrl = requestUrl + "&url=" + URLEncoder.encode(urlArrayList.get(i).getTaskUrl());		
		}
		
		return requestUrl;
	}
	private String httpGet(String httpUrl)
	{
		String strResult="";
		
		String urlEncodeStr = Utility.urlEncodeFunction(httpUrl);
		
		HttpGet httpRequest = null;
		try{
			httpRequest = new HttpGet(urlEncodeStr);
		}
		catch(Exception e)
		{
			// A string that HttpGet cannot parse returns this marker. It is not JSON, so
			// onPostExecute reports failure.
			return urlError;
		}
		try {
				HttpParams httpParameters = new BasicHttpParams();
				// The 10-second read timeout is set on httpParameters, which only the non-SSL
				// client below receives.
				int timeoutSocket = 10000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 	
				HttpClient httpclient = null;

				// The settings value "1" selects the client from MySSLSocketFactory for the
				// configured port; any other value gets a default client.
				if(m_settings.getUseSSL().equals("1")) {
					httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
				}
				else {
					httpclient = new DefaultHttpClient(httpParameters);
				}

				
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// A status other than 200, or any exception, leaves strResult empty, which
				// onPostExecute treats as failure.
				if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				{
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}
				httpclient.getConnectionManager().shutdown();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
	
			} catch (IOException e) {
				e.printStackTrace();				
			} 
				catch (Exception e) {
					e.printStackTrace();
			}
		return strResult;
	
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops the task with interruption; AsyncTask then runs onCancelled instead of
		// onPostExecute, so the handler gets no message.
		cancel(true);
	}


}
