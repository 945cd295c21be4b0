/*
 * Posts a Download Station login form to the NAS off the UI thread, then acts on the JSON reply on
 * the UI thread according to mType. Errors reach the user in one of two ways. If the context is
 * the server editor, it gets an activity result carrying a message. Otherwise an alert is shown,
 * but only while the weak-referenced activity is alive. An "auth error" reply logs out the old
 * session and starts a fresh copy of this task, counted on the shared settings counter. When the
 * flow goes on, the session id is stored in settings and in the provider. The current-login row is
 * recorded, and then either a toast is shown or the guide screen and notification service are
 * started.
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
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInitialLoginDownloadStation extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener
{
	Context m_context;
	GlobalSettingsApplication m_settings=null;
	String mNasUrl="";
	private ProgressDialog m_progressDialog = null;
	/**
	 * Both timeouts are in milliseconds: 5 s to connect and 5 s of socket inactivity.
	 */
	private final static int timeoutConnection = 5000;
	private final static int timeoutSocket = 5000;
	/**
	 * Keeps the parameters of the last doInBackground call.
	 */
	PostDataType[] temp = null;
	/**
	 * The activity is held weakly so this task does not keep it alive. Every dialog is shown only
	 * when it is still present and not finishing.
	 */
	private WeakReference<Activity> loginActivityWeakRef =null;
	private int mType = 0;
	/**
	 * Becomes true only when the reply's result is "success". It decides the toasts and the early
	 * return for DOWNLOADSTATION.
	 */
	private boolean loginSuccess = false;
	private Handler mHandler = null;

	public HttpInitialLoginDownloadStation(Context ct,String postUrl,GlobalSettingsApplication settings, WeakReference<Activity> ref, int type, Handler handler)
	{
		mNasUrl = postUrl;
		m_context = ct;
		m_settings = settings;
		loginActivityWeakRef = ref;
		mType = type;
		mHandler = handler;
	}

	protected void onPreExecute (){
		super.onPreExecute();
		// When the activity is gone, no progress dialog is created and the field stays null, which
		// is why onPostExecute checks it before dismissing.
		if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()){
			m_progressDialog = ProgressDialog.show(m_context, m_context.getResources().getString(R.string.PleaseWait), m_context.getResources().getString(R.string.login_ds), true);
			m_progressDialog.setCancelable(true);
			// Cancelling the dialog calls onCancel, which cancels this task. AsyncTask then runs
			// onCancelled instead of onPostExecute, so none of the result handling happens.
			m_progressDialog.setOnCancelListener(this);
		}
	}
	protected String doInBackground(PostDataType... params) {
		temp = params;
		return postData(params);
	}
	protected void onProgressUpdate (Integer... progress) {
	}
	protected void onPostExecute (String result){
		super.onPostExecute(result);
		try{
			if(m_progressDialog != null)
				m_progressDialog.dismiss();
		}
		catch(java.lang.IllegalArgumentException e)
		{
			// Dismiss threw IllegalArgumentException, so the dialog's window is gone. The result
			// is dropped, and a reconnect prompt appears only if the activity is still alive.
			if((loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())){
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cancel(false);
					}
				});
				dialog.show();
			}
			return;
		}
		if(result != null)
		{
			// A reply that does not build into a JSON object is reported the same way as no reply
			// at all.
			JSONObject jsonObj = Utility.buildJsonObj(result);
			if(jsonObj==null)
			{
				// The server editor is detected by class name. It receives the message as a
				// "result" extra with RESULT_OK and is finished instead of showing a dialog.
				if(m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")){
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result",m_context.getResources().getString(R.string.connect_error));
					((Activity)m_context).setResult(Activity.RESULT_OK,returnIntent);
					((Activity) m_context).finish();
				}
				else
				if((loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())){
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setMessage(m_context.getResources().getString(R.string.connect_error));
					dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cancel(false);
						}
					});
					dialog.show();
				}
			}
			else{
				DebugLog.log("result:" + result);
				try {
					// A missing "result" key throws JSONException to the catch below. That skips
					// the authSid update, but execution still goes on with loginSuccess false.
					String handlingResult = jsonObj.getString("result");
					if(handlingResult==null)
					{
						if(m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")){
							Intent returnIntent = new Intent();
							returnIntent.putExtra("result",m_context.getResources().getString(R.string.connect_error));
							((Activity)m_context).setResult(Activity.RESULT_OK,returnIntent);
							((Activity) m_context).finish();
						}
						else
						if((loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())){
							AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
							dialog.setMessage(m_context.getResources().getString(R.string.connect_error));
							dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									cancel(false);
								}
							});
							dialog.show();
						}
						return;
					}
					else if(handlingResult.equals("fail")){
						try {
							handlingResult = jsonObj.getString("errorValue");
			 				// Error value "-1" is shown as a wrong account or password, and the
			 				// flow ends here. Other values go on to the authMessage check.
			 				if((handlingResult!=null) && (handlingResult.equals("-1")))
							{
			 					if(m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")){
									Intent returnIntent = new Intent();
									returnIntent.putExtra("result",m_context.getResources().getString(R.string.errorAccountPwd));
									((Activity)m_context).setResult(Activity.RESULT_OK,returnIntent);
									((Activity) m_context).finish();
								}
								else
								if((loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())){
									AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
									dialog.setMessage(m_context.getResources().getString(R.string.errorAccountPwd));
									dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											cancel(false);
										}
									});
									dialog.show();
								}
			 					return;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						try {
							handlingResult = jsonObj.getString("authMessage");
							// Each retry counts as a try of the shared DS re-login counter, so the
							// retries end at the third try.
							if((handlingResult!= null) && (handlingResult.equals("auth error"))
									&& m_settings.getServiceTryLoginDsTimes() < 3)
							{
								m_settings.addServiceTryLoginDsTimes();
								PostDataType sid = new PostDataType("sid", m_settings.getAuthId());
								PostDataType[] pAry = { sid };
								// The old session id is posted to logout, then a new login is
								// started with the same weak reference, type and handler. This
								// task then returns without storing anything.
								new HttpInitialLogoutDownloadStation(m_context,m_settings.getQdownloadLogOutURl(),m_settings).execute(pAry);
								PostDataType postparamA = new PostDataType("admin", "1");
								PostDataType[] paramAry = { postparamA };
								new HttpInitialLoginDownloadStation(m_context,m_settings.getQdownloadLoginURl(),m_settings, loginActivityWeakRef, mType, mHandler).execute(paramAry);
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(handlingResult.equals("success")){
						loginSuccess = true;
					}
					else if(handlingResult.equals("failure")){
						m_settings.getHappyGetLoginSuccess();
					}
					// Read for every outcome that did not return above. If authSid is absent, the
					// exception leaves Parameter.authSid and the settings with their earlier
					// values.
					Parameter.authSid = jsonObj.getString("authSid");
					m_settings.setAuthId(Parameter.authSid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(mType == Parameter.DOWNLOADSTATION && loginSuccess == false)
				{
					// The login from the server list: a failed DS login saves no session and opens no home screen.
					Toast.makeText(m_context, (m_context.getResources().getString(R.string.ds_status_title)+" "+m_context.getResources().getString(R.string.loginFail)), Toast.LENGTH_SHORT).show();
					return;
				}
				// The settings row's session id is written first, then the current-login row and
				// the settings modify time.
				updateAuthSid();
				insertUpdateNowLogin();
				// The in-app login types only report by toast. The shared retry counter is reset
				// only on success, so failed attempts keep counting.
				if(mType == Parameter.INNER_DOWNLOADSTATION)
				{
					if(loginSuccess == true)
					{
						Toast.makeText(m_context, (m_context.getResources().getString(R.string.ds_status_title)+" "+m_context.getResources().getString(R.string.loginOK)), Toast.LENGTH_SHORT).show();
						m_settings.clearServiceTryLoginDsTimes();
					}
					else
					{
						Toast.makeText(m_context, (m_context.getResources().getString(R.string.ds_status_title)+" "+m_context.getResources().getString(R.string.loginFail)), Toast.LENGTH_SHORT).show();
					}
		 		}
				else if(mType == Parameter.INNER_DOWNLOADSTATION_OTHER)
				{
					if(loginSuccess == true)
					{
						m_settings.clearServiceTryLoginDsTimes();
						Toast.makeText(m_context, (m_context.getResources().getString(R.string.ds_status_title)+" "+m_context.getResources().getString(R.string.loginOK)), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(m_context, (m_context.getResources().getString(R.string.ds_status_title)+" "+m_context.getResources().getString(R.string.loginFail)), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// Every other type reaches here whether or not the login succeeded. It resets
					// the counter, brings the guide screen forward, starts the notification
					// service, and closes the server editor with RESULT_OK.
					m_settings.clearServiceTryLoginDsTimes();
					Intent guideIntent = new Intent(m_context, GuideActivity.class);
	            	guideIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            	m_context.startActivity(guideIntent);
	            	Intent intent = new Intent(m_context, ServiceNotify.class);
	            	m_context.startService(intent);
	            	if(m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")){
	            		((Activity)m_context).setResult(Activity.RESULT_OK);
			            ((Activity)m_context).finish();
	            	}
				}
			}
		}
		else
		{
			// A null result means postData caught an exception, such as a timeout or connection
			// failure.
			if(m_context.getClass().getName().equals("com.zendavel.login.servermanager.EditServer")){
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",m_context.getResources().getString(R.string.connect_error));
				((Activity)m_context).setResult(Activity.RESULT_OK,returnIntent);
				((Activity) m_context).finish();
			}
			else
			if((loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())){
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.connect_error));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cancel(false);
					}
				});
				dialog.show();
			}
		}
	}
	/**
	 * Matches the settings row by NAS name, IP and user id, each escaped and single-quoted in the
	 * where clause. A null session id is stored as an empty string.
	 */
	private void updateAuthSid()
	{
		String nasName =DBUtilityAP.sqliteEscape(m_settings.getNasName());
		String where_UserInfo ="Settings_NAS_Name = '"+nasName
		+"' and Settings_IP = '"+DBUtilityAP.sqliteEscape(m_settings.getNasIP())
		+"' and Settings_UserID = '"+DBUtilityAP.sqliteEscape(m_settings.getUserName())+"'";
		ContentValues cv = new ContentValues();

		if(m_settings.getAuthId()== null)
		{
			cv.put("Settings_AuthSid", "");
		}
		else
		{
			cv.put("Settings_AuthSid", m_settings.getAuthId());
		}

	 	m_context.getContentResolver().update(QGProvider.uriSettings, cv, where_UserInfo, null); //Storing authsid
	}
	/**
	 * Records the current login under the fixed id "1", together with cookie and session values
	 * taken from the static Parameter fields.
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

	/**
	 * Sends the pairs as a URL-encoded form body with the 5-second timeouts. It returns the
	 * response body as a string, or null if any exception is thrown along the way.
	 */
	public String postData(PostDataType[] valueAryToSend)
    {
		String content = null;
		HttpClient httpclient=null;
    	if (m_settings.getUseSSL().equals("1"))
		{
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		}
		else
		{
			httpclient = new DefaultHttpClient();
		}
    	DebugLog.log(mNasUrl);
		try {
		    HttpPost httppost  = new HttpPost(mNasUrl);
		    HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (PostDataType postdata : valueAryToSend) {
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }
            httppost.setEntity(new UrlEncodedFormEntity(params));
            ((DefaultHttpClient) httpclient).setParams(httpParameters);
			// The body is read without checking the HTTP status, so an error page is returned as
			// content and judged by onPostExecute.
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
			content = new Utility().convertStreamToString(is);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return content;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels with interruption, so a blocked request in postData may be interrupted.
		cancel(true);
	}
}
