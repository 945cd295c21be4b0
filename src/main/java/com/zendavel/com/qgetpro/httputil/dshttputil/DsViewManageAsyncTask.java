/*
 * Sends one management operation to Download Station and reports through a Handler whether it
 * succeeded. doInBackground URL-encodes each value into a GET query string. httpGet returns the
 * body of a 200 response, or "" otherwise. onPostExecute packs the outcome into a Bundle with
 * "result" and "operation", plus "idList" when given. The operation string and id list from the
 * constructor are copied back unchanged into that message.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DsViewManageAsyncTask extends
		AsyncTask<PostDataType, Integer, String> {

	private Handler mHandler = null;
	private String mOperation = "";
	private String mRequestUrl = "";
	private GlobalSettingsApplication m_settings = null;
	/**
	 * Ids the operation applied to; they are added to the reply only when non-empty, so a receiver
	 * must allow "idList" to be absent.
	 */
	private ArrayList<String> mIdList = null;

	public DsViewManageAsyncTask(Handler handler, String operation,
			String requestUrl, GlobalSettingsApplication settings,
			ArrayList<String> idList) {

		mHandler = handler;
		mOperation = operation;
		mRequestUrl = requestUrl;
		m_settings = settings;
		mIdList = idList;

	}

	@Override
	protected String doInBackground(PostDataType... postData) {

		String httpUrl = mRequestUrl;

		// Appends the parameters as a query string
		for (int i = 0; i < postData.length; i++) {
			// "?" goes before the first pair and "&" before the rest; values are URL-encoded
			// (a null value stays "null").
			if (i == 0) {
				httpUrl += "?" + postData[i].name + "=" + Uri.encode(postData[i].value);
			} else {

				httpUrl += "&" + postData[i].name + "=" + Uri.encode(postData[i].value);
			}

		}

		return httpGet(httpUrl);

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Stays false for an empty body, bad JSON, a missing "result" key, or any result other
		// than "success".
		boolean success = false;
		if (result != null && !result.equals("")) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String dsResult = jsonObj.getString("result");

				if (dsResult.equals("success"))
					success = true;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("result", success);
		bundle.putString("operation", mOperation);
		if (mIdList != null && mIdList.size() != 0) {
			bundle.putStringArrayList("idList", mIdList);

		}
		// The message carries only its data bundle, with what left at 0; when the handler is null
		// nothing is sent.
		Message msg = new Message();
		msg.setData(bundle);
		if (mHandler != null)
			mHandler.sendMessage(msg);

	}

	private String httpGet(String httpUrl) {
		HttpGet httpRequest = new HttpGet(httpUrl);
		String strResult = "";

		try {

			HttpClient httpclient;
			// Only "1" selects the SSL client for the configured port; any other value uses
			// DefaultHttpClient.
			if (m_settings.getUseSSL().equals("1")) {
				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
			} else
				httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			// The connection manager is shut down only when execute returns normally; an exception
			// skips this line.
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.getStackTrace();
		} catch (IOException e) {
			e.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return strResult;

	}

}
