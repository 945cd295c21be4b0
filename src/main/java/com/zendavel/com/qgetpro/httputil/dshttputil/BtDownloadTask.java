/*
 * Builds a GET query from the given fields, sends it and reacts to the JSON reply about adding a
 * download task. doInBackground appends each field to mQueryUrl, and httpGet URL-encodes and sends
 * it. httpGet returns the body, "" on failure or a non-200 status, or the urlError marker when no
 * request can be built. onPostExecute uses the progress dialog from onPreExecute and first checks
 * four errCode values, which either hand off to EnableLoginMachine or show a dialog. It then reads
 * the result field to report success or show an enable prompt.
 */
package com.zendavel.com.qgetpro.httputil.dshttputil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.admin.EnableLoginMachine;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.com.qgetprotablet.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BtDownloadTask extends AsyncTask<PostDataType, Integer, String>
{
	String mQueryUrl = "";
	String sid = null;
	Context m_context;
	GlobalSettingsApplication m_settings;
	private ProgressDialog m_progressDialog = null;
	/**
	 * Returned by httpGet when HttpGet rejects the URL. onPostExecute compares the body against
	 * it, so a reply equal to this text is treated the same way.
	 */
	final String urlError = "urlError";
	public BtDownloadTask(Context context, String url, String sessionid, GlobalSettingsApplication settings) 
	{
		mQueryUrl = url; 
		m_context = context;
		sid = sessionid;
		m_settings = settings;
	}
	@Override
	protected String doInBackground(PostDataType... postData) 
	{
		String httpUrl = mQueryUrl;
		// The first field joins with '?' and the rest with '&'. For example, a=1 and b=2 give
		// url?a=1&b=2. With no fields the URL is sent unchanged, and values are encoded later as
		// part of the whole URL.
		for (int i = 0; i < postData.length; i++) 
		{
			if (i == 0) 
			{
				httpUrl = httpUrl + "?" + postData[i].name + "="
						+ postData[i].value;
			} else 
			{
				httpUrl = httpUrl + "&" + postData[i].name + "="
						+ postData[i].value;
			}
		}
		return httpGet(httpUrl);
	}
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);	
		// "" covers failed connections, non-200 replies and exceptions inside httpGet.
		if(result == null || result.equals(""))
		{		
			m_progressDialog.dismiss();
			Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
		}
		else if(result.equals(urlError))
		{
			m_progressDialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context); 
			dialog.setMessage(m_context.getResources().getString(R.string.download_fail));
			dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					
				}
			});
			dialog.show();
		}
		else
		{
			// A reply without errCode throws JSONException here, which is ignored so the result
			// check below still runs. Unlisted codes fall through the same way.
			try
			{
				JSONObject jsonObjMain = new JSONObject(result);
				String errorCode = jsonObjMain.getString("errCode");
				if(errorCode.equals("903"))
				{
					m_progressDialog.dismiss();
					EnableLoginMachine machine = new EnableLoginMachine(m_context, m_settings);
					machine.loginDS(null);
					return;
				}
				else if(errorCode.equals("803"))
				{
					m_progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context); 
					dialog.setMessage(m_context.getResources().getString(R.string.taskExeError));
					dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							return;
						}
					});
					dialog.show();
					return;
				}
				else if(errorCode.equals("8031"))
				{
					m_progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context); 
					dialog.setMessage(m_context.getResources().getString(R.string.taskExisted));
					dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							return;
						}
					});
					dialog.show();
					return;
				}
				else if(errorCode.equals("907"))
				{
					m_progressDialog.dismiss();
					Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
					EnableLoginMachine machine = new EnableLoginMachine(m_context, m_settings);
					machine.enableLoginDS();
					return;
				}				
			}
			catch(Exception e)
			{
				
			}
			
			// Reached when errCode is missing or is not one of the four handled values.
			try
			{
				JSONObject jsonObjMain = new JSONObject(result);
				String responseResult = jsonObjMain.getString("result");
				if(responseResult.equals("success"))
				{
					// On success the progress dialog is dismissed after this try block.
					Toast.makeText(m_context, m_context.getResources().getString(R.string.addTaskSuccess), Toast.LENGTH_SHORT).show();					  
				}
				else
				{ 
					m_progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context); 
					dialog.setMessage(m_context.getResources().getString(R.string.btSearchEnableContext));
					dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							return;
						}
					});
					dialog.show();
					return;
				}
			}
			catch (JSONException e) 
			{
				// A reply that is not JSON or has no result field is only logged, and the dialog
				// then closes with no message.
				e.printStackTrace();
			}
			m_progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// The dialog is not cancelable; each branch of onPostExecute dismisses it before
		// returning.
		m_progressDialog= ProgressDialog.show(m_context, m_context.getResources().getString(R.string.PleaseWait),m_context.getResources().getString(R.string.Progressing), true);
	
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
	
	}
	private String httpGet(String httpUrl)
	{
		Log.v("BtDownloadTask", "httpUrl:"+httpUrl);
		// The whole URL, query included, goes through Utility.urlEncodeFunction before HttpGet is
		// built.
		String encodedUrl = Utility.urlEncodeFunction(httpUrl);
		Log.v("BtDownloadTask", "httpUrl:"+encodedUrl);
		
		HttpClient httpclient;
		String strResult = "";
		HttpGet httpRequest;
		try 
		{
			httpRequest = new HttpGet(encodedUrl);
		} 
		catch (Exception e) 
		{
			return urlError;
		} 
		try 
		{
			// The 20-second read timeout reaches only the plain client; the SSL client is built
			// without these params.
			HttpParams httpParameters = new BasicHttpParams();
		    // Socket read timeout in milliseconds.
		    int timeoutSocket = 20000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    
			if (m_settings.getUseSSL().equals("1"))
	        {
	        	httpclient =MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
	        }
	        else 
	        {        	
	        	httpclient = new DefaultHttpClient(httpParameters);
	        }
								
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			
			// A non-200 status leaves strResult as "", which onPostExecute treats as a failure.
			if (httpResponse.getStatusLine().getStatusCode() ==HttpStatus.SC_OK)
			{		
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			httpclient.getConnectionManager().shutdown();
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
		Log.v("BtDownloadTask", "result:"+strResult);
		return strResult;
	}
	

	
	
}
