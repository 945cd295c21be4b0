/*
 * Sends form fields as a URL-encoded POST to one fixed URL on a background thread, then copies the
 * session cookies from the reply into static fields of Parameter. It uses the SSL client on the
 * web server port when the setting is "1", and a plain client otherwise. It sends the stored
 * PHPSESSID as a cookie when one is present. A 200 reply yields the body text, any other status
 * yields the string "404", and a caught exception usually yields null. onPostExecute adds nothing
 * to the result.
 */
package com.zendavel.loginagain;

import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpInitialLoginAgainAsyncTask extends AsyncTask<PostDataType,Integer,String>{
	String TAG_NAME = HttpInitialLoginAgainAsyncTask.class.getSimpleName();
	/**
	 * Connect and read timeouts are each 5000 ms; they are applied to the client just before
	 * execute.
	 */
	private static final int timeoutConnection = 5000;
	private static final int timeoutSocket = 5000;
	GlobalSettingsApplication m_setting = null;
	String mNasUrl = "";
	int functionId = 0;

	public HttpInitialLoginAgainAsyncTask(String nasUrl , int funcId,GlobalSettingsApplication settings) {
		mNasUrl = nasUrl;
		functionId = funcId;
		m_setting = settings;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}


	@Override
	protected String doInBackground(PostDataType... params) {
		return postData(params);
	}

	/**
	 * Does the whole exchange on the calling thread; doInBackground only delegates here, so a
	 * direct call blocks the caller.
	 */
	public String postData(PostDataType[] valueAryToSend){
		InputStream is = null;
		String myEntity = null;

		DefaultHttpClient httpclient = null;
		// Only the exact string "1" selects the SSL client; any other value, including "0" or "",
		// gives a plain DefaultHttpClient.
		if (m_setting.getUseSSL().equals("1")) {
			// The cast lets the code below call setParams and getCookieStore, which the HttpClient
			// interface does not offer.
			httpclient = (DefaultHttpClient) MySSLSocketFactory.createMyHttpClient(m_setting.getWebServerPort());
  	    }else {
  	    	httpclient = new DefaultHttpClient();
  	    }
		  	    
		HttpPost httppost = new HttpPost(mNasUrl);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each PostDataType becomes one form field in array order; repeated names are sent as
			// repeated fields, and an empty array posts an empty body.
			for(PostDataType postdata:valueAryToSend){
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}

			httppost.setEntity(new UrlEncodedFormEntity(params));

			// The Cookie header is added only for a non-empty session id, so the first login goes
			// out without it.
			if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals(""))
	        	httppost.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
	        
			httpclient.setParams(httpParameters);
			
			HttpResponse response = httpclient.execute(httppost);
			// The three cookie fields are cleared as soon as any response arrives, so a non-200
			// reply leaves all of them empty.
			Parameter.PHPSESSIONID = "";
			Parameter.HG2 = "";
			Parameter.allCookies = "";
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				HttpEntity resEntity = response.getEntity();
				is = resEntity.getContent();
				Utility libUtility = new Utility();
				myEntity = libUtility.convertStreamToString(is);
				
				CookieStore cookieStore = httpclient.getCookieStore();
				final List<Cookie> cookies = cookieStore.getCookies();
				// Builds name=value; pairs from this client's cookie store, e.g. PHPSESSID=abc and
				// hg2=x give "PHPSESSID=abc;hg2=x;".
				for(int i=0; i < cookies.size();i++){
					Parameter.allCookies +=  cookies.get(i).getName()+"="+cookies.get(i).getValue()+";";

					if("PHPSESSID".equals(cookies.get(i).getName()))
					{
						Parameter.PHPSESSIONID = cookies.get(i).getValue();
					}		
					if(cookies.get(i).getName().equals("hg2"))
					{
						Parameter.HG2 = cookies.get(i).getValue();
					}
				}
				return myEntity;
			}else {
				// Every non-200 status, such as 500 or 403, is reported as the same "404" string.
				return "404";
			}
			
		}catch (ClientProtocolException e) {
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
	}
}
