/*
 * Deletes one HappyGet task by an HTTP GET on a background thread and returns the reply body as
 * the task's result. doInBackground passes the URL given to the constructor to httpGet. httpGet
 * attaches whichever session cookies Parameter holds and uses an https client on the configured
 * port when settings mark SSL as "1".
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.content.Context;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Deletes one HappyGet task: a GET of the delete URL (v=delete_tasks&tid=<id>) with the HappyGet
 * cookies. The URL already carries the whole query, so the posted pairs are not sent. Nothing is
 * notified of the result.
 */
public class DeleteHGTaskAsyncTask extends AsyncTask<PostDataType, Integer, String> {

    private String mRequestUrl = "";
    private GlobalSettingsApplication m_settings = null;

    public DeleteHGTaskAsyncTask(Context context, String requestUrl, GlobalSettingsApplication settings) {
        mRequestUrl = requestUrl;
        m_settings = settings;
    }

    @Override
    protected String doInBackground(PostDataType... postData) {
        return httpGet(mRequestUrl);
    }

    /**
     * Returns "" when the status is not 200 or the request fails.
     */
    private String httpGet(String httpUrl) {
        HttpGet httpRequest = new HttpGet(httpUrl);
        // When both cookies are set, the second setHeader replaces this header with one value
        // holding both, joined by "; " (PHPSESSID=x; hg2=y). With only hg2 set the value is just
        // hg2=y.
        if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals(""))
            httpRequest.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
        if (Parameter.HG2 != null && !Parameter.HG2.equals(""))
            httpRequest.setHeader("Cookie", (httpRequest.containsHeader("Cookie") ? httpRequest.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2=" + Parameter.HG2);
        String strResult = "";
        try {
            HttpClient httpclient;
            // getUseSSL() must not be null here, since equals is called on its result.
            if (m_settings.getUseSSL().equals("1")) {
                httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
            }
            else {
                // Without SSL the port comes only from the URL itself.
                httpclient = new DefaultHttpClient();
            }
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }
}
