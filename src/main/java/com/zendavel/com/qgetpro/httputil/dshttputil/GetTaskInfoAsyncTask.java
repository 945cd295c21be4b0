/*
 * Fetches a download task's details with an HTTP GET off the UI thread, then opens a
 * folder-browsing app at that task's download folder. doInBackground builds the query URL and
 * httpGet returns the response body. onPostExecute parses that body on the UI thread. A spinner
 * from onPreExecute blocks the screen until each path through onPostExecute dismisses it. When the
 * reply carries errCode "903", the shared settings counter is raised and a DS re-login is started,
 * up to three times, before a logout dialog is shown.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.loginagain.HttpInitialLoginAgainDownloadStation;
import com.zendavel.loginagain.LogoutDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetTaskInfoAsyncTask extends AsyncTask<PostDataType, Integer, String>{
	GlobalSettingsApplication m_settings = null;
	String m_requestUrl;
	Context m_context;
	ProgressDialog mDialog = null;
	/**
	 * Intent action and bundle keys that the receiving file manager reads, so their string values
	 * must match what that app expects.
	 */
	public static final String ACTION_BROWSE_FOLDER = "com.zendavel.common.intent.action.BROWSE_FOLDER";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_ID = "server_id";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_NAME = "server_name";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_HOST = "server_host";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_PORT = "server_port";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USERNAME = "username";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_PASSWORD = "password";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_NAS_FOLDER_PATH = "nas_folder_path";
	public static final String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USE_SSL = "use_ssl";
	public GetTaskInfoAsyncTask(Context context,String requestUrl,GlobalSettingsApplication settings){
		m_context = context;
		m_requestUrl = requestUrl;
		m_settings = settings;
	}
	protected void onPreExecute (){
		super.onPreExecute();
		// Each task instance starts with a null dialog, so the spinner is created and shown once
		// per execution; it cannot be cancelled by the user and is only closed in onPostExecute.
		if(mDialog==null){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.Progressing));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
		
	}
	protected void onPostExecute (String result){
		// Fallback folder: if the reply is not JSON or lacks taskInfo.btData.dlFolder, the
		// exception is swallowed and browsing opens at "/Download". For example, an empty string
		// from httpGet makes JSONObject throw, and the default is kept.
		String pathString="Download";
		try {
			pathString=new JSONObject(result).getJSONObject("taskInfo").getJSONObject("btData").getString("dlFolder");
			// A present but empty dlFolder is treated differently from a missing one: it stops
			// here with a toast instead of falling back.
			if(pathString==null||pathString.equals("")){
				mDialog.dismiss();
				Toast.makeText(m_context,m_context.getResources().getString(R.string.noPath), Toast.LENGTH_LONG).show();
				return;
			}
		} catch (Exception e1) {
		}
		
	 	try {
			// The body is parsed again for errCode. A reply without that key throws, the exception
			// is ignored, and control goes on to the browsing intent.
			if(new JSONObject(result).getString("errCode").equals("903")){
				mDialog.dismiss();
				m_settings.addServiceTryLoginDsTimes();
				// The counter is raised before this test, so it reads 1, 2 and 3 on the first
				// three failures, and each starts a new login. The fourth failure shows the logout
				// dialog, and any later one only returns.
				if(m_settings.getServiceTryLoginDsTimes() < 4)
				{
					PostDataType postparamA = new PostDataType("admin", "1");
					PostDataType[] paramAry = { postparamA };
					new HttpInitialLoginAgainDownloadStation(m_context,m_settings.getQdownloadLoginURl(),m_settings).execute(paramAry);
					return;
				}
				else if(m_settings.getServiceTryLoginDsTimes() == 4)
				{
					LogoutDialog.show(m_context);
			 	}
				m_settings.getServiceTryLoginDsTimes();
				return;
			}
		} catch (Exception e) {
		}
		// Reloads the settings from the database when the NAS name is not loaded, so the bundle
		// below is not filled with nulls.
		if(m_settings.getNasName() == null){
			m_settings.setVideoApplicationFromDB();
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_BROWSE_FOLDER);
		Bundle bundle = new Bundle();
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_ID, m_settings.getServerId());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_NAME, m_settings.getNasName());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_HOST, m_settings.getNasUrl());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_PORT, m_settings.getPortNum());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_USERNAME, m_settings.getUserName());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_PASSWORD, m_settings.getPasswd());
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_USE_SSL, m_settings.getUseSSL());
		// The server's folder is relative, so a leading slash is added; dlFolder "Movies" becomes
		// "/Movies".
		bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_NAS_FOLDER_PATH, "/"+pathString);
		intent.putExtras(bundle);
		// An explicit component limits delivery to one same-signature app. When none qualifies, a
		// null component is turned into ActivityNotFoundException so that both cases share the
		// "not installed" toast.
		intent.setComponent(fileManager(m_context, intent));
        try{
        	if(intent.getComponent() == null)
        		throw new ActivityNotFoundException();
        	m_context.startActivity(intent);
        } catch(Exception ex){
            Toast.makeText(m_context,m_context.getResources().getString(R.string.unInstall_qfile), Toast.LENGTH_LONG).show();
        }
		super.onPostExecute(result);
		mDialog.dismiss();
	}
	/**
	 * The file manager for a browse intent: the first app that answers it and is signed with this
	 * app's certificate, or null. The intent carries the NAS password, so no other app may get it.
	 */
	public static ComponentName fileManager(Context context, Intent intent){
		PackageManager pm = context.getPackageManager();
		// Only activities that accept the DEFAULT category are considered, and the first
		// same-signature one in the package manager's order wins.
		for(ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)){
			if(pm.checkSignatures(context.getPackageName(), info.activityInfo.packageName) == PackageManager.SIGNATURE_MATCH)
				return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		return null;
	}
	@Override
	protected String doInBackground(PostDataType... valueAryToSend) {
		String httpUrl = m_requestUrl;
		// Builds a query string from the pairs in order: with url "u" and pairs (a,1),(b,2) the
		// result is "u?a=1&b=2". With no pairs the URL is used unchanged.
		for (int i = 0; i < valueAryToSend.length; ++i) 
		{
			if(i == 0)
			{
				httpUrl = httpUrl+"?"+valueAryToSend[i].name+"="+valueAryToSend[i].value;
			}
			else
			{
				httpUrl = httpUrl+"&"+valueAryToSend[i].name+"="+valueAryToSend[i].value;
			}
		}
		return httpGet(httpUrl);
	}
	private String httpGet(String httpUrl){
		HttpGet httpRequest = new HttpGet(httpUrl);
		String strResult = "";
		try {
			HttpClient httpclient = null ;
			// The settings' SSL flag "1" selects the client built for the configured port. Any
			// other value uses a plain DefaultHttpClient.
			if (m_settings.getUseSSL().equals("1"))
			{
				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
			}
			else
			{
				httpclient = new DefaultHttpClient();
			}
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// A non-200 status, or any exception below, returns the empty string. onPostExecute
			// then falls back to the default folder.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				 strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.getStackTrace();
		} catch (IOException e){
			e.getStackTrace();
		}catch (Exception e){
			e.getStackTrace();
		}
		return strResult;
	}

}
