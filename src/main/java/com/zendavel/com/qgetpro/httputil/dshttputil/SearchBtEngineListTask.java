/*
 * Requests the list of search engines and then starts one search task per engine, or tells the
 * user why no search starts. A cancelable progress dialog is shown in onPreExecute. doInBackground
 * and httpGet fetch the list, returning "" on failure. On the UI thread, onPostExecute handles the
 * outcomes in turn: an empty body, errCode "903" or "907", which start a login flow, an empty or
 * unreadable engine list, search disabled on the server, and finally queuing a search for each
 * engine through PostMachine with the shared handler. Dismissing the progress dialog runs
 * onDismiss, which sets isSearchingCancel and cancels this task.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity;
import com.zendavel.com.qgetpro.dsbtsearch.EnableBtSearchTask;
import com.zendavel.com.qgetpro.dsdatatype.EngineData;
import com.zendavel.com.qgetpro.httputil.admin.EnableLoginMachine;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBtEngineListTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnDismissListener{
	
	/**
	 * Used both for the engine-list request and as the URL handed to every per-engine search.
	 */
	String 						mNasUrl					= "";
	String 						m_searchWord			= null;
	String						sid                     = null;
	/**
	 * Set by onDismiss; the engine loop in onPostExecute checks it before queuing each search.
	 */
	boolean                     isSearchingCancel       = false; 
	Context 					m_context				= null;
	GlobalSettingsApplication	m_settings				= null;
	private Handler				m_btHandler;
	/**
	 * Created anew in onPostExecute; onDismiss cancels every task it holds.
	 */
	private ArrayList<SearchBTHttpTask> searchTaskList  = null;
	/**
	 * Supplied by the caller and shown only when searches actually start, unlike m_progressDialog,
	 * which this task creates for the list request.
	 */
	private ProgressDialog mSearchProgressDialog;
	
	private ProgressDialog m_progressDialog = null;
	public SearchBtEngineListTask(Context ct,String postUrl, String searchWord,String sessionID, GlobalSettingsApplication setting,Handler btHandler,ProgressDialog searchProgressDialog) {
		mNasUrl = postUrl;
		m_context = ct;	
		m_searchWord = searchWord;
		sid = sessionID;
		m_settings = setting;
		m_btHandler=btHandler;
		mSearchProgressDialog=searchProgressDialog;
	}

	@Override   
	protected void onPostExecute(String result){   
	        super.onPostExecute(result); 
	        searchTaskList=new ArrayList<SearchBTHttpTask>();
	        // An empty string is what httpGet returns after a non-200 status or any exception.
	        if (result == null || result.equals("")) {
				m_progressDialog.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.dialog_content_network_not_connect));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						cancel(false);
					}
				});
				dialog.show();
			}else{
				try{
					// A body without "errCode" throws here; the catch ignores it, so such bodies
					// go on to engine-list parsing.
					String errorCode = (new JSONObject(result)).getString("errCode");
					// Code "903" leads to loginDS and code "907" to enableLoginDS; each returns
					// early, so no engine list is read.
					if (errorCode.equals("903")) {
						m_progressDialog.dismiss();
						EnableLoginMachine machine = new EnableLoginMachine(this.m_context , m_settings);
						machine.loginDS(null);
						return ;
					}
					if (errorCode.equals("907")) {
						m_progressDialog.dismiss();
						EnableLoginMachine machine = new EnableLoginMachine(this.m_context , m_settings);
						machine.enableLoginDS();
						return ;
					}		
				}catch (Exception e) {
					//Do Nothing
				}
				ArrayList<EngineData>  engineDataAryList=getEngineList(result);	
				// Null means the body lacked btSearchEnable, engineList or a field of some engine; an
				// empty list leaves no engine to search.
				if(engineDataAryList==null || engineDataAryList.isEmpty()){
					m_progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setMessage(m_context.getResources().getString(R.string.btSearchEnableContext));
					dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							cancel(false);
						}
					});
					dialog.show();
				}
				else{
					// The count equals the number of searches queued below only if
					// isSearchingCancel does not stop the loop early.
					BtSearchActivity.engineCount=engineDataAryList.size();
				   // Every EngineData carries the same top-level btSearchEnable value, so entry 0
				   // stands for all of them; the list is known to be non-empty here.
				   if(!engineDataAryList.get(0).btSearchEnable.equals("0")){
						mSearchProgressDialog.show();
						for(int i=0;i<engineDataAryList.size()&&!isSearchingCancel;i++){
							String engineNameStr = engineDataAryList.get(i).engineName;
							new PostMachine().addSearchBtTask(m_context,mNasUrl, engineNameStr, m_searchWord,sid, m_settings, m_btHandler);
						}
						// Dismissing this dialog also runs onDismiss, but only after every search
						// has been queued.
						m_progressDialog.dismiss();
				    }else{
				    	m_progressDialog.dismiss();
						AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
						dialog.setCancelable(false).setTitle(m_context.getResources().getString(R.string.btSearchDisable)).setMessage(m_context.getResources().getString(R.string.doYouWantEnableIt));
						dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() 
						{   
						    public void onClick(DialogInterface d, int id) 
						    {   
						    	// Runs with no query parameters, using the enable URL from
						    	// settings.
						    	new EnableBtSearchTask(m_context ,m_settings.getEnableBtSearchUrl(),m_settings).execute(new PostDataType[0]);
						    }   
						}); 
						dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								
							}
						});
						dialog.show();
				    }
				}
				
		}	   

	}   
	
	@Override   
	protected void onPreExecute() {   
	        super.onPreExecute();  
	        // The dialog shows an indeterminate spinner and can be cancelled. Registering this
	        // task as its dismiss listener means that closing it, for example with the back key,
	        // stops the search.
	        m_progressDialog = ProgressDialog.show(m_context, m_context.getResources().getString(R.string.PleaseWait), m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);	        
			m_progressDialog.setOnDismissListener(this);
	}   
	
	@Override   
	//后台的计算方法   
	protected String doInBackground(PostDataType... postData) {   
        // Same query building as the per-engine task: "?" before the first pair and "&" before the
        // rest.
        String httpUrl = mNasUrl;
        for(int i=0; i<postData.length; i++){
            if (i==0){
                httpUrl += "?"+ postData[i].name + "=" + postData[i].value;
            }else{
                httpUrl += "&"+ postData[i].name + "=" + postData[i].value;
            }
        }
        return httpGet(httpUrl);
	}   
	 private String httpGet(String httpUrl){
	        HttpGet httpRequest = new HttpGet(httpUrl);
	        String strResult = "";
	        try {
				HttpClient httpclient = null;
				if(m_settings.getUseSSL().equals("1")){
					httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
				}else{
					httpclient = new DefaultHttpClient();
				}
		        HttpResponse httpResponse = httpclient.execute(httpRequest);
		        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        	strResult = EntityUtils.toString(httpResponse.getEntity());
		        }
	        } catch (ClientProtocolException e) {
	            e.getStackTrace();
	        } catch (IOException e) {
	            e.getStackTrace();
	        }
	        catch (Exception e) {
	            e.getStackTrace();
	        }
	        return strResult;
	    }
	
	/**
	 * For {"btSearchEnable":"1","engineList":[{"name":"a","version":"2","checked":"1"}]} this
	 * gives one EngineData with engineName "a" and btSearchEnable "1". An empty engineList array
	 * gives an empty list.
	 */
	private ArrayList<EngineData> getEngineList(String response){
		   ArrayList<EngineData>  engineDataAryList=new ArrayList<EngineData>();
	       
	       try {			   
	      	    JSONObject jsonObjMain = new JSONObject(response); 
	      	   String btSearchEnable 	= jsonObjMain.getString("btSearchEnable"); 
			   JSONArray  jsonArray = jsonObjMain.getJSONArray("engineList"); 
			       
			           for (int i = 0; i < jsonArray.length(); i++) { 
			        	    JSONObject jsonObj = jsonArray.getJSONObject(i);
			        	    String name		=	jsonObj.getString("name"); 
			        	    String version 	=	jsonObj.getString("version"); 
			        	    String checked 	=	jsonObj.getString("checked"); 
			        	    EngineData endata=new EngineData();
			        	    endata.checked=checked;
			        	    endata.version=version;
			        	    endata.engineName=name;
			        	    endata.btSearchEnable=btSearchEnable;
			        	    engineDataAryList.add(endata);
			           } 

				}catch (JSONException e) {
				           e.printStackTrace(); 
				           // Replacing the list with null discards any entries already parsed, so
				           // a single bad engine entry makes the whole list unusable.
				           engineDataAryList=null;
				} 
		 return engineDataAryList;
    }
	@Override
	public void onDismiss(DialogInterface dialog) {
		isSearchingCancel=true;//取消搜索
		// The tasks are cancelled with cancel(false), so requests already in flight run to
		// completion, but their onPostExecute is then skipped.
		if(searchTaskList!=null&&searchTaskList.size()>0){
			for(int i=0;i<searchTaskList.size();i++){
				searchTaskList.get(i).cancel(false);
			}
		}
		cancel(false);// cancel thread
	}

	/**
	 * Returns the body's "result" string, or null when the body is not JSON or has no such key.
	 */
	private String getResult(String response){
		String result = null;
		try{
			result = new JSONObject(response).getString("result");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}
}
