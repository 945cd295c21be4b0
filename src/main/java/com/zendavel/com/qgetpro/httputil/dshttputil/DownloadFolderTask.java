/*
 * Loads the list of Download Station share folders into a spinner, with the current download
 * folder selected. doInBackground takes the full request URL as its first argument and returns the
 * response body, and onPreExecute and onPostExecute toggle the optional progress bar around it. On
 * "success", the "shareName" array fills a new adapter, and "dlFolder" picks the selected row and
 * sets the path text. On failure the spinner is emptied and disabled. An errCode of "903" then
 * drives the login-retry counter in m_settings; otherwise a toast is shown.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.HttpInitialLoginAgainDownloadStation;
import com.zendavel.loginagain.LogoutDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFolderTask extends AsyncTask<String, Integer, String> {

	private Context m_context = null;
	private Spinner m_spinner = null;
	private TextView m_dsPathTextView = null;
	/**
	 * Gives httpGet its SSL choice and port, and holds the login-retry counter shared with other
	 * tasks.
	 */
	GlobalSettingsApplication m_settings;
	private ProgressBar m_progress = null;

	public DownloadFolderTask(Context context, Spinner spinner,
			TextView dsPathTextView, GlobalSettingsApplication settings,
			ProgressBar progress) {
		m_context = context;
		m_spinner = spinner;
		m_settings = settings;
		m_dsPathTextView = dsPathTextView;
		m_progress = progress;

	}

	@Override
	protected String doInBackground(String... params) {
		// Only params[0] is used, and it must be the complete URL, since no query string is added
		// here.
		return httpGet(params[0]);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPostExecute(String result) {

		// The progress bar is optional and is hidden before parsing, so it goes away on every
		// outcome.
		if ( m_progress != null)
			m_progress.setVisibility(View.GONE);

		try {

			// An empty body from a failed request throws here and ends in the JSONException branch
			// below.
			JSONObject jsonObj = new JSONObject(result);
			DebugLog.log(result);
			String jsonValue = jsonObj.getString("result");
			if (jsonValue.equals("success")) {

				JSONArray jsonAry = jsonObj.getJSONArray("shareName");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						m_context, android.R.layout.simple_spinner_item);

				// If dlFolder matches no share, the selection stays on the first row; with
				// duplicates the last match wins, e.g. shares [A,B,C] and dlFolder B give position
				// 1.
				int default_pos = 0;
				int len = jsonAry.length();
				for (int i = 0; i < len; i++) {
					adapter.add(jsonAry.getString(i));

					if (jsonAry.getString(i).equals(
							jsonObj.getString("dlFolder")))
						default_pos = i;

				}
				// The path text shows dlFolder with a leading slash, e.g. Download becomes
				// /Download, even when it is not in the list.
				String path = "/" + jsonObj.getString("dlFolder");
				m_dsPathTextView.setText(path);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				if (m_spinner != null) {
					m_spinner.setAdapter(adapter);
					m_spinner.setSelection(default_pos);
					m_spinner.setEnabled(true);
				}
			} else {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						m_context, android.R.layout.simple_spinner_item);

				m_spinner.setAdapter(adapter);
				m_spinner.setEnabled(false);
				// result is already known not to be "success" here; the retry runs only for
				// exactly "failure" with errCode "903", and a missing errCode throws into the
				// catch below.
				if (jsonObj.getString("result").equals("failure")
						&& jsonObj.getString("errCode").equals("903")) {
					m_settings.addServiceTryLoginDsTimes();
					// Attempts below 4 start a new login with admin=1, the 4th shows the logout
					// dialog, and later ones do nothing.
					if (m_settings.getServiceTryLoginDsTimes() < 4) {
						PostDataType postparamA = new PostDataType("admin",
								"1");
						PostDataType[] paramAry = new PostDataType[1];
						paramAry[0] = postparamA;
						HttpInitialLoginAgainDownloadStation httpLoginDS = new HttpInitialLoginAgainDownloadStation(
								m_context, m_settings.getQdownloadLoginURl(),
								m_settings);
						httpLoginDS.execute(paramAry);
					} else if (m_settings.getServiceTryLoginDsTimes() == 4) {
						LogoutDialog.show(m_context);
					} else if (m_settings.getServiceTryLoginDsTimes() > 4) {

					}

				} else {
					Toast.makeText(m_context, m_context.getResources().getString(R.string.btSearchEnableContext),
					Toast.LENGTH_LONG).show();
					
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context,
					android.R.layout.simple_spinner_item);

			m_spinner.setAdapter(adapter);
			m_spinner.setEnabled(false);
			Toast.makeText(m_context, R.string.btSearchEnableContext,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if ( m_progress != null){
			// The bar is shown only while the spinner is still empty, so refreshing an already
			// filled spinner shows no progress.
			if( m_spinner.getCount() == 0)
				m_progress.setVisibility(View.VISIBLE);
		}

	}

	private String httpGet(String httpUrl) {
		HttpGet httpRequest = new HttpGet(httpUrl);
		String strResult = "";

		try {
			HttpClient httpclient;
			if (m_settings.getUseSSL().equals("1")) {
				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
			} else {
				httpclient = new DefaultHttpClient();
			}

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// Unlike the other tasks here, the body is read whatever the status code, so an error
			// page reaches onPostExecute and fails JSON parsing unless it is itself JSON.
			strResult = EntityUtils.toString(httpResponse.getEntity());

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
