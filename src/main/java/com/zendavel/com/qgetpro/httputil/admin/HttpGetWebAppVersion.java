/*
 * Fetches the version of a NAS web app and records it. The background step posts the given form
 * fields to the URL and returns the raw body, or null on failure. onPostExecute pulls a version
 * string out of the XML reply. It stores that string for HappyGet2 or Download Station according
 * to mType, both in the settings object and in the database row for the current NAS, IP and user.
 */
package com.zendavel.com.qgetpro.httputil.admin;

import android.content.Context;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.common.debug.DebugLog;

import java.io.IOException;
import java.io.StringReader;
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
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpGetWebAppVersion extends AsyncTask<PostDataType, Integer, String>{
	private String	mNasUrl			= "";
	static GlobalSettingsApplication m_settings;
	private Context m_context;
	private static final String HAPPYGET2 = "HappyGet2";
	private static final String DOWNLOADSTATION = "DownloadStation";
	/**
	 * Compared against the two constants below; any other value means the version is parsed but
	 * stored nowhere.
	 */
	private String mType = "";
	
	public HttpGetWebAppVersion(Context ct, String posturl, GlobalSettingsApplication settings, String type){
		mNasUrl = posturl;
		m_context = ct;
		m_settings = settings;
		mType = type;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(PostDataType... params) {
		
		return postData(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// No answer: the stored version stays.
		if (result == null) {
			return;
		}
		// A reply that cannot be parsed yields an empty string, and that empty string is then
		// stored as the version.
		String verString = getVersionDATA(result);

		DebugLog.log("result:"+result);
		if (mType.equals(HAPPYGET2)){
			DebugLog.log("HAPPYGET2:" + verString);
			m_settings.setHappyGet2Version(verString);
			DBUtilityAP.updateSettingsHGVersion( m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(), verString);
		}
		else if(mType.equals(DOWNLOADSTATION))
		{
			DebugLog.log("DOWNLOADSTATION:" + verString);
			m_settings.setDownloadStationVersion(verString);
			DBUtilityAP.updateSettingsDSVersion( m_context, m_settings.getNasName(), m_settings.getNasIP(), m_settings.getUserName(), verString);
		}

	}

	/**
	 * Same request path as the other admin tasks: SSL client when getUseSSL is "1", form-encoded
	 * fields, and null on any exception.
	 */
	public String postData(PostDataType[] valueAryToSend) {
		String result = null;

		HttpClient httpclient;

		if (m_settings.getUseSSL().equals("1")) {
			httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
		} else {
			httpclient = new DefaultHttpClient();
		}
		DebugLog.log(mNasUrl);
 
		HttpPost httppost = new HttpPost(mNasUrl);
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (PostDataType postdata : valueAryToSend) {
				params.add(new BasicNameValuePair(postdata.name, postdata.value));
			}
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			result = EntityUtils.toString(httpEntity);
		} catch (ClientProtocolException cpe) {
			return result;
		} catch (IOException ioe) {
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	// reads func/ownContent/qItem/attr/version from the response
	public String getVersionDATA(String result){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Coalescing merges CDATA into the surrounding text, so getFirstChild below returns the
		// whole version text as a single node.
		dbf.setCoalescing(true);	
		String versionString = "";
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// Anything before the first '<' is dropped before parsing; a reply with no '<' at all
			// gives an empty version.
			int index = result.indexOf("<");
			if (index == -1){
				versionString = "";
			} else{
				String content = result.substring(index);
				is.setCharacterStream(new StringReader(content));
				Document doc = db.parse(is);
			// Each step takes the first matching descendant; for a reply with
			// func/ownContent/qItem/attr/version holding 1.2, the result is "1.2". A missing
			// element gives null, and the resulting exception is swallowed by the last catch.
			Element funcItem = (Element) doc.getElementsByTagName("func").item(0);
			Element ownContent = (Element) funcItem.getElementsByTagName("ownContent").item(0);
			Element qItem = (Element) ownContent.getElementsByTagName("qItem").item(0);
			Element attr = (Element) qItem.getElementsByTagName("attr").item(0);
			Node version = attr.getElementsByTagName("version").item(0);
			versionString = version.getFirstChild().getNodeValue();}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			
		}
		// Stays empty on any parse or lookup failure, so callers receive "" rather than null.
		return versionString;
	}
}
