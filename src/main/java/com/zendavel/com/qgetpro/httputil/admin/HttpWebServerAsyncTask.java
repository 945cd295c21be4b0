/*
 * Posts form fields to the URL given at construction, reads back an XML reply and acts on four
 * web-server values parsed from it. doInBackground keeps the posted array in pAry and sends it
 * through postData, which picks an SSL client when the settings' SSL flag is "1". onPostExecute
 * closes the progress dialog and fills the four string fields through getWebServerCDATA. It then
 * either offers to start HttpEnableWebServerAsyncTask or, through loginHappyget, stores the chosen
 * port and starts HttpInitialLoginAsyncTask, and both follow-up tasks get the same pAry. Dialogs
 * are shown only while the activity behind the weak reference is alive and not finishing.
 */
package com.zendavel.com.qgetpro.httputil.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HttpInitialLoginAsyncTask;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpWebServerAsyncTask extends AsyncTask<PostDataType, Integer, String>  implements DialogInterface.OnCancelListener
{
	/**
	 * Static, so all instances share it and each new construction replaces the value the others
	 * read.
	 */
	static GlobalSettingsApplication m_settings;
	private String mNasUrl = "";
	private Context m_context;
	private ProgressDialog m_progressDialog = null;
	String TAG_NAME = "HttpWebServerAsyncTask";
	private PostDataType[] pAry;
	/**
	 * Set by getWebServerCDATA and "" until then. A value of "" is neither "0" nor a port, so a
	 * reply missing both flag tags leads to loginHappyget with an empty port.
	 */
	private String webServerEnabled = "", webServerSSL = "", webServerPort = "", webServerSSLPort = "";
	/**
	 * Size of the placeholder array made in the constructor; doInBackground replaces it with
	 * whatever array execute was given.
	 */
	private int pSize = 2;
	private WeakReference<Activity> loginActivityWeakRef=null;
	private int mType = 0;
	

	/**
	 * type is only handed on to the follow-up tasks; ref decides whether any dialog may be shown.
	 */
	public HttpWebServerAsyncTask(Context ct, String posturl, GlobalSettingsApplication settings, WeakReference<Activity> ref, int type)
	{
		mNasUrl = posturl;
		m_context = ct;
		m_settings = settings;
		pAry = new PostDataType[pSize];
		loginActivityWeakRef = ref;
		mType = type;
	}
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		// The progress dialog is created only for a live activity, so m_progressDialog can stay
		// null and onPostExecute checks for that.
		if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
	}

	@Override
	protected String doInBackground(PostDataType... params)
	{	
		// Kept so the task started from onPostExecute can resend the same fields.
		pAry = params;
		return postData(params);
	}
	/**
	 * Returns the whole response body as a string. A protocol or I/O failure returns null. Any
	 * other exception returns whatever xml held by then, which is null if it came before the body
	 * was read.
	 */
	public String postData(PostDataType[] valueAryToSend)
    {
		HttpClient httpclient;
        String xml = null;
        // The flag is compared as the string "1"; any other value, including "", uses a plain
        // DefaultHttpClient.
        if (m_settings.getUseSSL().equals("1"))
        {
        	httpclient =MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        }
        else 
        {     
        	httpclient = new DefaultHttpClient();
        }
        
        HttpPost httppost = new HttpPost(mNasUrl);
        DebugLog.log(mNasUrl);
        try
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            for (PostDataType postdata : valueAryToSend)
            {
                // Each PostDataType becomes one form field in array order, and repeated names are
                // all sent.
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }
            // The fields are URL-encoded into a form body for the POST.
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpclient.execute(httppost);
        	HttpEntity httpEntity = response.getEntity();
            xml = EntityUtils.toString(httpEntity);
            
            DebugLog.log(xml);
        }
        catch (ClientProtocolException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }        
        catch (Exception e)
		{
        	e.printStackTrace();
		}
        return xml;
    }
	@Override
	protected void onPostExecute(String result)
	{
		try
		{
	         // dismiss can throw IllegalArgumentException when the dialog's window is gone. That
	         // case shows a reconnect prompt and returns without reading the result.
	         if (m_progressDialog!=null)
	         {
	        	m_progressDialog.dismiss();	 
	         }
         }
         catch (IllegalArgumentException e)
         {
       	  if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
       	  {
       		  AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
    		  dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
    		  dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int which) {
        		  cancel(false);
       
        		  }
    		  });
    		  dialog.show();		
       	  }
          return;
         }
		
		// null comes from a failed post and "" from an empty body; both lead to the no-network
		// dialog.
		if(result != null && !result.equals(""))
		{
			getWebServerCDATA(result);
			// Either flag being "0" asks the user to enable the server. For example, enabled "1"
			// with SSL "0" still prompts, while "1" and "1" go straight to loginHappyget.
			if(webServerEnabled.equals("0") || webServerSSL.equals("0"))
			{
				if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(m_context.getResources().getString(R.string.webServerNotEnable));
					dialog.setMessage(m_context.getResources().getString(R.string.enable));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {									
							// Both parsed ports go into the enable URL and into the new task,
							// which resends pAry.
							new HttpEnableWebServerAsyncTask(m_context, m_settings.getEnableWebServerURl(webServerPort, webServerSSLPort), m_settings, webServerPort, webServerSSLPort,loginActivityWeakRef, mType).execute(pAry);
						
						}
					});
					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancel(false);
						}
					});
					dialog.show();
				}
			}
			else
			{
				loginHappyget();
			}
		}
		else
		{
			
			if(loginActivityWeakRef.get() != null && !loginActivityWeakRef.get().isFinishing())
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.noNetwork));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel(false);
						
					}
				});
				dialog.show();
			}
			
		}
	}
	

	/**
	 * Picks the SSL or plain port to match how the app connects and saves it in the settings row
	 * for the current NAS name, IP and user. It copies the same port into m_settings, then fires
	 * the status request and the login task.
	 */
	private void loginHappyget()
	{
		String resultPort = "";
		if (m_settings.getUseSSL().equals("1")) 
		{
			resultPort = webServerSSLPort;
		}
		else
		{
			resultPort = webServerPort;
		}
		
		DebugLog.log("resultPort:" + resultPort);
		 String[] selectionArgs = { String.valueOf(m_settings.getNasName()), String.valueOf(m_settings.getNasIP()), String.valueOf(m_settings.getUserName()) };
		 // The three placeholders take selectionArgs in order: name, IP, user.
		 String selection = "Settings_NAS_Name = ? and Settings_IP = ? and Settings_UserID = ?";
		 ContentValues  settingsCV = new ContentValues();
		 settingsCV.put("Settings_WebDavPort", resultPort);
		 m_context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, selectionArgs);
		 m_settings.setWebServerPort(resultPort);
		 PostMachine.getAsyncHappyGetServerStatus(m_settings.getHappyGetServerStatusUrl(), m_settings);
		 new HttpInitialLoginAsyncTask(m_context, m_settings.gethappyGetLoginUrl(), 8, m_settings, loginActivityWeakRef,mType).execute(pAry);		
	}
	
	/**
	 * For each of the four tags, only the first matching element's first child is read, and a
	 * missing tag leaves its field unchanged. Parse errors are swallowed, so the fields keep
	 * earlier values.
	 */
	public void getWebServerCDATA(String result)
    {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA sections into the neighbouring text, so getFirstChild returns
		// the full value even when it is wrapped in CDATA.
		dbf.setCoalescing(true);
		// Do not expand entity references coming from the server response
		dbf.setExpandEntityReferences(false);
		try
		{
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    
		    // Anything before the first '<' is dropped: "\n<root>..." is parsed from '<'. A reply
		    // with no '<' sets nothing.
		    int index = result.indexOf("<");
		    if(index != -1)
		    {
		    	String s = result.substring(index);
			    is.setCharacterStream(new StringReader(s));	
			    Document doc = db.parse(is);
		        doc.getDocumentElement();
		        NodeList nl;

		        nl = doc.getElementsByTagName("webServerEnabled");
		        if(nl != null)
		        {
			        Element element = (Element) nl.item(0);
			        if(element != null)
			        {
			        	// An element with no child gives a null first child, and the resulting
			        	// NullPointerException goes to the last catch, skipping the tags read
			        	// after it.
			        	webServerEnabled = element.getFirstChild().getNodeValue();
			        }

		        }
		        nl = doc.getElementsByTagName("webServerPort");
		        if(nl != null)
		        {
			        Element element = (Element) nl.item(0);
			        if(element != null)
			        {
			        	webServerPort = element.getFirstChild().getNodeValue();
			        }
		        }

		        nl = doc.getElementsByTagName("webServerSSL");
		        if(nl != null)
		        {
			        Element element = (Element) nl.item(0);
			        if(element != null)
			        {
			        	webServerSSL = element.getFirstChild().getNodeValue();
			        }

		        }


		        nl = doc.getElementsByTagName("webServerSSLPort");
		        if(nl != null)
		        {
			        Element element = (Element) nl.item(0);
			        if(element != null)
			        {
			        	webServerSSLPort = element.getFirstChild().getNodeValue();
			        }

		        }
		    }
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (Exception e)
		{
		}
	
    }
	/**
	 * Cancelling the progress dialog cancels the task with interruption, so AsyncTask calls
	 * onCancelled instead of onPostExecute.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}
}
