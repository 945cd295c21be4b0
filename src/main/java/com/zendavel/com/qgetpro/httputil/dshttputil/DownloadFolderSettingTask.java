/*
 * Saves a chosen download folder on Download Station and then, when a HappyGet folder is given,
 * forwards the same choice to HappyGet. onPreExecute shows a spinner dialog whose dismissal
 * cancels the task, doInBackground sends the GET, and onPostExecute turns the JSON "result" into
 * dsSuccess. With m_hgChoseFolder set, it builds HappyGet parameters and starts
 * HgDownloadFolderSettingTask, passing on the dialog and dsSuccess. Without it, the task closes
 * the dialog itself and shows an alert whose OK finishes the activity. An errCode of "903" then
 * drives the login-retry counter in m_settings.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.hghttputi.HgDownloadFolderSettingTask;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.loginagain.HttpInitialLoginAgainDownloadStation;
import com.zendavel.loginagain.LogoutDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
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

public class DownloadFolderSettingTask extends AsyncTask<PostDataType, Integer, String> {
	private String mRequestUrl = "";
	private ProgressDialog mDialog = null;
	/**
	 * Checked in onPreExecute so the progress dialog is not shown over an activity that is gone or
	 * finishing.
	 */
	private WeakReference<Activity> settingActivityWeakRef = null;
	private Activity mActivity  =null;
	/**
	 * dsSuccess is carried as one of these two strings rather than a boolean; only TRUE is ever
	 * compared against, so FALSE just has to differ from it.
	 */
	private final static String TRUE = "true";
	private final static String FALSE = "fasle";
	private Context m_context;
	/**
	 * Folder picked for HappyGet: "home" selects its home folder, null skips the HappyGet step,
	 * and anything else is treated as a share name.
	 */
	private String m_hgChoseFolder = "";
	private GlobalSettingsApplication m_settings = null;

	public DownloadFolderSettingTask(Context context, String requestUrl, GlobalSettingsApplication setting, Activity activity, String hgChoseFolder){
		m_context = context;
		mRequestUrl = requestUrl;
		m_settings = setting;
		mActivity= activity;
		settingActivityWeakRef = new WeakReference<Activity>(mActivity);
		m_hgChoseFolder = hgChoseFolder ;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Stays FALSE for an empty body, unparseable JSON, a missing "result" key or any result
		// other than "success".
		String dsSuccess = FALSE;

		if( result != null && !result.equals("") ){
			try {
				JSONObject jsonObj = new JSONObject(result);
				String dsResult = jsonObj.getString("result");

				if( dsResult.equals("success") )
					dsSuccess = TRUE;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if( m_hgChoseFolder != null ){
			ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();

			// Both branches send set[save_to_home]; only the non-home branch adds a folder, under
			// a key that depends on the HappyGet version.
			if( m_hgChoseFolder.equals("home")  ){
				postAryList.add(new PostDataType(URLEncoder.encode("set[save_to_home]"), "1"));
			}else{
				postAryList.add(new PostDataType(URLEncoder.encode("set[save_to_home]"), "0"));
				// Version "2.2.92c" takes the bare share name as set[output_root]; other versions
				// take set[default_path] with "/share/" prefixed, e.g. Download becomes
				// %2Fshare%2FDownload.
				if(m_settings.getHappyGet2Version().equals("2.2.92c")){
					// m_hgChoseFolder is overwritten with its encoded form, and that encoded value
					// is also what HgDownloadFolderSettingTask receives below.
					m_hgChoseFolder = URLEncoder.encode(m_hgChoseFolder);
					postAryList.add(new PostDataType(URLEncoder.encode("set[output_root]"), m_hgChoseFolder));
				}else{
					m_hgChoseFolder = URLEncoder.encode("/share/" + m_hgChoseFolder);
					postAryList.add(new PostDataType(URLEncoder.encode("set[default_path]"), m_hgChoseFolder));
				}
			}

			PostDataType[] postDataAry = new PostDataType[postAryList.size()];
			postAryList.toArray(postDataAry);
			// This branch does not dismiss mDialog; the dialog is passed along with dsSuccess to
			// the next task.
			HgDownloadFolderSettingTask hgFolderSettingTask = new HgDownloadFolderSettingTask(m_context, m_settings.getHappyGetWriteDownloadFolder(), m_hgChoseFolder, m_settings, mActivity, mDialog , dsSuccess);
			hgFolderSettingTask.execute(postDataAry);	
		}
		else {
			mDialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(m_context.getResources().getString(R.string.action_settings));
			String message = m_context.getResources().getString(R.string.ds_status_title) + " ";
			if( dsSuccess.equals(TRUE) ){
				message += m_context.getResources().getString(R.string.motify_success) + "\n";
				
			}else{
				message += m_context.getResources().getString(R.string.motify_fail) + "\n";
			}
			dialog.setMessage( message  );
			dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Activity) m_context).finish();
						}
					});
			dialog.show();
		}
		
		// Retry the Download Station login on errCode 903
		try{
			// When result is empty or has no errCode, the parse or lookup throws and the empty
			// catch skips the retry logic.
			JSONObject jsonObj = new JSONObject(result);
			String errCode = jsonObj.getString("errCode");
			
			if(errCode.equals("903"))
			{
				// The counter lives in m_settings, so it is shared with the other tasks doing this
				// check: attempts 1 to 3 log in again, the 4th shows the logout dialog, and later
				// ones do nothing.
				m_settings.addServiceTryLoginDsTimes();

				if (m_settings.getServiceTryLoginDsTimes()<4)
				{
					PostDataType postparamA = new PostDataType("admin","1");
					PostDataType[] paramAry = new PostDataType[1];
					paramAry[0] = postparamA;
					HttpInitialLoginAgainDownloadStation httpLoginDS = new HttpInitialLoginAgainDownloadStation(m_context, m_settings.getQdownloadLoginURl(), m_settings);
					httpLoginDS.execute(paramAry);
				}
				else if(m_settings.getServiceTryLoginDsTimes()==4)
				{
					LogoutDialog.show(m_context);
				}				
				else if(m_settings.getServiceTryLoginDsTimes()> 4)
				{
				
				}				
			}
		}catch(Exception e){
			
		}
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// The dialog is only created here, so when this check fails mDialog stays null when
		// onPostExecute runs.
		if( settingActivityWeakRef.get() != null && false == settingActivityWeakRef.get().isFinishing()){
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.Progressing));
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mDialog.show();
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog, whether by the user or by onPostExecute, requests
					// cancellation of this task with interruption.
					cancel(true);
				}
			});
		}
	}

	@Override
	protected String doInBackground(PostDataType... postData) {
		String httpUrl = mRequestUrl;

		// Appends the parameters as a query string
		for (int i = 0; i < postData.length; i++) {
			if (i == 0) {
				// With pairs (a,1),(b,2) and URL u this builds u?a=1&b=2; values are appended as
				// given, so callers must encode them.
				httpUrl += "?" + postData[i].name + "=" + postData[i].value;
			} else {

				httpUrl += "&" + postData[i].name + "=" + postData[i].value;
			}

		}

		return httpGet(httpUrl);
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
			// A non-200 reply leaves strResult as "", which onPostExecute treats the same as a
			// failure.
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
}
