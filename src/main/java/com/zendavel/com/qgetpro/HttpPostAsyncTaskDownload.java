/*
 * Posts caller-supplied form pairs to a server URL on a background thread, shows a progress dialog
 * while it runs, and reports the outcome as a toast. postData picks an SSL or default client from
 * settings, attaches the stored PHPSESSID cookie, and on a 200 reply appends the response cookies
 * to Parameter.allCookies. onPostExecute counts a JSON reply whose function and result fields
 * match the expected values as success. For other replies it may store credentials, and for error
 * codes 903 and 907 it asks EnableLoginMachine to log in again or enable login before reporting
 * failure.
 */
package com.zendavel.com.qgetpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.admin.EnableLoginMachine;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostAsyncTaskDownload extends AsyncTask<PostDataType, Integer, String> {


	String TAG_NAME = "HttpPostAsyncTaskDownload";
	Context m_context;
	String m_sProgressing;
	GlobalSettingsApplication m_settings;
	String mNasUrl = "";
	private ProgressDialog m_progressDialog = null;
	String m_sPleaseWait;
	int functionId = 0;

	private WeakReference<Activity> mActivityWeakRef = null;

	public HttpPostAsyncTaskDownload(Context ct, String postUrl,
			int funcId, GlobalSettingsApplication settings, Activity mActivity) {
		mNasUrl = postUrl;
		m_context = ct;
		functionId = funcId;
		m_settings = settings;
		// Only the activity is held weakly; m_context stays a strong reference and is what the
		// dialog and toasts use.
		mActivityWeakRef = new WeakReference<Activity>(mActivity);
		DebugLog.log("mNasUrl:" + mNasUrl);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Every listed id yields the same Progressing text; other ids leave it null.
		if (functionId == 1 || functionId == 8) {
			m_sProgressing = m_context.getResources().getString(
					R.string.Progressing);
		} else if (functionId == 2) {
			m_sProgressing = m_context.getResources().getString(
					R.string.Progressing);
		} else if (functionId == 3) {
			m_sProgressing = m_context.getResources().getString(
					R.string.Progressing);
		}
		if (mActivityWeakRef.get() != null
				&& !mActivityWeakRef.get().isFinishing()) {
			// No cancel listener is set here, so dismissing the dialog does not cancel the task.
			m_progressDialog = ProgressDialog.show(m_context, null,
					m_sProgressing, true);
		}
	}

	@Override
	protected String doInBackground(PostDataType... params) {
		return postData(params);
	}

	@Override
	protected void onPostExecute(String result) {

		// Null (from a failed request) and empty replies are reported as failure at once; a
		// non-200 "404" is not empty and goes on to JSON parsing below.
		if (result != null && !result.equals("")) {
			DebugLog.log("result:" + result);
		} else {
			if (mActivityWeakRef.get() != null
					&& !mActivityWeakRef.get().isFinishing()) {
				m_progressDialog.dismiss();
			}
			showDialog(m_context.getResources()
					.getString(R.string.addTaskFail));
			return;
		}

		JSONObject jsonObject = null;
		String functionStr = "";
		String resultStr = "";
		// If the reply is not JSON, e.g. "404", both strings stay empty and jsonObject stays null,
		// so the flow ends at the generic failure toast.
		try {
			jsonObject = new JSONObject(result);
			functionStr = jsonObject.getString(Parameter.function);
			resultStr = jsonObject.getString(Parameter.result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Success needs both the function name and the result value to match.
		if (functionStr.equals(Parameter.function_DownloadStation)
				&& resultStr.equals(Parameter.result_success)) {
			if (mActivityWeakRef.get() != null
					&& !mActivityWeakRef.get().isFinishing()) {
				m_progressDialog.dismiss();
			}
			showDialog(m_context.getResources().getString(R.string.addTaskSuccess));
		} else {
			if (jsonObject != null) {
				try {
					if (jsonObject.getString(Parameter.result).equals(
							Parameter.RESULT_OK)
							&& mNasUrl.contains("hg2/api")
							&& mNasUrl.contains("login.php")) {
						Parameter.pwdStr = jsonObject
								.getString(Parameter.PWD_TAG);
						Parameter.usrStr = jsonObject
								.getString(Parameter.USR_TAG);

					}
				} catch (JSONException e) {

					e.printStackTrace();

				}
				try {
					String errCode = new JSONObject(result)
							.getString("errCode");
					// 903 starts a fresh login and 907 enables login through EnableLoginMachine;
					// both still report failure for this request.
					if (errCode.equals("903")) {
						if (mActivityWeakRef.get() != null
								&& !mActivityWeakRef.get().isFinishing()) {
							m_progressDialog.dismiss();
						}
						EnableLoginMachine eM = new EnableLoginMachine(
								m_context, m_settings);
						eM.loginDS(null);
						showDialog(m_context.getResources().getString(
								R.string.addTaskFail));
						return;
					} else if (errCode.equals("907")) {
						if (mActivityWeakRef.get() != null
								&& !mActivityWeakRef.get().isFinishing()) {
							m_progressDialog.dismiss();
						}
						EnableLoginMachine eM = new EnableLoginMachine(
								m_context, m_settings);
						eM.enableLoginDS();
						showDialog(m_context.getResources().getString(
								R.string.addTaskFail));
						return;
					}
				} catch (Exception e) {
				    // no error code in the response
				}

			}

			if (mActivityWeakRef.get() != null
					&& !mActivityWeakRef.get().isFinishing()) {
				m_progressDialog.dismiss();
			}
			showDialog(m_context.getResources().getString(R.string.addTaskFail));
		}

	}

	/**
	 * Despite its name it shows a short toast, not a dialog.
	 */
	private void showDialog(String Msg) {
		Toast.makeText(m_context, Msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	public String postData(PostDataType[] valueAryToSend) {
		String content = null;
		DefaultHttpClient httpclient;
		if (m_settings.getUseSSL().equals("1")) {

			httpclient = (DefaultHttpClient) MySSLSocketFactory
					.createMyHttpClient(m_settings.getPortNum());
		} else {

			httpclient = new DefaultHttpClient();
		}

		HttpPost httppost = new HttpPost(mNasUrl);
		// Logs only whether an auth id exists, not its value.
		DebugLog.log("authsid set:" + (m_settings.getAuthId() != null));

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			for (PostDataType postdata : valueAryToSend) {
				// Only the field name is logged, never its value.
				DebugLog.log(postdata.name + ":");
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}

			httppost.setEntity(new UrlEncodedFormEntity(params));
			// Reuses the static session id kept in Parameter from an earlier request.
			if (Parameter.PHPSESSIONID != null
					&& !Parameter.PHPSESSIONID.equals("")) {
				httppost.setHeader("Cookie", "PHPSESSID="
						+ Parameter.PHPSESSIONID);
			}
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				content = new Utility().convertStreamToString(is);
				CookieStore mCookieStore = httpclient.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				// allCookies is appended to without being reset here; pairs are joined by ";" and
				// the loop stops at PHPSESSID, so [a=1, PHPSESSID=s, b=2] adds a=1;PHPSESSID=s;
				// and never reaches b.
				for (int i = 0; i < cookies.size(); i++) {
					Parameter.allCookies += cookies.get(i).getName() + "="
							+ cookies.get(i).getValue();
					if (i < cookies.size() - 1)
						Parameter.allCookies += ";";

					if ("PHPSESSID".equals(cookies.get(i).getName())) {
						Parameter.PHPSESSIONID = cookies.get(i).getValue();
						break;

					}

				}
			} else {
				content = "404";
			}

		} catch (NoHttpResponseException e) {
			e.printStackTrace();
			content = "404";
		} catch (ClientProtocolException e) {

			content = null;
		} catch (IOException e) {

			content = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

}
