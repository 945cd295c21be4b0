/*
 * Queries a NAS file-manager CGI over HTTP or HTTPS GET and parses the JSON reply. getDomainList
 * and getLocalIpList build the same get_domain_ip_list URL from the session's scheme, host, port
 * and sid, then call getRequest. The two getRequest overloads differ only in where their timeouts
 * come from. Errors are printed and swallowed: getRequest then returns "" or partial text, and the
 * parsers return null slots or an empty list.
 */
package com.zendavel.login.controller;

import android.util.Log;

import com.zendavel.common.util.HttpRequestSSLUtil;
import com.zendavel.login.common.component.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ListController{

    /**
     * Numeric status codes for file-manager responses; 91 and 92 form a separate pair for AJAX
     * failure and an empty response.
     */
    public static final int ResponseStatusSuccess   = 1;
    public static final int ResponseStatusFailure   = 0;
    public static final int ResponseStatusFileExists = 2;
    public static final int ResponseStatusAuthFail   = 3;
    public static final int ResponseStatusPermissionDenied = 4;
    public static final int ResponseStatusFileNotExist     = 5; 
    public static final int ResponseStatusFileExtracting = 6;
    public static final int ResponseStatusFileIOError = 7; 
    public static final int ResponseStatusWFMClose = 8;
    public static final int ResponseStatusQuotaLimitExceeded = 9;
    public static final int ResponseStatusDenySource = 10;
    public static final int ResponseStatusDenyDest = 11;
    public static final int ResponseStatusMountIllegalName = 12;
    public static final int ResponseStatusMountExceedMax = 13;
    public static final int ResponseStatusExceedShareMax = 14;
    public static final int ResponseStatusNeedCheck = 15;
    
    public static final int ResponseStatusAjaxFail = 91;
    public static final int ResponseStatusEmptyResponse = 92;
    
    /**
     * Compared for exact equality with session.getSSL() to choose an HTTPS connection.
     */
    private static final String SSLON = "https://";
    
    /**
     * Returns five slots: 0 is local_ip_list, or local_ip when that is absent or empty; 1 is
     * mycloudnas_hn; 2 is ddns_hn; 3 is external_ip; 4 is local_ip. Missing keys leave null. For
     * example, {"local_ip":"a","ddns_hn":"b"} gives [a, null, b, null, a].
     */
    public static String[] getDomainList( Session session){

        String xmlString = "";
        String domains[] = new String[5];
        try {
            // The parts are joined with no separators added, so the session's SSL, host and port
            // values must carry their own punctuation.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid=" + session.getSid();
            Log.v("getDomainList","destUrl:"+destUrl);
            xmlString = getRequest(destUrl, session);
            Log.v("getDomainList","xmlString:"+xmlString);
            // A failed request returns "", so parsing is skipped and every slot stays null. A JSON
            // parse error is caught below, and the slots filled so far are returned.
            if(!xmlString.equals("")){
	            JSONObject jsoEntity = new JSONObject(xmlString);
	            String tagValue = null;

	            if(xmlString.contains("local_ip_list")){
	                tagValue = jsoEntity.optString("local_ip_list", null);
	            }
	            // An empty local_ip_list counts as missing and falls back to local_ip.
	            if(tagValue != null && !tagValue.equals(""))
	                domains[0] =  tagValue;
	            else{
	                tagValue = jsoEntity.optString("local_ip", null);
	                if(tagValue != null)
	                    domains[0] = tagValue;
	            }
	            tagValue = jsoEntity.optString("mycloudnas_hn", null);
	            if(tagValue != null)
	                domains[1] = tagValue;
	            
	            tagValue = jsoEntity.optString("ddns_hn", null);
	            if(tagValue != null)
	                domains[2] = tagValue;
	            
	            tagValue = jsoEntity.optString("external_ip", null);
	            if(tagValue != null)
	                domains[3] = tagValue;
	            
                // Slot 4 always holds local_ip, even when slot 0 was filled from local_ip_list.
                tagValue = jsoEntity.optString("local_ip", null);
                if(tagValue != null)
                    domains[4] = tagValue;
	        
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return domains; 
    }

    /**
     * Splits local_ip_list on commas without trimming, so "a, b" yields "a" and " b". An empty
     * value yields one empty string, because "".split(",") returns [""]. A missing key or a failed
     * request yields an empty list.
     */
    public static ArrayList<String> getLocalIpList(Session session){
        ArrayList<String> ipList = new ArrayList<String>();
        String xmlString = "";
        try {
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid=" + session.getSid();
            xmlString = getRequest(destUrl, session);
            if(!xmlString.equals("")){
	            JSONObject jsoEntity = new JSONObject(xmlString);
	            String strIpList = jsoEntity.optString("local_ip_list", null);
	            if(strIpList != null){
	                String[] tokens = strIpList.split(",");
	                if(tokens != null && tokens.length>0){
	                    for(int i=0;i<tokens.length;i++){
	                        String ip = tokens[i];
	                        if(ip != null){
	                            ipList.add(ip);
	                        }
	                    }
	                }
	            }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return ipList;
    }
    
    /**
     * Uses a 30-second connect timeout and a 60-second read timeout. If the request fails before
     * reading starts, builder stays null and the result is "". If reading fails partway, the text
     * read so far is returned.
     */
    public static String getRequest(String url, Session session ) {

        StringBuilder builder = null;
        String line;

        try {
            URL loginURL = new URL(url);
            BufferedReader rd;
            if (session.getSSL().equals(SSLON)) {
                HttpsURLConnection con = (HttpsURLConnection) loginURL.openConnection();
                // Called before connect(), because connection settings must be in place before
                // connecting.
                HttpRequestSSLUtil.allowAllSSL(con);
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setConnectTimeout(30000);
                con.setReadTimeout(60000);
                con.connect();

                // For error statuses of 400 or above, getInputStream throws, so the error body is
                // never read and the method returns "".
                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                HttpURLConnection con = (HttpURLConnection) loginURL.openConnection();
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setConnectTimeout(30000);
                con.setReadTimeout(60000);
                con.connect();

                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }
            builder = new StringBuilder();

            while ((line = rd.readLine()) != null) {
                // Every line is given a "\n", so a non-empty body always ends with a newline and
                // CRLF endings become LF.
                builder.append(line + "\n");
            }

            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder != null ? builder.toString() : "";
    }

    /**
     * Same as the overload above, but with caller-supplied timeouts in milliseconds;
     * HttpURLConnection treats 0 as no timeout.
     */
    public static String getRequest(String url, Session session , int connectTimeout,int readTimeOut) {

        StringBuilder builder = null;
        String line;

        try {
            URL loginURL = new URL(url);
            BufferedReader rd;
            if (session.getSSL().equals(SSLON)) {
                HttpsURLConnection con = (HttpsURLConnection) loginURL.openConnection();
                HttpRequestSSLUtil.allowAllSSL(con);
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeOut);
                con.connect();

                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                HttpURLConnection con = (HttpURLConnection) loginURL.openConnection();
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeOut);
                con.connect();

                rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }
            builder = new StringBuilder();

            while ((line = rd.readLine()) != null) {
                builder.append(line + "\n");
            }

            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder != null ? builder.toString() : "";
    }
}
