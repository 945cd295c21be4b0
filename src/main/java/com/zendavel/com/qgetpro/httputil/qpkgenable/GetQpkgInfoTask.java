/*
 * Asks the NAS over HTTP or HTTPS about one package, reads its version, installed and enabled
 * state plus an authPassed flag from the XML reply, then decides on the UI thread what to do next.
 * onPreExecute shows a cancellable progress dialog. doInBackground posts the form fields through
 * postData, and getCDATA fills the flag fields from the reply. onPostExecute dismisses the dialog
 * and dispatches on mType to one of four handlers. Each handler stores the version and then shows
 * a toast or an enable dialog, or starts the next task in the chain. The flag fields are written
 * on the worker thread and read only after AsyncTask hands control back to the UI thread.
 */
package com.zendavel.com.qgetpro.httputil.qpkgenable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.admin.HttpWebServerAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.CheckDsAuthIdAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.HttpInitialLoginDownloadStation;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.LogoutDialog;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements OnCancelListener so that cancelling the progress dialog cancels this task.
 */
public class GetQpkgInfoTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener {

	private Context m_context = null;
	private String mNasUrl = null;
	private GlobalSettingsApplication m_settings = null;
	/**
	 * Weak reference to the same context, cast to Activity, so the constructor fails with a
	 * ClassCastException for a non-Activity context; used to check the activity is still alive
	 * before any dialog is shown.
	 */
	private WeakReference<Activity> loginActivityWeakRef = null;
	private ProgressDialog m_progressDialog = null;

	// vars
	private String versionString = "";
	/**
	 * Selects the onPostExecute branch; a value matching none of the four Parameter constants only
	 * dismisses the dialog and logs.
	 */
	private int mType = 0;
	/**
	 * Defaults matter when the reply is empty or fails to parse: the package then counts as not
	 * installed, enabled and authenticated.
	 */
	private boolean isWebAppInstall = false;
	private boolean isWebAppEnable = true;
	private boolean isAuthPassed = true;
	/**
	 * User and password fields built in the constructor; this task posts whatever execute()
	 * receives, and pAry is only forwarded to HttpWebServerAsyncTask.
	 */
	PostDataType[] pAry = null;

	// Handler
	private Handler mHandler;

	public GetQpkgInfoTask(Context ct, String posturl, GlobalSettingsApplication settings, int type, Handler handler) {
		m_context = ct;
		mNasUrl = posturl;
		m_settings = settings;
		loginActivityWeakRef = new WeakReference<Activity>((Activity) m_context);
		mType = type;
		mHandler = handler;

		final int pSize = 2;
		PostDataType user = new PostDataType("user", m_settings.getUserName());
		PostDataType pwd = new PostDataType("pwd", m_settings.getPasswd());
		pAry = new PostDataType[pSize];
		pAry[0] = user;
		pAry[1] = pwd;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Dismiss progressdialog
		try {
			// m_progressDialog stays null when onPreExecute found the activity finishing, hence
			// the check.
			if (m_progressDialog != null)
				m_progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			if (loginActivityWeakRef.get() != null && loginActivityWeakRef.get().isFinishing() == false) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GetQpkgInfoTask.this.cancel(false);
					}
				});
				dialog.show();
			}
			return;
		}
		Log.v("GetQpkgInfoTask", "isWebAppInstall:" + isWebAppInstall + ",isWebAppEnable:" + isWebAppEnable + ",isAuthPassed:" + isAuthPassed);

		// check the result type
		if (mType == Parameter.HAPPYGET2) {
			typeHappyGet2();

		} else if (mType == Parameter.INNER_HAPPYGET2) {
			typeInnerHappyGet2();

		} else if (mType == Parameter.DOWNLOADSTATION) {
			typeDownloadStation();

		} else if (mType == Parameter.INNER_DOWNLOADSTATION) {
			typeInnerDownloadStation();

		}
	}

	// HappyGet2
	private void typeHappyGet2() {
		m_settings.setHappyGet2Version(versionString);
		DBUtilityAP.updateSettingsHGVersion(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(), versionString);

		if (isWebAppInstall == false) {
			Toast.makeText(m_context, m_context.getResources().getString(R.string.nas_check_hg), Toast.LENGTH_LONG).show();
			// execute() with no arguments gives an empty varargs array, so postData sends an empty
			// form body.
			new GetQpkgInfoTask(m_context, m_settings.getDownloadStationQpkgInfo(), m_settings, Parameter.DOWNLOADSTATION, null).execute();
		} else {
			if (isWebAppEnable == false) {
				// Stays -1 when no settings row exists; only a stored 1 suppresses the dialog.
				int remind = -1;
				Cursor settingCur = DBUtilityAP.getSettings(m_context, m_settings.getNasIP(), m_settings.getUserName(), m_settings.getNasName());
				if (settingCur != null && settingCur.getCount() != 0) {
					settingCur.moveToFirst();
					remind = settingCur.getInt(settingCur.getColumnIndex("Settings_NotRemindHgEnable"));
				}
				if (settingCur != null)
					settingCur.close();
				if (remind == 1) {
					DebugLog.log("remind:" + remind);
					new GetQpkgInfoTask(m_context, m_settings.getDownloadStationQpkgInfo(), m_settings, Parameter.DOWNLOADSTATION, null).execute();
				} else {
					showHGEnableDialog(mType, m_context.getResources().getString(R.string.doYouWantEnableIt));
				}
			} else {
				new HttpWebServerAsyncTask(m_context, m_settings.getWebServerUrl(), m_settings, loginActivityWeakRef, mType).execute(pAry);
			}
		}
	}

	/**
	 * Like typeHappyGet2 but does not chain to Download Station and ignores the not-remind
	 * setting.
	 */
	private void typeInnerHappyGet2() {
		m_settings.setHappyGet2Version(versionString);
		DBUtilityAP.updateSettingsHGVersion(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(), versionString);
		if (isWebAppInstall == false) {
			Toast.makeText(m_context, m_context.getResources().getString(R.string.nas_check_hg), Toast.LENGTH_LONG).show();
		} else {
			if (isWebAppEnable == false) {
				showHGEnableDialog(mType, m_context.getResources().getString(R.string.doYouWantEnableLoginIt));
			} else {
				new HttpWebServerAsyncTask(m_context, m_settings.getWebServerUrl(), m_settings, loginActivityWeakRef, mType).execute(pAry);
			}
		}
	}

	// Downloadstation
	private void typeDownloadStation() {
		m_settings.setDownloadStationVersion(versionString);
		DBUtilityAP.updateSettingsDSVersion(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(),
				versionString);
		if (isWebAppInstall == false) {
			Toast.makeText(m_context, m_context.getResources().getString(R.string.btSearchEnableContext), Toast.LENGTH_LONG).show();
		} else {
			if (isWebAppEnable == false) {
				showDSEnableDialog(mType, m_context.getResources().getString(R.string.doYouWantEnableIt));
				return;
			}
		}
		new CheckDsAuthIdAsyncTask(m_context, m_settings.getCheckDSAuthIdUrl(), m_settings, loginActivityWeakRef)
				.execute(new PostDataType[0]);
	}

	/**
	 * Each call with a failed auth, or with an enabled package, raises the shared login try
	 * counter before reading it. After the increment, values below 4 give a toast or start the
	 * login, exactly 4 shows the logout dialog, and higher values do nothing visible. Example: a
	 * counter at 3 becomes 4 and opens the logout dialog.
	 */
	private void typeInnerDownloadStation() {
		m_settings.setDownloadStationVersion(versionString);
		DBUtilityAP.updateSettingsDSVersion(m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(),
				versionString);
		if (isAuthPassed == false) {
			m_settings.addServiceTryLoginDsTimes();
			if (m_settings.getServiceTryLoginDsTimes() < 4)
				Toast.makeText(m_context, m_context.getResources().getString(R.string.wrongUsernameorPassword), Toast.LENGTH_LONG)
						.show();
			else if (m_settings.getServiceTryLoginDsTimes() == 4)
				LogoutDialog.show(m_context);
			else
				m_settings.getServiceTryLoginDsTimes();
		} else {
			if (isWebAppInstall == false) {
				Toast.makeText(m_context, m_context.getResources().getString(R.string.btSearchEnableContext), Toast.LENGTH_LONG)
						.show();
			} else {
				if (isWebAppEnable == false) {
					showDSEnableDialog(mType, m_context.getResources().getString(R.string.doYouWantEnableLoginIt));
				} else {
					m_settings.addServiceTryLoginDsTimes();
					if (m_settings.getServiceTryLoginDsTimes() < 4) {
						final int pSize = 1;
						// The login request carries only admin=1; credentials are left to
						// HttpInitialLoginDownloadStation and settings.
						PostDataType postparamA = new PostDataType("admin", "1");
						PostDataType[] paramAry = new PostDataType[pSize];
						paramAry[0] = postparamA;

						new HttpInitialLoginDownloadStation(m_context, m_settings.getQdownloadLoginURl(), m_settings,
								loginActivityWeakRef, Parameter.INNER_DOWNLOADSTATION, mHandler).execute(paramAry);
					} else if (m_settings.getServiceTryLoginDsTimes() == 4)
						LogoutDialog.show(m_context);
					else
						m_settings.getServiceTryLoginDsTimes();
				}
			}
		}
	}

	/**
	 * For HAPPYGET2 the dialog shows an inflated layout with a "don't remind" checkbox, so the
	 * message argument is used only for INNER_HAPPYGET2; other types show nothing.
	 */
	private void showHGEnableDialog(final int type, String message) {

		if (type == Parameter.HAPPYGET2) {
			LinearLayout vLayout = (LinearLayout) ((Activity) m_context).getLayoutInflater().inflate(R.layout.enable_hg_dialog,null);
			final CheckBox checkbox = (CheckBox) vLayout.findViewById(R.id.remind_checkbox);
			new AlertDialog.Builder(m_context)
					.setCancelable(false)
					.setTitle(m_context.getResources().getString(R.string.happygetDisable))
					.setView(vLayout)
					.setPositiveButton(m_context.getResources().getString(R.string.str_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new EnableQpkgTask(m_context, m_settings.getEnableHappyGetUrl(), m_settings, type, mHandler).execute(new PostDataType[0]);
									// Either button stores Settings_NotRemindHgEnable=1 when the
									// box is ticked, which typeHappyGet2 reads to skip this dialog
									// next time.
									if (checkbox.isChecked()) {
										ContentValues cv = new ContentValues();
										cv.put("Settings_NotRemindHgEnable", 1);
										DBUtilityAP.updateSettings(m_context, m_settings.getNasIP(), m_settings.getUserName(), m_settings.getNasName(), cv);
									}
								}
							})
					.setNegativeButton(m_context.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Declining still continues the chain with a Download Station
									// check, with a null handler.
									new GetQpkgInfoTask(m_context, m_settings.getDownloadStationQpkgInfo(), m_settings,
											Parameter.DOWNLOADSTATION, null).execute(new PostDataType[0]);
									if (checkbox.isChecked()) {
										ContentValues cv = new ContentValues();
										cv.put("Settings_NotRemindHgEnable", 1);
										DBUtilityAP.updateSettings(m_context, m_settings.getNasIP(), m_settings.getUserName(), m_settings.getNasName(), cv);
									}
								}
							}).create().show();
		} else if (type == Parameter.INNER_HAPPYGET2) {
			new AlertDialog.Builder(m_context)
					.setCancelable(false)
					.setTitle(m_context.getResources().getString(R.string.happygetDisable))
					.setMessage(message)
					.setPositiveButton(m_context.getResources().getString(R.string.str_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new EnableQpkgTask(m_context, m_settings.getEnableHappyGetUrl(), m_settings, type, mHandler).execute(new PostDataType[0]);
								}
							})
					.setNegativeButton(m_context.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
		}
	}

	/**
	 * OK starts EnableQpkgTask for Download Station. Cancel continues to the auth id check only in
	 * DOWNLOADSTATION mode; the inner mode just closes.
	 */
	private void showDSEnableDialog(final int type, String message) {
		new AlertDialog.Builder(m_context)
				.setCancelable(false)
				.setTitle(m_context.getResources().getString(R.string.downloadstationDisable))
				.setMessage(message)
				.setPositiveButton(m_context.getResources().getString(R.string.str_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new EnableQpkgTask(m_context, m_settings.getEnableDownloadStationUrl(), m_settings, type, mHandler).execute(new PostDataType[0]);
							}
						})
				.setNegativeButton(m_context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (type == Parameter.DOWNLOADSTATION) {
									new CheckDsAuthIdAsyncTask(m_context, m_settings.getCheckDSAuthIdUrl(), m_settings,
											loginActivityWeakRef).execute(new PostDataType[0]);
								}
							}
						}).create().show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog is shown only while the activity is alive, because showing it against a
		// finishing activity would fail.
		if (loginActivityWeakRef.get() != null && loginActivityWeakRef.get().isFinishing() == false) {
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
		Log.v("GetQpkgInfoTask", mNasUrl);
	}

	@Override
	protected String doInBackground(PostDataType... params) {
		// Proceed the current command
		return postData(params);
	}

	/**
	 * The client is chosen by the useSSL setting: "1" uses the custom SSL client on the configured
	 * port, anything else a plain client. Each PostDataType becomes a URL-encoded form field. It
	 * returns the raw body, or null if the request failed before a body was read. Parsing happens
	 * as a side effect, and onPostExecute uses only the flags, not the returned string. The
	 * connection manager is shut down in every path.
	 */
	public String postData(PostDataType[] valueAryToSend) {
		String xml = null;
		HttpClient httpclient = null;

		if (m_settings.getUseSSL().equals("1")) {
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		} else {
			httpclient = new DefaultHttpClient();
		}

		HttpPost httppost = new HttpPost(mNasUrl);

		try {
			// Add data
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (PostDataType postdata : valueAryToSend) {
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}

			httppost.setEntity(new UrlEncodedFormEntity(params));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();

			xml = EntityUtils.toString(httpEntity);
			// An empty or null body leaves all flags at their defaults.
			if (xml != null && !xml.equals("")) {
				getCDATA(xml);
			}

		} catch (ClientProtocolException e) {
			return xml;
		} catch (IOException e) {
			return xml;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return xml;
	}

	/**
	 * Parses the reply and sets isAuthPassed, versionString, isWebAppInstall and isWebAppEnable in
	 * that order. Any missing element throws a NullPointerException that the last catch swallows,
	 * so fields after the missing one keep their earlier values.
	 */
	private void getCDATA(String result) {
		DebugLog.log(result);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the neighbouring text, so getFirstChild returns
		// the whole value.
		dbf.setCoalescing(true);

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// never resolve external entities from the response
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			// Text before the first '<' is dropped; for example "  <QDocRoot>" is parsed from
			// index 2. With no '<' at all nothing is parsed.
			int index = result.indexOf("<");

			if (index != -1) {
				String s = result.substring(index);
				is.setCharacterStream(new StringReader(s));
				Document doc = db.parse(is);
				// authPassed is looked up anywhere in the document, while the package data must
				// sit under func/ownContent/qItem/attr, and only the first match of each is used.
				String authPassedString = doc.getElementsByTagName("authPassed").item(0).getFirstChild().getNodeValue();
				// Only the exact string "1" counts as passed.
				if (authPassedString.equals("1")) {
					isAuthPassed = true;
				} else {
					isAuthPassed = false;
				}

				// version, installed and enable state
				Element funcNode = (Element) doc.getElementsByTagName("func").item(0);
				Element ownContent = (Element) funcNode.getElementsByTagName("ownContent").item(0);
				Element qItem = (Element) ownContent.getElementsByTagName("qItem").item(0);
				Element attr = (Element) qItem.getElementsByTagName("attr").item(0);

				versionString = attr.getElementsByTagName("version").item(0).getFirstChild().getNodeValue();

				String installString = attr.getElementsByTagName("installed").item(0).getFirstChild().getNodeValue();
				if (installString.equals("1")) {
					isWebAppInstall = true;
				} else {
					isWebAppInstall = false;
				}

				// Unlike installed and authPassed, enable is read with Boolean.valueOf: "true" in
				// any letter case gives true, and any other text, including "1", gives false.
				isWebAppEnable = Boolean.valueOf(attr.getElementsByTagName("enable").item(0).getFirstChild().getNodeValue());

			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling with interrupt means onCancelled runs instead of onPostExecute, so no mode
		// handler is dispatched.
		this.cancel(true);
	}
}
