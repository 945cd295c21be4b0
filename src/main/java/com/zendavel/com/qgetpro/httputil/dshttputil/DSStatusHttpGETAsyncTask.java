/*
 * Fetches service status from a Download Station URL in the background and stores it in the local
 * database. doInBackground builds a GET URL from the name/value pairs. httpGet returns the
 * response body, or "" on a non-200 reply or any exception. onPostExecute then hands that body, on
 * the UI thread, to writeJsonEnDataToDB. That method reads the "service" array and copies the
 * "bt", "http" and "ftp" statuses into one DSEnvironmentInfo saved through DBUtilityAP.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.content.Context;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.dsdatatype.DSEnvironmentInfo;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;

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

public class DSStatusHttpGETAsyncTask extends AsyncTask<PostDataType, Integer, String> {

	Context m_context = null;
	String m_requestUrl = "";
	/**
	 * Supplies the SSL flag and port that httpGet uses to pick its HTTP client.
	 */
	GlobalSettingsApplication m_settings = null;

	public DSStatusHttpGETAsyncTask(Context context, String requestUrl, GlobalSettingsApplication setting){
		m_context = context;
		m_requestUrl = requestUrl;
		m_settings = setting;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try{
			DebugLog.log("result:" + result );
			// The empty string from a failed request does not parse; the exception is swallowed
			// here and writeJsonEnDataToDB still runs, where the same parse is caught again.
			JSONObject jsonObj = new JSONObject(result);
			String errCode = jsonObj.getString("errCode");
		}catch(Exception e){

		}
		writeJsonEnDataToDB( result);

	}

	@Override
	protected String doInBackground(PostDataType... valueAryToSend) {
		String httpUrl = m_requestUrl;

		// Appends the parameters as a query string
		for (int i = 0; i < valueAryToSend.length; i++) {
			// With pairs (a,1),(b,2) and URL u the result is u?a=1&b=2; names and values are
			// appended as given, without encoding.
			if (i == 0) {
				httpUrl += "?" + valueAryToSend[i].name + "="
						+ valueAryToSend[i].value;
			} else {

				httpUrl += "&" + valueAryToSend[i].name + "="
						+ valueAryToSend[i].value;
			}

		}
		return httpGet(httpUrl);
	}

	private String httpGet(String httpUrl) {
		HttpGet httpRequest = new HttpGet(httpUrl);
		String strResult = "";

		try {
			HttpClient httpclient;
			// Only the string "1" selects the SSL client built for the configured port; any other
			// value uses a plain DefaultHttpClient.
			if (m_settings.getUseSSL().equals("1")) {
				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
			} else {
				httpclient = new DefaultHttpClient();
			}

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Bodies of non-200 responses are dropped, so the caller sees "" exactly as for a
			// network failure.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.getStackTrace();
		} catch (IOException e) {
			e.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return strResult;
	}

	private void writeJsonEnDataToDB(String jStr) {
		try {
			JSONObject jsonObjMain = new JSONObject(jStr);

			// getString returns any value as text, so this only skips a JSON null, which reads as
			// "null"; a missing key throws JSONException and ends the method before anything is
			// saved.
			String taskValueNullString = jsonObjMain.getString("service");
			DSEnvironmentInfo entry = new DSEnvironmentInfo();
			if (!taskValueNullString.equalsIgnoreCase("null")) {
				JSONArray jsonArray = jsonObjMain.getJSONArray("service");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					String name = jsonObj.getString("name");
					String status = jsonObj.getString("status");
					// Other names are ignored, a repeated name overwrites the earlier status, and
					// a name that never appears leaves that field unset by this loop.
					if (name.equals("bt"))
						entry.setBtStatus(status);
					else if (name.equals("http"))
						entry.setHttpStatus(status);
					else if (name.equals("ftp"))
						entry.setFtpStatus(status);
				}
				// Runs once after the loop, so an empty array still saves an entry with no
				// statuses set.
				DBUtilityAP.insertUpdateDSEnvironment(m_context, entry);
			}
		}catch ( JSONException e) {
			  e.printStackTrace();
		 } 
		 
	}
		
	
}
