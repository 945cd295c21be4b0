/*
 * Sends a form POST in the background and reports the server's JSON verdict with a toast.
 * onPreExecute shows a cancelable progress dialog while the activity is alive. doInBackground
 * hands the parameters to postData, and onPostExecute dismisses the dialog and parses the reply.
 * Cancelling the dialog cancels the task through onCancel.
 */
package com.zendavel.com.qgetpro.dsbtsearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetprotablet.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EnableBtSearchTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener {
	private Context m_context = null;
	private String mNasUrl = null;
	private GlobalSettingsApplication m_settings = null;
	private WeakReference<Activity> activityWeakRef = null;
	private ProgressDialog m_progressDialog = null;
	
	public EnableBtSearchTask(Context ct, String posturl, GlobalSettingsApplication settings){
		m_context = ct;
		mNasUrl = posturl;
		m_settings = settings;
		// The context is cast to Activity here, so a non-Activity context throws
		// ClassCastException at construction.
		this.activityWeakRef = new WeakReference<Activity>((Activity)m_context);
	}	
	
	// onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	// An IllegalArgumentException from dismiss is swallowed, so the toast below still shows.
    	try{
    		if(m_progressDialog != null)
			m_progressDialog.dismiss();
    	}catch (IllegalArgumentException ex) {
			//do nothing
		}
    	
    	// Null or empty means postData caught an exception or the server sent an empty body.
    	if(result != null && !result.equals("")){
    		try {
    			// Only a reply whose result field equals success counts as success. Any other
    			// value, a missing field or unparsable JSON shows the failure toast.
    			JSONObject enableBtSearchJSON = new JSONObject(result);  
    			
                // process jsonObject result
				if(enableBtSearchJSON.getString("result").equals("success")){
					Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.enableSuccess), Toast.LENGTH_SHORT);
					toast.show();
				}else{
					Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.enableFail), Toast.LENGTH_SHORT);
					toast.show();	
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.enableFail), Toast.LENGTH_SHORT);
				toast.show();
			}
    	}else{
    		Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.enableFail), Toast.LENGTH_SHORT);
			toast.show();
    	}
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is shown only while the activity exists and is not finishing, so
		// m_progressDialog may stay null.
		if (activityWeakRef.get() != null
				&& !activityWeakRef.get().isFinishing()) {
			m_progressDialog = ProgressDialog.show(m_context, null,
					m_context.getResources().getString(R.string.enabling),
					true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
	}
	
    @Override
    protected String doInBackground(PostDataType... params) {
    	return postData(params);
    }

	public String postData(PostDataType[] valueAryToSend) {
		String retStr = null;
		HttpClient httpclient = null;
		
		// A use-SSL setting of exactly 1 builds the client from MySSLSocketFactory with the
		// configured port. Any other value uses a DefaultHttpClient.
		if(m_settings.getUseSSL().equals("1")){
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		}
		else{
			httpclient = new DefaultHttpClient();
		}
		
		HttpPost httppost = new HttpPost(mNasUrl);

		// Any exception in this block leaves retStr null. Only exceptions other than
		// ClientProtocolException and IOException get a printed stack trace.
		try {

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Each PostDataType becomes one form field, in array order, URL-encoded into the
			// request body.
			for(PostDataType postdata: valueAryToSend){
				nameValuePairs.add(new BasicNameValuePair(postdata.name, postdata.value));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			retStr = EntityUtils.toString(httpEntity);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Releases this one-off client's connections after both success and caught failures.
		httpclient.getConnectionManager().shutdown();
		
		return retStr;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Interrupts the background thread. AsyncTask then calls onCancelled instead of
		// onPostExecute, so no toast is shown.
		cancel(true);
	}
    
}
