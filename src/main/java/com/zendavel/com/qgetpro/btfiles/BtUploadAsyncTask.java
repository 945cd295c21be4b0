/*
 * Uploads a list of local files to a NAS download service in the background and reports each step
 * to the caller's Handler as Bundle messages. doInBackground first runs getDsStatus, which can
 * clear one of the two status flags depending on the server's errCode. If both flags still hold,
 * it sends a "Show" message and closes the progress dialog. It then asks the server for a
 * destination folder, appends that folder to the upload URL, posts each file as multipart data,
 * and sends a "Refresh" message carrying each file's outcome. If either flag is cleared, it sends
 * one message carrying both flags instead. Cancelling the progress dialog cancels the task, and
 * the upload loop then stops before the next file.
 */
package com.zendavel.com.qgetpro.btfiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BtUploadAsyncTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener
{
	private Context 					m_context 		= null;
	private GlobalSettingsApplication 	m_settings 		= null;
	/**
	 * Upload URL; doInBackground appends the mvFolder parameter to it once per run.
	 */
	private String 						mNasUrl 		= null;
	private ArrayList<FileInfo> 		mUploadFiles 	= null;
	private Handler						mHandler 		= null;
	/**
	 * Used when the server reports no folder; otherwise it is replaced by the URL-encoded folder
	 * name.
	 */
	private String						mvFolder		= "Download";
	private	ProgressDialog 				m_progressDialog 	= null;
	private	WeakReference<Activity> 	activityWeakRef 	= null;

	/**
	 * Both flags start true and only getDsStatus clears them, for errCode 907 and 903
	 * respectively.
	 */
	boolean isDsEnable = true;
	boolean isDsAuthIdValid = true;

    public BtUploadAsyncTask(Context context, String nasUrl, GlobalSettingsApplication settings, ArrayList<FileInfo> uploadFiles, Handler handler) 
    {
		this.m_context 		= context;
		this.mNasUrl 		= nasUrl;
		this.m_settings 	= settings;
		this.mUploadFiles 	= uploadFiles;
		this.mHandler		= handler;

		// The cast needs the context to be an Activity, or construction throws ClassCastException;
		// the weak reference lets onPreExecute check that the activity is still alive.
		this.activityWeakRef = new WeakReference<Activity>((Activity)this.m_context);
	}

    @Override
    protected void onPostExecute(String result) 
    {
    	super.onPostExecute(result);
	}

    @Override
	protected void onPreExecute() 
    {
		// When the activity is gone or finishing, no dialog is created and m_progressDialog stays
		// null.
		if( activityWeakRef.get()!=null && !activityWeakRef.get().isFinishing() )
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);
			// Cancelling the dialog, for example with the back key, reaches onCancel and cancels
			// the task.
			m_progressDialog.setOnCancelListener(this);
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(PostDataType... param) 
	{	
		// This must run first, because the branch below depends on the flags it sets.
		getDsStatus ();
		
		if(isDsEnable && isDsAuthIdValid){
			Message msg = new Message();
			Bundle bundle = new Bundle(); 
			bundle.putBoolean("IsDsEnable", true);
			bundle.putBoolean("IsDsAuthIdValid", true);
			bundle.putString("Dialog", "Show");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			// No dialog was shown when the task started while the activity was finishing.
			if(m_progressDialog != null)
				m_progressDialog.dismiss();
			
			// The folder lookup and the URL change happen only on the enabled path.
			String folder = getDestinationFolder();
			if(folder!=null && !folder.equals("")){
				mvFolder = URLEncoder.encode(folder);
			}
			
			// The parameter begins with "&", so mNasUrl is expected to already carry a query
			// string.
			mNasUrl	+= "&mvFolder="+mvFolder;
			// isCancelled is checked before each file, so a cancel takes effect at the next file
			// boundary.
			for(int i=0; i<mUploadFiles.size() && !isCancelled(); i++)
			{
				String jStr = httpPost(mUploadFiles.get(i).getPath());
				Message msga = new Message();
				Bundle b =  new Bundle();   
				String result = getJsonData(jStr);
				b.putString("FileName", mUploadFiles.get(i).getName()); 
				// For example, {"result":"fail","errCode":8031} becomes "duplicate" through
				// getJsonData, while any other value or null is reported as "fail".
				if(result != null)
				{
					if(result.equals("success"))
						b.putString("Result", "success");
					else if(result.equals("duplicate"))
						b.putString("Result", "duplicate");
					else
						b.putString("Result", "fail");
				}
				else
					b.putString("Result", "fail");
				// CompleteCount is 1-based: after the second of five files, CompleteCount is 2 and
				// AllCount is 5.
				b.putInt("CompleteCount", i+1);
				b.putInt("AllCount", mUploadFiles.size());
				b.putBoolean("IsDsEnable", true);
				b.putBoolean("IsDsAuthIdValid", true);
				b.putString("Dialog", "Refresh");
				msga.setData(b);
				mHandler.sendMessage(msga);
			}		
		}else{
			// This message has no "Dialog" key, and its flags tell the handler which check failed.
			if(m_progressDialog != null)
				m_progressDialog.dismiss();
			Message msg = new Message();
			Bundle bundle = new Bundle(); 
			bundle.putBoolean("IsDsEnable", isDsEnable);
			bundle.putBoolean("IsDsAuthIdValid", isDsAuthIdValid);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		return null;
	}

    @Override
    public void onCancel(DialogInterface dialog)
	{
    	cancel(true);
	}
	
    /**
     * Sends the file as the multipart part "file" to mNasUrl and returns the response body. Any
     * exception leaves it returning "", which getJsonData cannot parse, so that file is reported
     * as "fail".
     */
    private String httpPost(String filePath)
    {	
    	DebugLog.log(mNasUrl);
    	DebugLog.log(filePath); 
    	String content="";
    	HttpClient httpclient;
    	// A setting of "1" selects the SSL client on the configured port; any other value uses a
    	// plain client.
    	if(m_settings.getUseSSL().equals("1"))
    	{
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
    	}
    	else
    	{
    		httpclient = new DefaultHttpClient();
    	}
        
		HttpPost httppost = new HttpPost(mNasUrl);
		try 
		{
		    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		    File f = new File(filePath);

		    FileBody fileBody = new FileBody(f);
		    entity.addPart("file", fileBody);

		    httppost.setEntity(entity);
		    HttpResponse response = httpclient.execute(httppost);

		    InputStream is = response.getEntity().getContent();
		    content = new Utility().convertStreamToString(is);
		} 
		catch (ClientProtocolException e) 
		{
		    e.printStackTrace();
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
		}
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
		DebugLog.log(content);
		return content;
	}
    
    /**
     * Returns the reply's "result" string, or "duplicate" when errCode is 8031. If errCode is
     * missing, getInt throws after result has been set, so the result string is still returned.
     */
    private String getJsonData(String jStr)
    {
    	String result = null;
    	if(jStr == null)
    		return null;
    	else
    	{
    		DebugLog.log("jStr:"+jStr);
    		try 
    		{
				JSONObject jsonObject = new JSONObject(jStr);
				result = jsonObject.getString("result");
				if(jsonObject.getInt("errCode") == 8031)
					result = "duplicate";
			} 
    		catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}   	
    	return result;
    }
    
    /**
     * Returns the server's mvFolder only when its result is "success". Otherwise it returns "",
     * and the caller keeps "Download".
     */
    private String getDestinationFolder()
    {          
        String mvFolder ="";
        String result = httpGet(m_settings.getDSDownloadFolderLink());
        try 
        {
        	JSONObject jsonObj = new JSONObject(result);
        	if(jsonObj.getString("result").equals("success")){
        		mvFolder = jsonObj.getString("mvFolder");
        		String dlFolder = jsonObj.getString("dlFolder");
        		DebugLog.log("mvFolder:"+mvFolder+",dlFolder:"+dlFolder);
        	}
		}
        catch (JSONException e) 
		{
			e.printStackTrace();
		}        
        return mvFolder;
    }
    
    /**
     * Returns the response body, or "" if the request fails.
     */
    private String httpGet(String httpUrl)
    {
        HttpGet httpRequest =new HttpGet(httpUrl);  
        String strResult="";  
        try 
        {  
        	HttpClient httpclient;
        	if(m_settings.getUseSSL().equals("1"))
        	{
    			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        	}
        	else
        	{
        		httpclient = new DefaultHttpClient();
        	}
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            strResult = EntityUtils.toString(httpResponse.getEntity());
        } 
        catch (ClientProtocolException e) 
        {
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
        return strResult;
    }
	
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
	}
	
	private void getDsStatus ()
	{
    	// The session is identified by the stored auth id, passed as sid.
    	String httpUrl = m_settings.getDSRequestUrl () + "?subfun=task&operation=getDSStatus&type=all&ver=3.0&sid=" + m_settings.getAuthId ();
    
		// If the reply is empty or not JSON, the JSONException is caught and both flags stay true,
		// so the upload goes ahead.
		String result = httpGet(httpUrl);

		try 
		{
			JSONObject jsonObjMain = new JSONObject (result);
			
			DebugLog.log ("isAuthIdValid:" + result);
			String errorCode = jsonObjMain.getString ("errCode");
			
			if (errorCode.equals ("907"))
				isDsEnable = false;
			else if (errorCode.equals ("903"))
				isDsAuthIdValid = false;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
