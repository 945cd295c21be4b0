/*
 * Fetches one engine's search results and stores them, running the HTTP GET on a background thread
 * and the JSON parsing and database writes on the UI thread. doInBackground appends the name/value
 * pairs to the base URL and calls httpGet, which returns the body or "" on any failure.
 * onPostExecute passes that string to writeJsonDataToDB, which inserts one BTSearchInfo per
 * "retArray" entry unless BtSearchActivity.isCancelSearch is set. It then sends one empty Message
 * to the handler it was given, whether parsing succeeded or not.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity;
import com.zendavel.com.qgetpro.dsdatatype.BTSearchInfo;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;

import java.io.IOException;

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

public class SearchBTHttpTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnDismissListener{
	/**
	 * Base URL without a query string; doInBackground appends the parameters.
	 */
	String 						mRequestUrl				= "";
	Context						m_context				= null;
	GlobalSettingsApplication	m_settings				= null;
	/**
	 * Receives exactly one empty Message per completed run, from either the success path or the
	 * JSONException path.
	 */
	Handler						m_btHandler;
	
	
	public SearchBTHttpTask(Context ct, String postUrl, GlobalSettingsApplication settings,Handler btHandler){
		mRequestUrl = postUrl;
		m_context = ct;	
		m_settings = settings;
		m_btHandler = btHandler;
	}
	
	@Override   
    //在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用   
	protected void onPostExecute(String result){   
	        super.onPostExecute(result); 
	        // A failed request yields "", which fails JSON parsing inside; the handler gets its
	        // message in that case too.
	        writeJsonDataToDB(result);//写入数据库
	}   
	
	@Override   
    //该方法运行在UI 线程中,可以对UI 空间进行设置   
	protected void onPreExecute() {   
	        super.onPreExecute();   
	 
	}   
	
	@Override   
	//后台的计算方法   
	protected String doInBackground(PostDataType... postData) {
        // The first pair is joined with "?" and later ones with "&", so pairs (q,x) and (p,2) give
        // base?q=x&p=2; with no pairs the base URL is used unchanged.
        String httpUrl = mRequestUrl;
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
	        String strResult = "";
	        try {
		        HttpGet httpRequest = new HttpGet(httpUrl);
				
				HttpClient httpclient = null;
				// A useSSL value of "1" selects the client built by MySSLSocketFactory for the
				// configured port; any other value uses a plain DefaultHttpClient.
				if(m_settings.getUseSSL().equals("1")){
					httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
				}else{
					httpclient = new DefaultHttpClient();
				}
		        HttpResponse httpResponse = httpclient.execute(httpRequest);
		        // A non-200 status leaves strResult as "", so the caller sees the same empty
		        // string as for a thrown exception.
		        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		        	strResult = EntityUtils.toString(httpResponse.getEntity());
		        }
	        } catch (ClientProtocolException e) {
	            e.getStackTrace();
	        } catch (IOException e) {
	            e.getStackTrace();
	        }
	        catch (IllegalArgumentException e) {
	        }
	        catch (Exception e) {
	            e.getStackTrace();
	        }
	        return strResult;
	    }
	 
	 private void writeJsonDataToDB(String jStr){//写入数据库
		 try {   			
        	    JSONObject jsonObjMain = new JSONObject(jStr); 
        	    // getJSONArray throws JSONException when "retArray" is absent, which skips the
        	    // loop and goes straight to the catch.
        	    JSONArray  jsonArray = jsonObjMain.getJSONArray("retArray"); 
		       
		           // A missing field throws and ends the loop. Rows already inserted stay, and the
		           // message is sent from the catch below.
		           for (int i = 0; i < jsonArray.length(); i++) { 
		        	    JSONObject jsonObj = jsonArray.getJSONObject(i);
		        	    String name		=	jsonObj.getString("name"); 
		        	    String time 	=	jsonObj.getString("time"); 
		        	    String category 	=	jsonObj.getString("category");
		        	    String size 		=	jsonObj.getString("size");
		        	    String src 		=	jsonObj.getString("src");
		        	    String seeds 		=	jsonObj.getString("seeds");
		        	    String peers 		=	jsonObj.getString("peers");
		        	    String enclosure_url 		=	jsonObj.getString("enclosure_url");
		        	    String link 		=	jsonObj.getString("link");
		        	    BTSearchInfo btInfo=new BTSearchInfo();
		        	    btInfo.setBTName(name);
		        	    btInfo.setBTTime(time);
		        	    btInfo.setBTcategory(category);
		        	    btInfo.setBTsize(size);
		        	    btInfo.setBTsrc(src);
		        	    btInfo.setBTseeds(seeds);
		        	    btInfo.setBTpeers(peers);
		        	    btInfo.setBTenclosure_url(enclosure_url);
		        	    btInfo.setBTlink(link);
		        	    // The static cancel flag is read on every entry, so after a cancel the
		        	    // remaining entries are still parsed but no longer inserted.
		        	    if(!BtSearchActivity.isCancelSearch)
                        DBUtilityAP.insertBTSearchInfo(m_context, btInfo);
		           } 
		           // Sent after the whole array is processed, so the handler sees the engine's
		           // rows already in the database.
		           Message msg=Message.obtain();//发送message到Handler
		           m_btHandler.sendMessage(msg);
        	} catch (JSONException e) {
		           e.printStackTrace(); 
		           // A failed request ("") or an entry that lacks a field still counts as this
		           // engine's reply, so the search screen learns that the engine is done.
		           m_btHandler.sendMessage(Message.obtain());
		    } 
	 }
	 
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Under AsyncTask, a task cancelled before its background work ends gets onCancelled
		// instead of onPostExecute, so in that case nothing is written and no message is sent.
		cancel(false);// cancel thread
	}
	 
}
