/*
 * Queries a server status URL and stores in the settings object whether the server package reports
 * ready; any unreadable or negative reply sets the flag to false.
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Utility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HGInstallingAsyncTask extends AsyncTask<String, Integer, String> {

	GlobalSettingsApplication mSettings = null;
	
	public HGInstallingAsyncTask(GlobalSettingsApplication settings){
		mSettings = settings;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		JSONObject jsonObjMain = Utility.buildJsonObj(result);
		try {
			String qpkgStatus = null;
			// A null object from Utility.buildJsonObj marks the server not ready without reading
			// any keys.
			if(jsonObjMain == null){
				mSettings.setHappyGetServerIsready(false);
				return;
			}
			JSONObject jsonObjServer = jsonObjMain.getJSONObject("server");
			qpkgStatus = jsonObjServer.getString("qpkg_status");
			
			if(qpkgStatus != null){
				// Only qpkg_status "TRUE", in any letter case, marks ready: "true" passes, while
				// "FALSE" or "1" do not.
				if(qpkgStatus.equalsIgnoreCase("TRUE")){
					mSettings.setHappyGetServerIsready(true);
				}else{
					mSettings.setHappyGetServerIsready(false);
				}
			}else{
				mSettings.setHappyGetServerIsready(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mSettings.setHappyGetServerIsready(false);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... url) {
		// Only the first URL argument is fetched.
		return httpGet(url[0]);
	}
	
	/**
	 * The body is returned for any status code; only an exception yields "". With SSL on, the
	 * client is built for the web server port.
	 */
	private String httpGet(String httpUrl){
        //建立HttpGet對象
        HttpGet httpRequest = new HttpGet(httpUrl);
        String strResult = "";
        
        try 
        {
        	HttpClient httpclient;
        	if (mSettings.getUseSSL().equals("1"))
			{
			    httpclient = MySSLSocketFactory.createMyHttpClient(mSettings.getWebServerPort());
			}
			else
			{
			    httpclient = new DefaultHttpClient();
			}
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            strResult = EntityUtils.toString(httpResponse.getEntity());
        } catch(ClientProtocolException e){
            e.getStackTrace();
        }
        catch (IOException e) 
        {
            e.getStackTrace();
        }
        catch (Exception e) 
        {
            e.getStackTrace();
        }
         
        return strResult;//HttpClient的返回值
    }
}
