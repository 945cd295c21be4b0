/*
 * Checks a DS session by sending a GET to m_requestUrl and, on success, records the login and
 * opens the guide screen. doInBackground ignores its parameters and returns the body, or "" after
 * a failed or non-200 request. onPostExecute closes the dialog and acts on errCode. "903" starts
 * HttpInitialLoginDownloadStation with admin=1, and an unparsable reply shows a connection error.
 * Any other errCode copies the auth id into Parameter, writes the now-login row, resets the DS
 * retry count, and starts GuideActivity and ServiceNotify.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckDsAuthIdAsyncTask extends AsyncTask<PostDataType, Integer, String>  implements DialogInterface.OnCancelListener
{
	Context m_context;
	GlobalSettingsApplication m_settings;
	private ProgressDialog m_progressDialog = null;
	String m_requestUrl;
	/**
	 * Dialogs are built only while this activity is alive and not finishing.
	 */
	private WeakReference<Activity> loginActivityWeakRef=null;

	
	public CheckDsAuthIdAsyncTask(Context context, String requestUrl,GlobalSettingsApplication setting,WeakReference<Activity> ref)
	{
		m_context = context;
		m_requestUrl = requestUrl;
		m_settings = setting;
		loginActivityWeakRef = ref;
		
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();	
		if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		
		try
		{
	         // m_progressDialog is null when onPreExecute found no live activity. A dismiss on a
	         // gone window throws IllegalArgumentException, which shows the reconnect prompt and
	         // stops before the result is read.
	         if (m_progressDialog!=null)
	         {
	        	 m_progressDialog.dismiss();
	         }
         }
         catch (IllegalArgumentException e)
         {
	       	  if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
	       	  {
	       		  AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
	    		  dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
	    		  dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
	        	  public void onClick(DialogInterface dialog, int which) {
	        		  cancel(false);
	       
	        		  }
	    		  });
	    		  dialog.show();		
	       	  }
	          return;
         }
		
		super.onPostExecute(result);
		try
    	{
			JSONObject jsonObjMain = new JSONObject(result);
			String errorCode = jsonObjMain.getString("errCode");
			if(errorCode.equals("903"))
			{
				// Retries login through HttpInitialLoginDownloadStation with a single admin=1
				// field; nothing after this branch runs.
				PostDataType postparamA = new PostDataType("admin", "1");
				PostDataType paramAry[] = { postparamA };
				new HttpInitialLoginDownloadStation(m_context,m_settings.getQdownloadLoginURl(),
						m_settings,loginActivityWeakRef,Parameter.DOWNLOADSTATION, null).execute(paramAry);
				return;
			}
    	}
    	catch(Exception e)
    	{
    		// No reply that parses (a failed request gives ""): DS was not reached, so no login is recorded.
    		if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
    		{
    			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
    			dialog.setMessage(m_context.getResources().getString(R.string.connect_error));
    			dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), null);
    			dialog.show();
    		}
    		return;
    	}
    
		DebugLog.log(result);
		
		// The auth id is copied into the static Parameter.authSid before the now-login row is
		// saved.
		Parameter.authSid = m_settings.getAuthId();
		// add to update now login db
		insertUpdateNowLogin();
		
		if (!DebugToast.getEnable())
		{
			Toast.makeText(m_context, m_context.getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
		}
		
		// The retry count is cleared only after the login row is written.
		m_settings.clearServiceTryLoginDsTimes();
		
		Intent guideIntent = new Intent(m_context, GuideActivity.class); 						
		// REORDER_TO_FRONT brings an existing GuideActivity forward instead of stacking a new one.
		guideIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		m_context.startActivity(guideIntent);
		
		Intent serviceIntent = new Intent(m_context,ServiceNotify.class);
		m_context.startService(serviceIntent);
	}

	/**
	 * Writes one now-login row with the fixed ID "1", holding the current NAS, user, status flag
	 * and the session values kept in Parameter. It then updates the modify time of the settings
	 * row for the same NAS name, IP and user.
	 */
	private void insertUpdateNowLogin()
	{
		ContentValues cv = new ContentValues();
		cv.put("NowLogin_ID", "1");
		cv.put("NowLogin_NasName", m_settings.getNasName());
	 	cv.put("NowLogin_IP", m_settings.getNasIP());
	 	cv.put("NowLogin_UserID", m_settings.getUserName());
	 	cv.put("NowLogin_HGisReady", String.valueOf(m_settings.getHappyGetStatusBoolean()));
	 	cv.put("NowLogin_AllCookies", Parameter.allCookies);
	 	cv.put("NowLogin_PhpSessionID", Parameter.PHPSESSIONID);
	 	cv.put("NowLogin_HG2", Parameter.HG2);
	 	DBUtilityAP.insertUpdateNowLoginUser(m_context, cv);
	 	DBUtilityAP.updateSettingsMotifyTime(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName());
	}
	@Override
	protected String doInBackground(PostDataType... valueAryToSend)
	{
		// The arguments passed to execute are ignored; the URL is fixed by the constructor.
		return httpGet(m_requestUrl);
	}
	private  String httpGet(String httpUrl)
	{	
		
		DebugLog.log(httpUrl);
		HttpGet httpRequest = new HttpGet(httpUrl);
		HttpClient httpclient;
		String strResult = "";
		try
		{
		     // As in the other tasks, only the string "1" selects the SSL client built for the
		     // settings' port.
		     if (m_settings.getUseSSL().equals("1"))
		     {
		     	httpclient =MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		     }
		     else 
			  {
		
			        httpclient = new DefaultHttpClient();
			  }
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			// Any other status returns "", which makes the JSON parse in onPostExecute fail and
			// shows the connection error.
			if (httpResponse.getStatusLine().getStatusCode() ==HttpStatus.SC_OK)
			{		
				strResult = EntityUtils.toString(httpResponse.getEntity());	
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

		
		return strResult;
	}
	
	/**
	 * Cancelling the progress dialog cancels the task with interruption, so onPostExecute is
	 * skipped.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}
	
}
