/*
 * Posts login form fields to the download station URL, then reads the JSON reply on the UI thread.
 * When authMessage is "auth error" and the shared counter is below 3, it bumps the counter, logs
 * out the current sid, starts a fresh instance of itself, and skips the rest. Otherwise a present
 * authSid is saved to Parameter, to the settings and to the database, and the counter is reset.
 * The cookie values it writes to the database come from Parameter fields that this class never
 * sets.
 */
package com.zendavel.loginagain;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.HttpInitialLogoutDownloadStation;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInitialLoginAgainDownloadStation extends AsyncTask<PostDataType,Integer,String>{

	String mNasUrl = "";
	Context m_context = null;
    GlobalSettingsApplication m_settings = null;
	
	private static final int timeoutConnection = 5000;
	private static final int timeoutSocket = 5000;
	
	public HttpInitialLoginAgainDownloadStation(Context context , String nasUrl , GlobalSettingsApplication settings) {
		mNasUrl = nasUrl;
		m_context = context;
		m_settings = settings;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected String doInBackground(PostDataType... params) {
		return postData(params);
	}

	public String postData(PostDataType[] valueAryToSend){
		InputStream is = null;
		String myEntity = null;
        HttpClient httpclient = null;

		//  SSL check
		if (m_settings.getUseSSL().equals("1")) {
			// The SSL client here uses getPortNum(), not the web server port used by the other
			// login task.
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
  	    }else {
  	    	httpclient = new DefaultHttpClient();
  	    }

		HttpPost httppost = new HttpPost(mNasUrl);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for(PostDataType postdata:valueAryToSend){
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}

			httppost.setEntity(new UrlEncodedFormEntity(params));
        
			((DefaultHttpClient) httpclient).setParams(httpParameters);
			
			HttpResponse response = httpclient.execute(httppost);

			// The status code is not checked, so an error page body is returned as if it were
			// JSON.
			HttpEntity resEntity = response.getEntity();
			is = resEntity.getContent();
			
			Utility libUtility = new Utility();
			myEntity = libUtility.convertStreamToString(is);
			
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			myEntity = null;
		}catch (IOException e) {
			  e.printStackTrace();
			  myEntity = null;
		}catch (Exception e) {
			  e.printStackTrace();
    	}

    	return myEntity;
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null result, from a network failure, skips all handling: there is no retry and the
		// counter stays unchanged.
		if (result!=null)
		{
			DebugLog.log(result);
			JSONObject ret = Utility.buildJsonObj(result);
			if(ret !=null)
			{
			String msg = null;
			String authID = null;
			try {
				// getString throws JSONException when the key is missing; the catch below then
				// falls through to the authSid lookup.
				msg = ret.getString("authMessage");
				
				if(msg!=null)
				{
					 // Each retry counts as a try of the shared DS re-login counter, so the retries
					 // end at the third try, as the callers' own retries do.
					 if (msg.equals("auth error") && m_settings.getServiceTryLoginDsTimes() < 3) {
						 	m_settings.addServiceTryLoginDsTimes();
						 	// The logout carries the auth id stored before this retry, because
						 	// setAuthId only runs after a later successful reply.
						 	PostDataType paramSID = new PostDataType("sid",m_settings.getAuthId());
							PostDataType[] pAry = { paramSID};
							HttpInitialLogoutDownloadStation logout = new HttpInitialLogoutDownloadStation(m_context,m_settings.getQdownloadLogOutURl() ,m_settings);
							// With AsyncTask's default serial executor, this logout is sent before
							// the login task queued just after it.
							logout.execute(pAry);				
							
							
							PostDataType postparamA = new PostDataType("admin","1");
							PostDataType[] paramAry = { postparamA};
							HttpInitialLoginAgainDownloadStation task =new HttpInitialLoginAgainDownloadStation(m_context, m_settings.getQdownloadLoginURl(),m_settings);
							task.execute(paramAry);
							// Returning here skips the authSid handling for this failed reply; the
							// new task handles its own reply.
							return;
					 }
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
				try {
					// This also runs when authMessage was missing, was not "auth error", or when
					// the retry limit was reached.
					authID = ret.getString("authSid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(authID !=null)
			{
				Parameter.authSid = authID;
				m_settings.setAuthId(authID);
				// The counter is reset only on success, so failed replies keep counting toward the
				// limit of 3.
				m_settings.clearServiceTryLoginDsTimes();
				updateAuthSid();
				
				//	Update newest allCookies, PHPSID, HG2 to db
				insertUpdateNowLogin();
			}
			}
		}
	}
	
	private void updateAuthSid() {
		// Every settings row whose NAS name, IP and user all match gets the new value.
		String whereClause = "Settings_NAS_Name = ? and Settings_IP = ? and Settings_UserID = ?";
		String[] whereArgs = { String.valueOf(m_settings.getNasName()), String.valueOf(m_settings.getNasIP()), String.valueOf(m_settings.getUserName()) };
		ContentValues cv = new ContentValues();
		// A null auth id is stored as an empty string rather than as null.
		if(m_settings.getAuthId()==null)
			cv.put("Settings_AuthSid", "");
		else
			cv.put("Settings_AuthSid", m_settings.getAuthId());
		m_context.getContentResolver().update(QGProvider.uriSettings, cv, whereClause, whereArgs);
	}
	private void insertUpdateNowLogin()
	{
		ContentValues cv = new ContentValues();
		// The fixed ID "1" keeps a single now-login row, which insertUpdateNowLoginUser presumably
		// inserts or overwrites.
		cv.put("NowLogin_ID", "1");
		cv.put("NowLogin_NasName", m_settings.getNasName());
		cv.put("NowLogin_IP", m_settings.getNasIP());
		cv.put("NowLogin_UserID", m_settings.getUserName());
		// The boolean is stored as the text "true" or "false".
		cv.put("NowLogin_HGisReady", String.valueOf(m_settings.getHappyGetStatusBoolean()));
		cv.put("NowLogin_AllCookies", Parameter.allCookies);
		cv.put("NowLogin_PhpSessionID", Parameter.PHPSESSIONID);
		cv.put("NowLogin_HG2", Parameter.HG2);

		DBUtilityAP.insertUpdateNowLoginUser(m_context, cv);
		DBUtilityAP.updateSettingsMotifyTime(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName());
	}
}
