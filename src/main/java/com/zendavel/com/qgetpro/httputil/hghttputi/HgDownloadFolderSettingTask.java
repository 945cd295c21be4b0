/*
 * Sends one download-folder setting to the server as a GET request on a background thread, then
 * reports the outcome in an alert dialog. The constructor hooks the supplied progress dialog so
 * that dismissing it cancels the task. doInBackground appends the PostDataType pairs to the URL
 * and fetches it. onPostExecute reads the JSON reply and counts code "0" as success, then joins
 * that with a caller-supplied status for a second setting into one message whose OK button
 * finishes the activity.
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HgDownloadFolderSettingTask extends AsyncTask<PostDataType, Integer, String> {
    /**
     * m_dsSuccess is only compared with TRUE and NONE, so any other value, FALSE included, is
     * reported as a failure.
     */
    private static final String FALSE ="fasle", TRUE = "true", NONE = "none";
    private String mRequestUrl =  "";
    private Context m_context;
    private GlobalSettingsApplication m_settings;
    private String m_choseFolder = "";
    private ProgressDialog mDialog = null;
    private String m_dsSuccess = FALSE; 
    
    /**
     * Held weakly so a task that outlives its screen does not keep the activity alive;
     * onPostExecute checks it before touching any UI.
     */
    private WeakReference<Activity> settingActivityWeakRef=null;
    public HgDownloadFolderSettingTask(Context context, String url, String choseFolder, GlobalSettingsApplication settings, Activity activity, ProgressDialog dialog, String dsSuccess) {
        m_context =context ;
        mRequestUrl =url;
        m_settings =settings;
        m_choseFolder = choseFolder;
        this.settingActivityWeakRef= new  WeakReference<Activity>(activity);
        mDialog = dialog;
        // A user closing the progress dialog cancels the running request; when onPostExecute
        // itself dismisses the dialog the task has already finished, so that cancel has no effect.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
            @Override
            public void onDismiss(DialogInterface dialog) {
                HgDownloadFolderSettingTask.this.cancel(true);
            }
        });  
        m_dsSuccess = dsSuccess;
    }   
    @Override
    protected String doInBackground(PostDataType... postData) {
        String query="";
        for(int i=0;i<postData.length;i++){    
            // Every pair gets a leading '&', never '?', so the URL passed in must already carry a
            // query string; e.g. "x?a=1" with pair b/2 becomes "x?a=1&b=2".
            query = query+ "&" +postData[i].name +"=" + postData[i].value ;
        }
        mRequestUrl = mRequestUrl + query;
        DebugLog.log("HgDownloadFolderSettingTask.mRequestUrl:"+mRequestUrl);
        return httpGet(mRequestUrl);
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Boolean hgSuccess = false;
        // httpGet returns "" for a non-200 status or any exception, so those cases count as
        // failure without parsing.
        if(result != null && !result.equals("")) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(result);
                // A reply without "code" throws JSONException, which is caught below and leaves
                // hgSuccess false.
                if(jsonObj.getString("code").equals("0")) {
                    hgSuccess = true;
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The result dialog is built only while the activity is still alive and not finishing.
        if(settingActivityWeakRef.get() != null && !settingActivityWeakRef.get().isFinishing() ){
        mDialog.dismiss();
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        dialog.setTitle(m_context.getResources().getString(R.string.action_settings));
        String message ="";
        // NONE drops the first status line; e.g. m_dsSuccess "true" with hgSuccess false gives
        // "<ds title>  <success>\n<hg title>  <fail>".
        if(!m_dsSuccess.equals(NONE)){
            message = m_context.getResources().getString(R.string.ds_status_title) + "  ";
            if(m_dsSuccess.equals(TRUE))
                message += m_context.getResources().getString(R.string.motify_success) + "\n";
            else
                message += m_context.getResources().getString(R.string.motify_fail) + "\n";
        }
        message += m_context.getResources().getString(R.string.hg_status_title) + "  ";
        if(hgSuccess)
            message += m_context.getResources().getString(R.string.motify_success);
        else
            message += m_context.getResources().getString(R.string.motify_fail);

       dialog.setMessage(message);
        dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                    ((Activity)m_context).finish();
            }
        });
        dialog.show();
        }
    }
    /**
     * Returns the response body only for HTTP 200; any other status or any exception yields "".
     */
    private String httpGet(String httpUrl) {
        HttpGet httpRequest = new HttpGet(httpUrl);
        if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals(""))
            httpRequest.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
        // Appends hg2 to a PHPSESSID header if one was set, e.g. "PHPSESSID=abc; hg2=xyz"; with
        // only hg2 set the header is "hg2=xyz".
        if (Parameter.HG2 != null && !Parameter.HG2.equals(""))
            httpRequest.setHeader("Cookie", (httpRequest.containsHeader("Cookie") ? httpRequest.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2=" + Parameter.HG2);
        String strResult = "";

        try {
            BasicCookieStore cookieStore = new BasicCookieStore();
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpClient httpclient;
            // "1" selects the client built by MySSLSocketFactory for the configured port; any
            // other value uses a plain DefaultHttpClient.
            if (m_settings.getUseSSL().equals("1")) {
                 httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum()); 
            }
            else {
                 httpclient = new DefaultHttpClient();
            }
            HttpResponse httpResponse = httpclient.execute(httpRequest);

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
