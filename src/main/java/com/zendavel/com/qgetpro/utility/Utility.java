/*
 * Helpers for text and display data, all static except convertStreamToString: reading a stream
 * into a string, parsing JSON without throwing, pulling the value after "v=" out of a URL,
 * reporting DisplayMetrics as readable text, and escaping spaces in a URL. The methods share no
 * state and can be called in any order.
 */
package com.zendavel.com.qgetpro.utility;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility 
{
	public String convertStreamToString(InputStream is) throws Exception {  
	    // Decodes with the platform default charset, and every line gets a trailing "\n", so
	    // "a\r\nb" comes back as "a\nb\n".
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
	    StringBuilder sb = new StringBuilder();  
	    String line = null;  
	    while ((line = reader.readLine()) != null) {  
	      sb.append(line + "\n");  
	    }  
	    is.close();  
	    return sb.toString();  
	} 
	
	public static JSONObject buildJsonObj(String jsonString)
	{
		// Returns null instead of throwing when the text is not valid JSON object syntax, so
		// callers must check for null.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}
	
	public static String getVidByUrlWithMobileWatchUrl(String strMobWatchUrl)
	{
		String strYoutubeVid = "";
		String strWatchSearchStringHd = "v=";
		// Example: for "m.site/watch?v=abc12&t=5" the start is just past "v=" and the end is the
		// next "&", giving "abc12"; with no "&" after it, the rest of the string is returned.
		int intWatchSearchStringIdx = strMobWatchUrl.indexOf(strWatchSearchStringHd) + strWatchSearchStringHd.length();
		int intVidEndCharIdx = strMobWatchUrl.indexOf("&", intWatchSearchStringIdx);
		if(intVidEndCharIdx == -1)
		{
			strYoutubeVid = strMobWatchUrl.substring(intWatchSearchStringIdx, strMobWatchUrl.length());
		}
		else
		{
			strYoutubeVid = strMobWatchUrl.substring(intWatchSearchStringIdx, intVidEndCharIdx);
		}
		return strYoutubeVid;
	}
	
	public static String getScreenDPI(Activity activity) {
		// Fills dm from the default display of the activity's window manager and returns one
		// labelled, newline-terminated line per field.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String strScreenDIP = "";
		strScreenDIP += "The logical density of the display: " + dm.density + "\n";
		strScreenDIP += "The screen density expressed as dots-per-inch: "
				+ dm.densityDpi + "\n";
		strScreenDIP += "The absolute height of the display in pixels: " + dm.heightPixels + "\n";
		strScreenDIP += "The absolute width of the display in pixels: " + dm.widthPixels + "\n";
		strScreenDIP += "A scaling factor for fonts displayed on the display: "
				+ dm.scaledDensity + "\n";
		strScreenDIP += "The exact physical pixels per inch of the screen in the X dimension: "
				+ dm.xdpi + "\n";
		strScreenDIP += "The exact physical pixels per inch of the screen in the Y dimension: "
				+ dm.ydpi + "\n";
		return strScreenDIP;
	}
	
	public static String urlEncodeFunction(String oriUrl){
		
		// Only spaces are escaped, so "a b" becomes "a%20b" and all other characters pass through
		// unchanged.
		return oriUrl.replace(" ", "%20");
	}
}
