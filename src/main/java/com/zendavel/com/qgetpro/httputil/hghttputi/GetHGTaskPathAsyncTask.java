/*
 * Fetches the download tool's settings JSON and works out which NAS folder it saves into. It then
 * opens an external file manager on that folder through a BROWSE_FOLDER intent carrying the server
 * address, port, credentials and SSL flag from the settings object. A non-cancellable spinner is
 * shown in onPreExecute and dismissed at the end of onPostExecute. An empty reply keeps the path
 * "/Multimedia"; a reply that fails to parse starts no activity.
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.GetTaskInfoAsyncTask;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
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

public class GetHGTaskPathAsyncTask extends AsyncTask<PostDataType, Integer, String> {
	private Context m_context = null;
	String url;
	String m_taskId="";
	String m_quality="";
	String m_playlist="";
	GlobalSettingsApplication m_settings = null;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, so onPreExecute must have run before
	 * the result arrives.
	 */
	ProgressDialog mDialog = null;
	
	public final static String ACTION_BROWSE_FOLDER = "com.zendavel.common.intent.action.BROWSE_FOLDER";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_ID = "server_id";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_NAME = "server_name";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_HOST = "server_host";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_PORT = "server_port";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USERNAME = "username";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_PASSWORD = "password";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USE_SSL = "use_ssl";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_NAS_FOLDER_PATH = "nas_folder_path";

	protected static final String Audio = "Audio";
	protected static final String SD = "SD";
	protected static final String Both = "Both";
	
	public GetHGTaskPathAsyncTask(Context context,String requestLink,GlobalSettingsApplication settings,String taskId,String quality,String playlist)
	{
		super();
		m_context = context;
		url = requestLink;
		m_settings = settings;
		m_taskId = taskId;
		m_quality = quality;
		m_playlist = playlist;
	}
	
	@Override
		protected void onPreExecute() {
		super.onPreExecute();
		
		if (mDialog == null)
		{
				mDialog = new ProgressDialog(m_context);
				mDialog.setMessage(m_context.getResources().getString(R.string.Progressing));
				mDialog.setCancelable(false);
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.show();
		}

		}
		

		
	@Override
		protected void onPostExecute(String result) {
		super.onPostExecute(result);

    		// Fallback path, used when the reply is empty or the version branch below selects it.
    		String pathString = "/Multimedia";
    		JSONObject jsonObjMain;
    		try {
    			if (result != null && !result.equals("")) {
    				jsonObjMain = new JSONObject(result);
    				JSONObject jsonObjValue = jsonObjMain.getJSONObject("value");
    				JSONObject jsonObjSetting = jsonObjValue.getJSONObject("settings");  				
    				
    				String save_to_home = jsonObjSetting.getString("save_to_home");
					
					// Three cases: compareHGVersion returning -1 keeps "/Multimedia", version
					// exactly "2.2.92c" reads output_root, and any other version reads
					// default_path. In both reading cases save_to_home "1" selects "/home"
					// instead.
					if(m_settings.compareHGVersion("2.2.92c", m_settings.getHappyGet2Version()) == -1){
						pathString = "/Multimedia";
					}else if(m_settings.getHappyGet2Version().equals("2.2.92c")){
						String output_root = jsonObjSetting.getString("output_root");
    					if (save_to_home.equals("1"))
    						pathString = "/home";
    					else
    						pathString = "/"+ output_root;
					}else{
						String default_path = jsonObjSetting.getString("default_path");
	    				// Drops the first seven characters, so a 12-character default_path keeps
	    				// its last five, which are then prefixed with "/".
	    				default_path = default_path.substring(7);
						if (save_to_home.equals("1"))
	    					pathString = "/home";
						else
	    					pathString = "/"+ default_path;
					}
    			}
    			// When the NAS name is null the settings are reloaded from the database before the
    			// bundle is filled.
    			if(m_settings.getNasName() == null)
    				m_settings.setVideoApplicationFromDB();
				Intent intent = new Intent();
				intent.setAction(ACTION_BROWSE_FOLDER);
				Bundle bundle = new Bundle();
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_ID,m_settings.getServerId());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_NAME,m_settings.getNasName());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_HOST,m_settings.getNasUrl());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_PORT,m_settings.getPortNum());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_USERNAME,m_settings.getUserName());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_PASSWORD,m_settings.getPasswd());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_USE_SSL,m_settings.getUseSSL());
				bundle.putString(ACTION_BROWSE_FOLDER_BUNDLE_KEY_NAS_FOLDER_PATH,pathString);
				intent.putExtras(bundle);
				// fileManager picks the component to handle the intent; a null result means none
				// was found.
				intent.setComponent(GetTaskInfoAsyncTask.fileManager(m_context, intent));
				try{
					// A null component is turned into ActivityNotFoundException, so the same
					// handler shows the not-installed toast as a failing startActivity would.
					if(intent.getComponent() == null)
						throw new ActivityNotFoundException();
					m_context.startActivity(intent);
				}catch(Exception e){
					Toast.makeText(m_context, m_context.getResources().getString(R.string.unInstall_qfile), Toast.LENGTH_LONG).show();
				}
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    		}
    		mDialog.dismiss();
		}

	
	@Override
		protected String doInBackground(PostDataType... params) {
		// The PostDataType parameters are ignored; the full URL comes from the constructor.
		return httpGet(url);
	}
	private String httpGet(String httpUrl){
        //建立HttpGet對象
        HttpGet httpRequest = new HttpGet(httpUrl);
        httpRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
        httpRequest.setHeader("Connection", "keep-alive");
        // The shared cookie string from Parameter is sent as a raw Cookie header on every request.
        httpRequest.setHeader("Cookie", Parameter.allCookies);
        String strResult = "";
        
        try 
        {
        	CookieStore cookieStore = new BasicCookieStore();
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			HttpClient httpclient;
			if (m_settings.getUseSSL().equals("1"))
			{
				httpclient = MySSLSocketFactory.createMyHttpClient(m_settings
						.getPortNum());
			} else
			{
				httpclient = new DefaultHttpClient();
			}
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            int stateCode = httpResponse.getStatusLine().getStatusCode();
            if(stateCode == HttpStatus.SC_OK)//連接成功
            {
            	strResult = EntityUtils.toString(httpResponse.getEntity());
            }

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
         
        // "" on a non-200 status or any exception, which onPostExecute handles as an empty reply.
        return strResult;//HttpClient的返回值
    }	
}
