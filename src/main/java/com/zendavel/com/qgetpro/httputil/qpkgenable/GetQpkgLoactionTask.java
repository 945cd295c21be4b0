/*
 * Sends one form POST to the NAS off the main thread, returns the body, and mines that body for
 * package locations. onPreExecute shows a progress dialog when the owning Activity is still alive,
 * doInBackground turns the PostDataType array into a form and sends it, and onPostExecute
 * dismisses the dialog. Before the body is returned, it is parsed as XML: items whose internalName
 * is DownloadStation or HappyGet2 are searched for a platform entry whose platformID equals the
 * platform given to the constructor, and its location text goes into dsLocation or hgLocation.
 * Those fields are written on the background thread, so read them once onPostExecute has run.
 */
package com.zendavel.com.qgetpro.httputil.qpkgenable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.MySSLSocketFactory;
import com.zendavel.com.qgetprotablet.R;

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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Posts form fields to the NAS and returns the raw response body. Along the way it stores the
 * DownloadStation and HappyGet2 package locations for the platform given in the constructor; the
 * caller reads them with getDsLocation and getHgLocation once the task has run ("" when none).
 */
public class GetQpkgLoactionTask extends AsyncTask<PostDataType, Integer, String> {
    private Context m_context = null;
    private String mNasUrl = null;
    private GlobalSettingsApplication m_settings = null;
    /**
     * Held weakly so the task does not keep a closed Activity alive; both dialog callbacks check
     * it for null and isFinishing before touching the UI.
     */
    private WeakReference<Activity> loginActivityWeakRef = null;
    private ProgressDialog m_progressDialog;
    private String mNasPlatform = null;
    /**
     * Both start as "" so the getters return an empty string, not null, when nothing matched or
     * the request or parse failed.
     */
    private String hgLocation = "";
    private String dsLocation = "";
    private final String dsInternalName = "DownloadStation";
    private final String hgInternalName = "HappyGet2";

    /**
     * ct is cast to Activity here, so a Context that is not an Activity throws ClassCastException
     * at construction; it is also the context every dialog is built with.
     */
    public GetQpkgLoactionTask(Context ct, String posturl,  GlobalSettingsApplication settings, String nasPlatform) {
        m_context = ct;
        mNasUrl = posturl;
        m_progressDialog = null;
        m_settings 		= settings;
        loginActivityWeakRef = new WeakReference<Activity>(
                ((Activity) m_context));
        mNasPlatform = nasPlatform;
    }

    public String getDsLocation() {
        return dsLocation;
    }

    public String getHgLocation() {
        return hgLocation;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // dismiss throws IllegalArgumentException when the dialog's window is no longer attached;
        // in that case a reconnect alert is shown instead, but only while the Activity is alive.
        try {
            // Null when onPreExecute skipped the dialog because the Activity was gone or
            // finishing.
            if (m_progressDialog != null) {
                m_progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            if (loginActivityWeakRef.get() != null
                    && !loginActivityWeakRef.get().isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
                dialog.setMessage(m_context.getResources().getString(R.string.re_connect));

                dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancel(false);
                            }
                        });
                dialog.show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loginActivityWeakRef.get() != null
                && !loginActivityWeakRef.get().isFinishing()) {
            // Indeterminate and cancelable with Back; with no cancel listener set, cancelling only
            // closes the dialog and the request keeps running.
            m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
            m_progressDialog.setCancelable(true);
        }
    }

    @Override
    protected String doInBackground(PostDataType... params) {
        return postData(params);
    }

    private String postData(PostDataType[] valueAryToSend) {
        String xml = null;

        HttpClient httpclient;
        // Only the exact string "1" selects the SSL client built for the configured port; any
        // other value uses a plain DefaultHttpClient, and a null from getUseSSL throws here,
        // outside the try.
        if (m_settings.getUseSSL().equals("1")) {
            httpclient = MySSLSocketFactory.createMyHttpClient(m_settings.getPortNum());
        } else {
            httpclient = new DefaultHttpClient();
        }
        HttpPost httppost = new HttpPost(mNasUrl);
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Pairs go out in array order; a name that appears twice is sent twice, nothing is
            // merged.
            for (PostDataType postdata : valueAryToSend) {
                params.add(new BasicNameValuePair(postdata.name, postdata.value));
            }
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity httpEntity = response.getEntity();
            xml = EntityUtils.toString(httpEntity);
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs on every path, the early returns included, so each call's client releases its
            // connections and is never reused.
            httpclient.getConnectionManager().shutdown();
        }
        getCdataQpkgLocation(xml);
        return xml;
    }

    private void getCdataQpkgLocation(String result) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Coalescing turns CDATA sections into text merged with neighbouring text, so
        // getFirstChild().getNodeValue() below yields the whole value from one node.
        dbf.setCoalescing(true);
        // Do not resolve external entities from the server response
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // Anything before the first '<' is dropped, so a body such as "\n\n<?xml ..." is
            // parsed from index 2; a body with no '<' is skipped and the locations stay as they
            // were.
            int index = result.indexOf("<");
            if (index != -1){
                String s = result.substring(index);
                is.setCharacterStream(new StringReader(s));
                Element docElement = db.parse(is).getDocumentElement();
                // getElementsByTagName matches item elements at any depth, in document order.
                NodeList nodeList = docElement.getElementsByTagName("item");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element eleItem = (Element) nodeList.item(i);
                    NodeList nameNode = eleItem.getElementsByTagName("internalName");
                    // Uses the first internalName under the item; if it is missing or empty, the
                    // cast or getFirstChild throws and the silent last catch ends the whole scan,
                    // keeping any locations already stored.
                    String appNameString = ((Element) nameNode.item(0)).getFirstChild().getNodeValue();
                    if (appNameString.equals(dsInternalName) || appNameString.equals(hgInternalName)){
                        NodeList nodeListPlatform = eleItem.getElementsByTagName("platform");
                        for (int j = 0; j < nodeListPlatform.getLength(); j++) {
                            Element elePlatform = (Element) nodeListPlatform.item(j);
                            String platformID =  ((Element) elePlatform.getElementsByTagName("platformID").item(0)).getFirstChild().getNodeValue();
                            // equals is false when the constructor's platform is null, so nothing
                            // is stored then; when several entries match, the last one processed
                            // overwrites the earlier value.
                            if (platformID.equals(mNasPlatform)) {
                                NodeList locationNode = elePlatform.getElementsByTagName("location");
                                Element locationEle = ((Element) locationNode.item(0));
                                if (appNameString.equals(dsInternalName)){
                                    dsLocation = locationEle.getFirstChild().getNodeValue();
                                }else{
                                    hgLocation = locationEle.getFirstChild().getNodeValue();
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }
}
