/*
 * Runs one management operation against the server as a GET request and reports to a Handler
 * whether it succeeded. The URL is mRequestUrl followed by the PostDataType pairs, and a JSON
 * reply whose "code" is "0" counts as success. onPostExecute posts a Message whose Bundle holds
 * the boolean "result", the operation name and, when non-empty, the id list, so the receiver can
 * tell which operation and which items the result belongs to.
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;

import java.io.IOException;
import java.util.ArrayList;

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

public class HgViewManageAsyncTask extends AsyncTask<PostDataType, Integer, String> {

    private Handler mHandler = null;
    private String mOperation = "";
    private String mRequestUrl =  "";
    private GlobalSettingsApplication m_settings = null;
    /**
     * Never sent in the request; it is only handed back in the result message.
     */
    private ArrayList<String> mIdList = null;


    public HgViewManageAsyncTask(Handler handler, String operation, String requestUrl, GlobalSettingsApplication settings, ArrayList<String> idList) {
        mHandler = handler;
        mOperation = operation;
        mRequestUrl =requestUrl;
        m_settings = settings;
        mIdList = idList;
    }

    @Override
    protected String doInBackground(PostDataType... postData) {
        String httpUrl=mRequestUrl;
        for(int i=0;i<postData.length;i++){   
            // The first pair opens the query with '?', the rest use '&'; e.g. "u" with a=1 and b=2
            // becomes "u?a=1&b=2", so the base URL must not already hold a query. With no pairs
            // the URL is unchanged.
            if (i==0){
                httpUrl = httpUrl + "?" + postData[i].name + "=" + postData[i].value;
            }
            else{
                httpUrl = httpUrl + "&" + postData[i].name + "=" + postData[i].value;
            }
        }
        return httpGet(httpUrl);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Boolean http_result = false;
        // "" comes from httpGet on a non-200 status or any exception, and is reported as result
        // false.
        if(result != null && !result.equals("")) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(result);
                 String code =jsonObj.getString("code");
                 if(code.equals("0")) {
                       http_result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("result", http_result);
        resultBundle.putString("operation", mOperation);
        // A null or empty list leaves "idList" out of the bundle, so the receiver must cope with
        // it being absent.
        if (mIdList != null && mIdList.size() != 0) {
            resultBundle.putStringArrayList("idList", mIdList);
        }
        // The message carries no what code; its meaning lives only in the bundle. With a null
        // handler the result is dropped.
        Message handlerMessage = new Message();
        handlerMessage.setData(resultBundle);
        if(mHandler !=null)
            mHandler.sendMessage(handlerMessage);
    }
    /**
     * Returns the body only for HTTP 200; any other status or exception gives "".
     */
    private String httpGet(String httpUrl) {
        HttpGet httpRequest = new HttpGet(httpUrl);
        if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals(""))
            httpRequest.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
        // Joins hg2 onto any PHPSESSID header as one Cookie value, e.g. "PHPSESSID=abc; hg2=xyz".
        if (Parameter.HG2 != null && !Parameter.HG2.equals(""))
            httpRequest.setHeader("Cookie", (httpRequest.containsHeader("Cookie") ? httpRequest.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2=" + Parameter.HG2);
        String strResult = "";
        try {
            BasicCookieStore cookieStore = new BasicCookieStore();
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            HttpClient httpclient;
            // "1" picks the port-specific client from MySSLSocketFactory; any other value uses a
            // plain DefaultHttpClient.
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
