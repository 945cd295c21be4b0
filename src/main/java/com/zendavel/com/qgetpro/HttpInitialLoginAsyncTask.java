/*
 * Performs a login POST to a server URL on a background thread and turns the reply into UI
 * feedback and shared login state. onPreExecute shows a cancellable progress dialog,
 * doInBackground hands off to postData, and onPostExecute dismisses the dialog and classifies the
 * returned string. postData builds the form body from the caller's pairs or from stored
 * credentials, depending on a version comparison. After each completed request it rewrites the
 * static cookie fields in Parameter. A good reply sets the login flag in GlobalSettingsApplication
 * and either shows a toast or starts GetQpkgInfoTask; failures finish an EditServer activity with
 * a message or show an alert.
 */
package com.zendavel.com.qgetpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.qpkgenable.GetQpkgInfoTask;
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
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInitialLoginAsyncTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener {

	String TAG_NAME = "HttpInitialLoginAsyncTask";
	/**
	 * Static, so every instance shares the context passed to the most recently constructed task;
	 * onPostExecute casts it to Activity in the EditServer case.
	 */
	static Context m_context;
	String m_sProgressing;
	GlobalSettingsApplication m_setting = null;
	String mNasUrl = "";
	/**
	 * Connection and read timeouts in milliseconds, applied only when a stored version string
	 * exists and the request is actually sent.
	 */
	private static final int timeoutConnection = 10000;
	private static final int timeoutSocket = 10000;
	private ProgressDialog m_progressDialog = null;
	String m_sPleaseWait;
	int functionId = 0;
	/**
	 * Used only to check that the activity is alive and not finishing before a dialog is shown;
	 * the dialogs themselves are built on m_context.
	 */
	private WeakReference<Activity> loginActivityWeakRef = null;
	/**
	 * Compared with Parameter.INNER_HAPPYGET2 after a non-error reply to choose between a login
	 * toast and starting GetQpkgInfoTask.
	 */
	private int mType=0;
	public HttpInitialLoginAsyncTask(Context ct, String postUrl,
			int funcId, GlobalSettingsApplication settings,
			WeakReference<Activity> ref,int type) {
		mNasUrl = postUrl;
		m_context = ct;
		functionId = funcId;
		m_setting = settings;
		loginActivityWeakRef = ref;
		mType=type;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Ids 1, 8, 2 and 3 all pick the same login message; any other id leaves m_sProgressing
		// null.
		if (functionId == 1 || functionId == 8) {
			m_sProgressing = m_context.getResources().getString(
					R.string.login_ds);
		} else if (functionId == 2) {
			m_sProgressing = m_context.getResources().getString(
					R.string.login_ds);
		} else if (functionId == 3) {
			m_sProgressing = m_context.getResources().getString(
					R.string.login_ds);
		}
		// Showing a dialog on a finishing activity would fail, so the progress dialog is skipped
		// then and m_progressDialog stays null.
		if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
		    m_progressDialog = ProgressDialog.show(m_context, null,
                    m_sProgressing, true);

            m_progressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task through onCancel, so onPostExecute is not
            // called for this run.
            m_progressDialog.setOnCancelListener(this);
		}
	}

	@Override
	protected String doInBackground(PostDataType... params) {
		return postData(params);
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (m_progressDialog != null) {
				m_progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(
						R.string.re_connect));

				dialog.setNeutralButton(
						m_context.getResources().getString(R.string.str_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancel(false);
							}
						});
				dialog.show();
			}
			return;
		}

		// "404" marks a login that got no reply or no 200 status
		if (result != null && !result.equals("") && !result.equals("404")) {
			DebugLog.log("result:" + result);
			// Replies are read as plain text when compareHGVersion returns -1 for "2.2.99c"
			// against the stored version, and as JSON with a "code" field otherwise; postData uses
			// the same test to choose the form fields.
			if (m_setting.getHappyGet2Version() != null
					&& !m_setting.getHappyGet2Version().equals("")
					&& m_setting.compareHGVersion("2.2.99c", m_setting.getHappyGet2Version()) == -1) {
				// Substring checks on the raw reply: any occurrence of "true" or "already" counts
				// as logged in.
				if (result.contains("true") || result.contains("already")) {
					m_setting.setHappyGetLoginSuccess(true);
				} else {
					m_setting.setHappyGetLoginSuccess(false);
				}
				if (result.contains("false")) {
					// A reply containing "false" only stops the flow when the status flag in
					// settings is set; otherwise it goes on to the JSON and toast steps below.
					if (m_setting.getHappyGetStatusBoolean()) {
						// An EditServer context receives a result intent carrying the
						// account/password error and is finished instead of being shown an alert.
						if (m_context
								.getClass()
								.getName()
								.equals("com.zendavel.login.servermanager.EditServer")) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra(
									"result",
									m_context.getResources().getString(
											R.string.errorAccountPwd));
							((Activity) m_context).setResult(Activity.RESULT_OK,
									returnIntent);
							((Activity) m_context).finish();
						} else {
							if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										m_context);
								dialog.setMessage(m_context.getResources()
										.getString(R.string.errorAccountPwd));

								dialog.setNeutralButton(
										m_context.getResources().getString(
												R.string.str_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												cancel(false);
											}
										});
								dialog.show();
							}
						}
						return;
					}
				}
			} else {
				// Success only when the JSON "code" equals "0"; a non-JSON reply such as
				// "notInstall" (returned when no version is stored) fails to parse and leaves the
				// flag false.
				m_setting.setHappyGetLoginSuccess(false);
				try {
					if (new JSONObject(result).getString("code").equals("0")) {
						m_setting.setHappyGetLoginSuccess(true);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Credentials from the reply are copied into Parameter's static fields only for a
				// login.php call under hg2/api that reports RESULT_OK.
				if (jsonObject != null
						&& jsonObject.getString(Parameter.result).equals(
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
				if(mType==Parameter.INNER_HAPPYGET2){
					if(m_setting.getHappyGetLoginSuccess()){
						Toast.makeText(m_context, m_context.getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(m_context, m_context.getString(R.string.loginFail), Toast.LENGTH_SHORT).show();
					}
				}else{

				// Apart from the early return above, every reply that reaches this branch, a
				// failed login included, starts GetQpkgInfoTask unless mType selects the toast.
				new GetQpkgInfoTask(m_context,
						m_setting.getDownloadStationQpkgInfo(), m_setting,
						Parameter.DOWNLOADSTATION, null).execute();

				}

		} else {
			// Reached for null, empty or "404"; null comes from protocol, I/O and other exceptions
			// in postData.
			if (m_context.getClass().getName()
					.equals("com.zendavel.login.servermanager.EditServer")) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",
						m_context.getResources()
								.getString(R.string.connect_error));
				((Activity) m_context).setResult(Activity.RESULT_OK, returnIntent);
				((Activity) m_context).finish();
			} else {
				if (loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing()) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							m_context);

					dialog.setMessage(m_context.getResources().getString(
							R.string.connect_error));

					dialog.setNeutralButton(
							m_context.getResources().getString(R.string.str_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cancel(false);
								}
							});
					dialog.show();
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	public String postData(PostDataType[] valueAryToSend) {
		String content = null;

		DefaultHttpClient httpclient;
		// The setting "1" selects the client from MySSLSocketFactory on the web server port;
		// otherwise a default client is used.
		if (m_setting.getUseSSL().equals("1")) {
			httpclient = (DefaultHttpClient) MySSLSocketFactory
					.createMyHttpClient(m_setting.getWebServerPort());
		} else {
			httpclient = new DefaultHttpClient();
		}

		DebugLog.log(mNasUrl);
		HttpPost httppost = new HttpPost(mNasUrl);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// With no stored version string nothing is sent and "notInstall" is returned.
			if (m_setting.getHappyGet2Version() != null
					&& !m_setting.getHappyGet2Version().equals("")) {
				if (m_setting.compareHGVersion("2.2.99c", m_setting.getHappyGet2Version()) == -1) {
					for (PostDataType postdata : valueAryToSend) {
						params.add(new BasicNameValuePair(postdata.name,
								postdata.value));
					}
				} else {
					// On this side of the version test the caller's pairs are ignored and only the
					// stored user name and encoded password are posted.
					params.add(new BasicNameValuePair("user", m_setting
							.getUserName()));
					params.add(new BasicNameValuePair("pwd", m_setting
							.getBase64Pswd()));

				}

				httppost.setEntity(new UrlEncodedFormEntity(params));
				// Resends the session id kept from an earlier request, if there is one.
				if (Parameter.PHPSESSIONID != null
						&& !Parameter.PHPSESSIONID.equals("")) {
					httppost.setHeader("Cookie", "PHPSESSID="
							+ Parameter.PHPSESSIONID);
				}
				httpclient.setParams(httpParameters);
				HttpResponse response = httpclient.execute(httppost);
				// The shared cookie fields are cleared once any response arrives, whatever its
				// status, so a non-200 reply leaves them empty; they keep their values if execute
				// throws.
				Parameter.PHPSESSIONID = "";
				Parameter.HG2 = "";
				Parameter.allCookies = "";

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					content = new Utility().convertStreamToString(is);
					CookieStore mCookieStore = httpclient.getCookieStore();
					List<Cookie> cookies = mCookieStore.getCookies();
					// Rebuilds allCookies as name=value; for each cookie, e.g. PHPSESSID=s and
					// hg2=h give PHPSESSID=s;hg2=h;, and picks out the two session values.
					for (int i = 0; i < cookies.size(); i++) {
						Parameter.allCookies += cookies.get(i).getName()
								+ "=" + cookies.get(i).getValue() + ";";

						if ("PHPSESSID".equals(cookies.get(i).getName())) {
							Parameter.PHPSESSIONID = cookies.get(i).getValue();
						}
						if (cookies.get(i).getName().equals("hg2"))
							Parameter.HG2 = cookies.get(i).getValue();
					}
				} else {
					content = "404";
				}

			} else {
				content = "notInstall";
			}
		} catch (NoHttpResponseException e) {
			e.printStackTrace();
			DebugLog.log(e.toString());
			content = "404";
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			DebugLog.log(e.toString());
			content = "404";
		} catch (ClientProtocolException e) {
			DebugLog.log(e.toString());
			content = null;
		} catch (IOException e) {
			e.printStackTrace();
			DebugLog.log(e.toString());
			content = null;
		} catch (Exception e) {
			DebugLog.log(e.toString());
			e.printStackTrace();
		}

		return content;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(false) does not interrupt postData; it only keeps onPostExecute from running for
		// this result.
		cancel(false);

	}

	/**
	 * Stores the current login state under NowLogin_ID 1: the status flag as a string and the
	 * three static cookie values, so it reflects whatever the last postData left there.
	 */
	private void insertUpdateNowLogin() {
		ContentValues cv = new ContentValues();
		cv.put("NowLogin_ID", "1");
		cv.put("NowLogin_HGisReady",
				String.valueOf(m_setting.getHappyGetStatusBoolean()));
		cv.put("NowLogin_AllCookies", Parameter.allCookies);
		cv.put("NowLogin_PhpSessionID", Parameter.PHPSESSIONID);
		cv.put("NowLogin_HG2", Parameter.HG2);
		DBUtilityAP.insertUpdateNowLoginUser(m_context, cv);
	}
}
