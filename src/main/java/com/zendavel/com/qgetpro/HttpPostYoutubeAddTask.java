/*
 * Posts form fields to a URL on a background thread and reports the outcome with toasts.
 * onPreExecute shows a progress dialog, then doInBackground passes the PostDataType array to
 * postData, which builds a UTF-8 URL-encoded form, adds session cookies from Parameter and returns
 * the body of a 200 response or null. onPostExecute parses that body as JSON and treats code "0"
 * as success; any other code first runs EnableLoginMachine.enableLoginHG and then shows the
 * failure toast. The static settings field is written by every constructor and is also read by the
 * static doPost, which sends a raw JSON string instead of a form.
 */
package com.zendavel.com.qgetpro;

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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostYoutubeAddTask extends AsyncTask<PostDataType, Integer, String> {
    String TAG_NAME = "HttpPostYoutubeAddTask";
    String mNasUrl = "";
    Context m_context;
    private ProgressDialog m_progressDialog = null;
    String m_sProgressing, m_sPleaseWait;
    /**
     * Static, so each new task overwrites it for all instances; doPost reads it, so a task must
     * have been constructed before doPost is called.
     */
    static GlobalSettingsApplication m_settings;

    public HttpPostYoutubeAddTask(Context ct, String posturl, GlobalSettingsApplication settings) {
        mNasUrl = posturl;
        m_context = ct;
        m_settings = settings;
        DebugLog.log("mNasUrl:" + mNasUrl);
    }

    /**
     * Runs on the UI thread with postData's return value. Cases: null (non-200 status or an
     * exception) shows two toasts; code "0" shows success and returns early so the failure toast
     * is skipped; any other code runs the login step and then shows failure; a body that is not
     * JSON or lacks "code" lands in the JSONException catch and also shows failure. The success,
     * failure and null branches each dismiss the dialog.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        DebugLog.log("result:" + result);

        if (result != null) {
            try {
                JSONObject jResult = new JSONObject(result);
                String status = jResult.getString("code");

                if (status.equals("0")) {
                    dismissProgressDialog();
                    Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskSuccess), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    EnableLoginMachine enableMachine;
                    enableMachine = new EnableLoginMachine(m_context, m_settings);
                    enableMachine.enableLoginHG();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        } else {
            // The null case adds a second hint toast that the JSON-failure case does not show.
            Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
            Toast.makeText(m_context, m_context.getResources().getString(R.string.nas_check_hg), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }

    }

    /**
     * The dialog's window is gone when its activity was destroyed (rotated or left) meanwhile;
     * dismissing it then throws.
     */
    private void dismissProgressDialog() {
        try {
            m_progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before doInBackground starts; it has no title and is
        // indeterminate (the true argument), so onProgressUpdate never drives it.
        m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(PostDataType... params) {
        return postData(params);
    }

    /**
     * Each PostDataType becomes one form pair, in array order; an empty array sends an empty form.
     * The SSL client is used only when getUseSSL() equals "1", built for getPortNum(). Any
     * exception, or a status other than 200, leaves the result null.
     */
    public String postData(PostDataType[] valueAryToSend) {
        DefaultHttpClient httpclient;
        if (m_settings.getUseSSL().equals("1"))
            httpclient = (DefaultHttpClient) MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        else
            httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mNasUrl);

        String content = null;

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            for (PostDataType postdata : valueAryToSend) {
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }

            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            // The session cookie is only sent when the id is non-null and non-empty.
            if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals("")) {
                httppost.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
            }

            // One Cookie header carries both values when both are set.
            if (Parameter.HG2 != null && !Parameter.HG2.equals("")) {
                // Example: session id "a" and hg2 "b" give the header "PHPSESSID=a; hg2=b"; with
                // only hg2 set it is "hg2=b".
                httppost.setHeader("Cookie", (httppost.containsHeader("Cookie") ? httppost.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2=" + Parameter.HG2);
            }

            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Big5 is listed first and UTF-8 at q=0.7, so the server is asked to prefer Big5 in
            // the response.
            httppost.setHeader("Accept-Charset", "Big5,utf-8;q=0.7,*;q=0.3");

            HttpResponse response = httpclient.execute(httppost);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();

                content = new Utility().convertStreamToString(is);
            }


        } catch (ClientProtocolException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return content;
    }


    /**
     * Unlike postData, this throws the exceptions from execute() to the caller and sends only the
     * PHPSESSID cookie. The body is the given JSON string in UTF-8, and the entity's
     * content-encoding header is set to application/json. It returns the response text for status
     * 200 and null for any other status or when reading the stream fails.
     */
    public static String doPost(String url, String jsonStr) throws ClientProtocolException, IOException {
        HttpClient httpclient;
        if (m_settings.getUseSSL().equals("1"))
            httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        else
            httpclient = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals("")) {
            request.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
        }

        StringEntity entity = new StringEntity(jsonStr, HTTP.UTF_8);//例如："{'code':'0'}"
        entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

        request.setEntity(entity);
        HttpResponse response = httpclient.execute(request);
        String retSrc = null;


        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
            //获得响应数据
            HttpEntity returnentity = response.getEntity();
            InputStream is = returnentity.getContent();
            try {
                retSrc = new Utility().convertStreamToString(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return retSrc;    /*retSrc即为POST请求的返回数据*/

    }
}
