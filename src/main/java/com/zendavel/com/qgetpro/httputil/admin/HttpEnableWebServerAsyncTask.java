/*
 * Asks the NAS to turn on its web server and, if that succeeds, resumes the HappyGet login.
 * doInBackground posts the given form fields to the URL and keeps them for later. onPostExecute
 * treats any non-empty reply as success. It then stores the SSL or plain port, chosen by the SSL
 * setting, in the settings object and in the provider row for the current NAS, IP and user.
 * Finally it requests the HappyGet server status and chains to HttpInitialLoginAsyncTask with the
 * same fields; a null or empty reply shows a connect error.
 */
package com.zendavel.com.qgetpro.httputil.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HttpInitialLoginAsyncTask;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpEnableWebServerAsyncTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener{
	/**
	 * getUseSSL returns this value when SSL is on; it chooses both the HTTP client and which port
	 * is saved.
	 */
	private static final String requestON = "1";
	private String	mNasUrl			= "";
	static GlobalSettingsApplication m_settings;
	private Context m_context;
	private ProgressDialog m_progressDialog = null;
	String TAG_NAME = "HttpEnableWebServerAsyncTask";
	private int pSize = 2;
	private PostDataType[] pAry;
	String mWebServerPort = "";
	String mWebServerSSLPort = "";
	private WeakReference<Activity> loginActivityWeakRef = null;
	private int mType = 0;
	public HttpEnableWebServerAsyncTask(Context ct, String posturl, GlobalSettingsApplication settings, String webServerPort, String webServerSSLPort, WeakReference<Activity> ref, int type){
		mNasUrl = posturl;
		m_context = ct;
		m_settings = settings;
		// This two-slot array is a placeholder: doInBackground replaces it with the fields passed
		// to execute, and those are what get forwarded to the login task.
		pAry = new PostDataType[pSize];
		mWebServerPort = webServerPort;
		mWebServerSSLPort = webServerSSLPort;
		loginActivityWeakRef = ref;
		mType = type;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(loginActivityWeakRef.get()!=null && !loginActivityWeakRef.get().isFinishing())
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.enableWebServer), true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
	}
	
	
	
	@Override
	protected String doInBackground(PostDataType... params) {
	
		// Kept so onPostExecute, on the UI thread, can pass the same fields on to the login task.
		pAry = params;
		return postData(params);
	}

	/**
	 * Sends each name/value pair URL-encoded in one POST and returns the response body as a
	 * string; any exception leaves result null, so a failed request and a network error both
	 * return null.
	 */
	public String postData(PostDataType[] valueAryToSend) {
		String result = null;

		HttpClient httpclient;

		if (m_settings.getUseSSL().equals(requestON)) {
			// The SSL client is built for the configured port number; the plain client uses
			// defaults.
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings
					.getPortNum());
		} else {
			httpclient = new DefaultHttpClient();
		}
		 
		HttpPost httppost = new HttpPost(mNasUrl);
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (PostDataType postdata : valueAryToSend) {
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}
			// UrlEncodedFormEntity without a charset argument encodes with ISO-8859-1.
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			result = EntityUtils.toString(httpEntity);
		} catch (ClientProtocolException cpe) {
			return result;
		} catch (IOException ioe) {
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// Dismissal can throw once the dialog's window is gone; then a reconnect alert replaces
		// all the follow-up work below.
		try{
			if(m_progressDialog != null){
				m_progressDialog.dismiss();
			}
		}catch(IllegalArgumentException ex)
		{
			if(loginActivityWeakRef.get()!=null && !loginActivityWeakRef.get().isFinishing())
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new AlertDialog.OnClickListener(){
					@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(false);
						}});
				dialog.show();
			}
			return;
		}
		
		// Only emptiness is tested; the body's content is not inspected, so any non-empty reply
		// counts as success.
		if(result != null && !result.equals(""))
		{
			String resultPort;
			if (m_settings.getUseSSL().equals(requestON))
			{
				m_settings.setWebServerPort(mWebServerSSLPort);
				resultPort = mWebServerSSLPort;
				
			}
			else
			{
				m_settings.setWebServerPort(mWebServerPort);
				resultPort = mWebServerPort;
			}
			//Update DB
			String[] selectionArgs = { String.valueOf(m_settings.getNasName()), String.valueOf(m_settings.getNasIP()), String.valueOf(m_settings.getUserName()) };
			String selection = "Settings_NAS_Name = ? and Settings_IP = ? and Settings_UserID = ?"; 
	    	ContentValues settingsCV = new ContentValues();
	    	// The chosen web server port is written into the Settings_WebDavPort column.
	    	settingsCV.put("Settings_WebDavPort", resultPort );
			m_context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, selectionArgs); 
			PostMachine.getAsyncHappyGetServerStatus(m_settings.getHappyGetServerStatusUrl(), m_settings);
			// Forwards the fields saved from doInBackground and the caller's mType, so the login
			// runs with the same fields that were sent here.
			new HttpInitialLoginAsyncTask(m_context, m_settings.gethappyGetLoginUrl(), 8, m_settings, loginActivityWeakRef, mType).execute(pAry);
		}else{
			if(loginActivityWeakRef.get()!=null && !loginActivityWeakRef.get().isFinishing())
			{	
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.connect_error));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new AlertDialog.OnClickListener(){
					@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(false);
						}});
						dialog.show();
			}
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(false) does not interrupt a POST already running; it makes AsyncTask skip
		// onPostExecute, so no port is saved and no login follows.
		cancel(false);
	}
}
