/*
 * Loads the server's share folders and current download settings and fills a spinner and a path
 * label with them. doInBackground first fetches a server status URL and only when its
 * server.qpkg_status is "true" (any case) fetches the folder URL; otherwise it returns "".
 * onPostExecute reads the reply: code "-1" disables the spinner and starts a login task, and code
 * "0" fills the adapter, chooses the selected entry and starts HgListSetting to store the playlist
 * name through the settings content provider. An empty or unparsable reply disables the spinner
 * and shows the remind view, and an empty one also shows a toast.
 */
package com.zendavel.com.qgetpro.httputil.hghttputi;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HttpInitialLoginAsyncTask;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HgDownloadFolderTask extends AsyncTask<String, Integer, String> {
    private Context m_context = null;
    private Spinner m_spinner = null;
    private TextView m_hgPathTextView = null;
    /**
     * Set on the UI thread in onPostExecute just before HgListSetting is started and read on its
     * background thread; starting the task after the write is what makes the value visible there.
     */
    private String playlist_name = null;
    private TextView m_remindTextView = null;
    private GlobalSettingsApplication m_settings;
    private ProgressBar m_progress = null;
    
    public HgDownloadFolderTask(Context context, Spinner spinner, TextView hgPathTextView, GlobalSettingsApplication settings, TextView remindTextView, ProgressBar progress){
        m_context = context;
        m_spinner = spinner;
        m_settings = settings;
        m_hgPathTextView = hgPathTextView;
        m_remindTextView = remindTextView;
        m_progress = progress;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The progress bar shows only while the spinner is still empty, so a reload over a filled
        // list stays quiet; m_spinner must be non-null here.
        if (m_progress != null && m_spinner.getCount() == 0) {
            m_progress.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected String doInBackground(String... url) {
        String result = "";
        // The status check gates the real request: a server reporting anything but "true" gives ""
        // and the empty-reply path in onPostExecute.
        String happyget = httpGet(m_settings.getHappyGetServerStatusUrl());
        if(getHappyGetStatus(happyget)){
            // Only the first URL argument is used.
            result = httpGet(url[0]);
        }
        return result;
    }
    /**
     * E.g. {"server":{"qpkg_status":"True"}} gives true; a missing "server" or "qpkg_status"
     * throws, is caught, and gives false.
     */
    private boolean getHappyGetStatus(final String jString) {
        boolean result = false;
        if (jString != null && !jString.equals("")) {
            JSONObject jobject = null;
            try {
                jobject = new JSONObject(jString);
                JSONObject jsonObjServer = jobject.getJSONObject("server");
                String qpkgStatus = jsonObjServer.getString("qpkg_status");
                if(qpkgStatus.equalsIgnoreCase("TRUE"))
                    result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    private String httpGet(String httpUrl) {
        HttpGet httpRequest = new HttpGet(httpUrl);
        if (Parameter.PHPSESSIONID != null && !Parameter.PHPSESSIONID.equals(""))
            httpRequest.setHeader("Cookie", "PHPSESSID=" + Parameter.PHPSESSIONID);
        if (Parameter.HG2 != null && !Parameter.HG2.equals(""))
            httpRequest.setHeader("Cookie", (httpRequest.containsHeader("Cookie") ? httpRequest.getFirstHeader("Cookie").getValue() + "; " : "") + "hg2=" + Parameter.HG2);
        String strResult = "";
        try {
            BasicCookieStore cookieStore = new BasicCookieStore();
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            
            HttpClient httpclient;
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

    @Override
    protected void onPostExecute(String result) {
        if (m_progress != null) {
            m_progress.setVisibility(View.GONE);
        }
        super.onPostExecute(result);
        // Starts empty; the failure paths install it empty so the spinner shows no entries.
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (m_context, android.R.layout.simple_spinner_item);
        if(m_remindTextView != null)
            m_remindTextView.setVisibility(View.GONE);
        JSONObject jsonObj;
        if (result != null && !result.equals("")) {
            DebugLog.log("HgDownloadFolderTask:"+result);
            try {
                jsonObj = new JSONObject(result);
                // A reply without "code" throws and lands in the outer catch, which disables the
                // spinner.
                if(jsonObj.getString("code").equals("-1")){
                    m_spinner.setAdapter(adapter);
                    m_spinner.setEnabled(false);
                    loginHappyget();
                }else if(jsonObj.getString("code").equals("0")){
                    jsonObj = jsonObj.getJSONObject("value");
                    
                    
                    // "sharefolders" comes either as an object of names or as a plain array
                    try {
                        // Object form: the values, not the keys, become spinner entries; if the
                        // field is an array instead, getJSONObject throws and the array form below
                        // is tried.
                        JSONObject folderObject = jsonObj.getJSONObject("sharefolders");
                        JSONArray folderKeys = folderObject.names();
                        for(int i =0 ; i<folderKeys.length(); i++){
                            String folder =  folderObject.getString(folderKeys.getString(i));
                            // Two fixed folder names are never offered; if the saved folder is one
                            // of them, getPosition below returns -1.
                            if(!folder.equals("homes") && !folder.equals("Qsync"))
                                adapter.add(folder);
                        }
                    } catch (JSONException e) {
                        DebugLog.log("JSONException:"+e.toString());
                        try {
                            // Array form: each element is a folder name, filtered the same way.
                            JSONArray jsonArr = jsonObj.getJSONArray("sharefolders");
                            for(int i = 0; i < jsonArr.length(); i++) {
                                String folder = jsonArr.getString(i);
                                if(!folder.equals("homes") && !folder.equals("Qsync"))
                                    adapter.add(folder);
                            }
                        } catch (JSONException e2) {
                            DebugLog.log("JSONException2:"+e.toString());
                        }
                    }
                    // A missing "settings" or any of its keys throws to the outer catch, which
                    // installs the folders already added but disables the spinner.
                    JSONObject jsonObj_settings  = jsonObj.getJSONObject("settings");
                    int index = 0;
                    String hg_folder ="";
                    String save_to_home = jsonObj_settings.getString("save_to_home");
                    playlist_name = jsonObj_settings.getString("playlist_name");
                    // Only this exact version string uses the output_root/output_dir layout; every
                    // other version reads default_path.
                    if(m_settings.getHappyGet2Version().equals("2.2.92c")){
                    	DebugLog.log("HgDownloadFolderTask:2.2.92C");
                        String output_root = jsonObj_settings.getString("output_root");
                        String output_dir = jsonObj_settings.getString("output_dir");
                        hg_folder = output_root;
                        // -1 when output_root is not among the listed folders.
                        index = adapter.getPosition(output_root);
                        // "home" is added after the folders, so its position equals the folder
                        // count; e.g. folders [A, B] put home at 2.
                        adapter.add("home");
                        if(save_to_home.equals("1")){
                            index = adapter.getPosition("home");
                            hg_folder = "home";
                        }
                        // Runs on its own and does not wait for the spinner to be filled.
                        new HgListSetting().execute();
                        // E.g. output_root "A" with output_dir "dl" shows "/A/dl", or "/home/dl"
                        // when save_to_home is "1".
                        m_hgPathTextView.setText("/"+hg_folder+"/"+output_dir);
                    }else{
                    	DebugLog.log("HgDownloadFolderTask:2.2.94c,99c");
    					String defaultPath = jsonObj_settings.getString("default_path");
    					// Drops the first seven characters, so default_path needs at least seven;
    					// e.g. "abcdefgDownload" becomes "Download".
    					defaultPath = defaultPath.substring(7);
    					DebugLog.log("default_path:" + defaultPath);
    					hg_folder = defaultPath;
    					// Users other than "admin" see only their default path plus "home",
    					// replacing the shared-folder list.
    					if(!m_settings.getUserName().equals("admin"))
    					{
    						adapter.clear();
    						adapter.add(defaultPath);
    					}
    					// For admin this is -1 when the default path is not among the listed
    					// folders.
    					index = adapter.getPosition(defaultPath);
    					adapter.add("home");
    					if(save_to_home.equals("1"))
    					{
    						index = adapter.getPosition("home");
    						hg_folder = "home";
    					}
                        new HgListSetting().execute();
    					// Shows the chosen folder followed by a fixed subfolder name, e.g.
    					// "/home/..." when save_to_home is "1".
    					m_hgPathTextView.setText("/" + hg_folder + "/HappyGet");
                    }

                    
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    if(m_spinner != null){
                        m_spinner.setAdapter(adapter);
                        m_spinner.setSelection(index);
                        m_spinner.setEnabled(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DebugLog.log("JSONException3:"+e.toString());
                m_spinner.setAdapter(adapter);
                m_spinner.setEnabled(false);
                if(m_remindTextView != null)
                     m_remindTextView.setVisibility(View.VISIBLE);
            }
        } else {
            m_spinner.setAdapter(adapter);
            m_spinner.setEnabled(false);
            if(m_remindTextView != null)
                m_remindTextView.setVisibility(View.VISIBLE);
            Toast.makeText(m_context,R.string.nas_check_hg, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Logs in again with the stored user name and password, after the server answered code "-1";
     * the context must be an Activity because it is cast for the weak reference.
     */
    private void loginHappyget(){
        PostDataType ptUser = new PostDataType("user", m_settings.getUserName());
        PostDataType ptPwd = new PostDataType("pwd", m_settings.getPasswd());
        PostDataType pt[] = { ptUser, ptPwd};
        WeakReference<Activity> loginActivityWeakRef = null;   
        loginActivityWeakRef= new  WeakReference<Activity>((Activity) m_context);    
        HttpInitialLoginAsyncTask task = new HttpInitialLoginAsyncTask(m_context, m_settings.gethappyGetLoginUrl(), 8, m_settings, loginActivityWeakRef, Parameter.INNER_HAPPYGET2);
        task.execute(pt);
    }
    /**
     * Copies playlist_name into the stored settings row for the current NAS name, IP and user, and
     * into m_settings.
     */
    private class HgListSetting extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Integer... urls) {
            String selection = "Settings_NAS_Name = ? and Settings_IP = ? and Settings_UserID = ?";
            String[] selectionArgs = { m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName() };
            // Only an existing row is updated; with no match nothing is stored and m_settings
            // keeps its old playlist.
            Cursor settingCur = m_context.getContentResolver().query(QGProvider.uriSettings, null, selection, selectionArgs, null);
            ContentValues settingsCV = new ContentValues();
            settingsCV.put("Settings_HG_PLAYLIST", playlist_name);
            if(settingCur.getCount() > 0){
                m_context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, selectionArgs);
                m_settings.sethgplayList(playlist_name);
            }
            // The return value is not used; onPostExecute is empty.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {

        }
    }

}
