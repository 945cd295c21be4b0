/*
 * Sends form fields as a POST to a NAS URL on a background thread, showing a cancelable progress
 * dialog while it runs, then chains into a follow-up task picked by a type code. The constructor
 * must get an Activity, held weakly so UI steps are skipped once it is gone or finishing. postData
 * returns the response body, or null on failure. onPostExecute treats any non-empty body as
 * success: it starts the matching web-server, auth-check or login task, or shows a failure toast
 * otherwise.
 */
package com.zendavel.com.qgetpro.httputil.qpkgenable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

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
import java.lang.ref.WeakReference;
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
import org.apache.http.util.EntityUtils;

/**
 * Also acts as the progress dialog's cancel listener, so dismissing the dialog cancels the
 * request.
 */
public class EnableQpkgTask extends AsyncTask<PostDataType, Integer, String>  implements DialogInterface.OnCancelListener {
    private Context m_context = null;
    private String mNasUrl = null;
    private GlobalSettingsApplication m_settings = null;
    private WeakReference<Activity> loginActivityWeakRef = null;
    private ProgressDialog m_progressDialog = null;
    /**
     * Compared against Parameter constants in onPostExecute to pick the follow-up task; a value
     * matching none of them does nothing after a successful post.
     */
    private int mType = 0;
    private Handler mHandler=null;

    public EnableQpkgTask(Context ct, String posturl, GlobalSettingsApplication settings, int type, Handler handler) {
        m_context = ct;
        mNasUrl = posturl;
        m_settings = settings;
        // The constructor casts the context to Activity, so passing a non-Activity context throws
        // ClassCastException here.
        loginActivityWeakRef = new WeakReference<Activity>((Activity) m_context);
        mType = type;
        mHandler=handler;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // dismiss can throw IllegalArgumentException; in that case a reconnect prompt is shown
        // instead and no follow-up task starts.
        try {
            if (m_progressDialog != null)
                m_progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            if (loginActivityWeakRef.get() == null || loginActivityWeakRef.get().isFinishing()) {
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
            dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
            dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EnableQpkgTask.this.cancel(false);
                }
            });
            dialog.show();
            return;
        }
        DebugLog.log("result:" + result);
        // Credentials from settings are posted to the web server task only for the two HappyGet
        // types.
        PostDataType user = new PostDataType("user", m_settings.getUserName());
        PostDataType pwd = new PostDataType("pwd", m_settings.getPasswd());
        PostDataType pAry[] = {user, pwd};


        // Only the body is checked, not the HTTP status, so any non-empty response counts as
        // success.
        if (result != null && !result.equals("")) {
            if (mType == Parameter.HAPPYGET2) {
                new HttpWebServerAsyncTask(m_context, m_settings.getWebServerUrl(), m_settings, loginActivityWeakRef,mType).execute(pAry);
            } else if (mType ==Parameter.INNER_HAPPYGET2) {
                new HttpWebServerAsyncTask(m_context, m_settings.getWebServerUrl(), m_settings, loginActivityWeakRef,mType).execute(pAry);
            } else if (mType == Parameter.DOWNLOADSTATION) {
                new CheckDsAuthIdAsyncTask(m_context, m_settings.getCheckDSAuthIdUrl(), m_settings, loginActivityWeakRef).execute(new PostDataType[0]);
            } else if (mType == Parameter.INNER_DOWNLOADSTATION) {
                // The settings counter rises on every inner Download Station attempt; for example
                // a counter at 3 becomes 4, which shows the logout dialog instead of retrying.
                m_settings.addServiceTryLoginDsTimes();
                // Values 1 to 3 retry the login with admin=1 and pass the handler along.
                if(m_settings.getServiceTryLoginDsTimes()<4) {
                    PostDataType postparam = new PostDataType("admin", "1");
                    PostDataType paramAry[] = {postparam};
                    new HttpInitialLoginDownloadStation(m_context, m_settings.getQdownloadLoginURl(), m_settings, loginActivityWeakRef, mType,mHandler).execute(paramAry);
                }else if(m_settings.getServiceTryLoginDsTimes()==4) {
                    LogoutDialog.show(m_context);
                }else if(m_settings.getServiceTryLoginDsTimes()>4) {

                }

            }

        } else {
            // Reached for null (any request failure in postData) or an empty body.
            Toast.makeText(m_context, m_context.getResources().getString(R.string.enableFail), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // When the activity is gone, no dialog is created and m_progressDialog stays null, which
        // onPostExecute checks before dismissing.
        if (loginActivityWeakRef.get() == null || loginActivityWeakRef.get().isFinishing()) {
            return;
        }
        m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.enabling), true);
        // A cancelable dialog lets the back key reach onCancel, which cancels the task; AsyncTask
        // then skips onPostExecute, so no follow-up runs.
        m_progressDialog.setCancelable(true);
        m_progressDialog.setOnCancelListener(this);
    }

    @Override
    protected String doInBackground(PostDataType... params) {

        return postData(params);
    }

    /**
     * Runs on the worker thread; each PostDataType becomes one url-encoded form field in array
     * order, and an empty array posts an empty form.
     */
    public String postData(PostDataType[] valueAryToSend) {
        HttpClient httpclient = null;
        // Only the exact string "1" selects the SSL client, built for the configured port;
        // anything else uses a plain DefaultHttpClient.
        if (m_settings.getUseSSL().equals("1")) {
            httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        } else {
            httpclient = new DefaultHttpClient();
        }
        HttpPost httppost = new HttpPost(mNasUrl);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (PostDataType postdata : valueAryToSend) {
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            // A response without an entity makes toString throw IllegalArgumentException, which
            // the general catch below turns into null.
            return EntityUtils.toString(httpEntity);
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            // Any exception ends with null, which onPostExecute reports as failure.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) also interrupts the worker thread, which may abort a request that is still
        // blocking.
        cancel(true);
    }
}
