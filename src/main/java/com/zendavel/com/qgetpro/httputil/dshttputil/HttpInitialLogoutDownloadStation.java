/*
 * Posts a logout form to the NAS off the UI thread and ignores the reply. It is started before a
 * fresh login when a session has expired. postData uses the settings' SSL flag to pick the client,
 * applies 5-second connect and read timeouts, and returns the body or null. onPostExecute does
 * nothing with it, so a failed logout goes unnoticed.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.content.Context;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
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

public class HttpInitialLogoutDownloadStation extends AsyncTask<PostDataType, Integer, String>
{
	Context m_context=null;
	GlobalSettingsApplication m_settings=null;
	String mNasUrl="";
	private final static int timeoutConnection = 5000;
	private final static int timeoutSocket = 5000;
	PostDataType[] temp = null;

	public HttpInitialLogoutDownloadStation(Context ct,String postUrl,GlobalSettingsApplication settings)
	{
		mNasUrl = postUrl;
		m_context = ct;
		m_settings = settings;
	}

	protected void onPreExecute ()
	{
		super.onPreExecute();
	}
	protected String doInBackground(PostDataType... params)
	{
		// The result only reaches onPostExecute, which drops it; callers get no outcome.
		return postData(params);
	}
	protected void onPostExecute (String result)
	{
		super.onPostExecute(result);
	}
	public String postData(PostDataType[] valueAryToSend)
    {
		String content = null;
		HttpClient httpclient= null;
		// The settings' SSL flag "1" selects the client for the configured port, and any other
		// value uses plain HTTP.
		if (m_settings.getUseSSL().equals("1"))
		{
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		}
		else
		{
			httpclient = new DefaultHttpClient();
		}
		// The URL is given at construction, and each parameter becomes one form field. For
		// example, a single ("sid", id) pair posts "sid=<id>".
		HttpPost httppost = new HttpPost(mNasUrl);
        HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        try
        {
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (PostDataType postdata : valueAryToSend) {
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }
			httppost.setEntity(new UrlEncodedFormEntity(params));
 	       	((DefaultHttpClient) httpclient).setParams(httpParameters);
			// Any status code is accepted. The body is read as-is, and any exception leaves
			// content null.
			HttpResponse response = httpclient.execute(httppost);
 			InputStream is = response.getEntity().getContent();
			content = new Utility().convertStreamToString(is);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			content = null;
		} catch (IOException e) {
			e.printStackTrace();
			content = null;
		}catch (Exception e){
			e.printStackTrace();
		}
		return content;
	}
}
