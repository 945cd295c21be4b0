/*
 * Shows the welcome screen, whose go button seeds two default favorites, records the first entry
 * and moves on to the introduction pager. The click starts HandleFirstEnter on a background
 * thread, then opens WelcomeIntroduction and finishes at once, so the database writes may still be
 * running after this screen closes. The task reads a raw thumbnail for each favorite and stores a
 * Google entry, whose URL depends on the device language, and a YouTube entry, then calls
 * insertFirstEnter. getGoogleUrlByLanguage is static and reads only the default locale.
 */
package com.zendavel.com.qgetpro.about;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.fdatatype.FavoriteTaskInfo;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public class WelcomeQget extends CommonActivity {

	private Button goButton = null;
	private Context m_context = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Kept so the background task can pass this activity as the context to DBUtilityAP.
        m_context = this;
        goButton = (Button)findViewById(R.id.goButton);
        goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task is started without waiting for it, and the next screen opens
				// immediately.
				new HandleFirstEnter().execute();
				Intent intent = new Intent();
				intent.setClass(WelcomeQget.this, WelcomeIntroduction.class);
				startActivity(intent);
				finish();
			}
        });
    }
    
    
    /**
     * Maps the default locale's language code to a Google URL with a matching hl parameter, and
     * any code not listed falls back to hl=en. For example, a default locale with language de
     * returns the hl=de URL, and zh returns the zh_TW URL.
     */
    public static String getGoogleUrlByLanguage()
    {
    	Locale defaultLanguage = Locale.getDefault();
    	String language = defaultLanguage.getLanguage();

        if(language.equals("zh_TW")){
        	return "https://www.google.com/?hl=zh_TW";
        }
        else if(language.equals("zh")){
        	return "https://www.google.com/?hl=zh_TW";
        }
        else if(language.equals("zh_CN")){
        	return "https://www.google.com/?hl=zh_CN";
        }
        else if(language.equals("ar")){
        	return "https://www.google.com/?hl=ar";
        }
        else if(language.equals("ca")){
        	return "https://www.google.com/?hl=ca";
        }
        else if(language.equals("da")){
        	return "https://www.google.com/?hl=da";
        }
        else if(language.equals("de")){
        	return "https://www.google.com/?hl=de";
        }
        else if(language.equals("el")){
        	return "https://www.google.com/?hl=el";
        }
        else if(language.equals("es")){
        	return "https://www.google.com/?hl=es";
        }
        else if(language.equals("fi")){
        	return "https://www.google.com/?hl=fi";
        }
        else if(language.equals("fr")){
        	return "https://www.google.com/?hl=fr";
        }
        else if(language.equals("hu")){
        	return "https://www.google.com/?hl=hu";
        }
        else if(language.equals("it")){
        	return "https://www.google.com/?hl=it";
        }
        else if(language.equals("ja")){
        	return "https://www.google.com/?hl=ja";
        }
        else if(language.equals("ko")){
        	return "https://www.google.com/?hl=ko";
        }
        else if(language.equals("nb")){
        	return "https://www.google.com/?hl=nb";
        }
        else if(language.equals("nl")){
        	return "https://www.google.com/?hl=nl";
        }
        else if(language.equals("pl")){
        	return "https://www.google.com/?hl=pl";
        }
        else if(language.equals("pt")){
        	return "https://www.google.com/?hl=pt";
        }
        else if(language.equals("ro")){
        	return "https://www.google.com/?hl=ro";
        }
        else if(language.equals("ru")){
        	return "https://www.google.com/?hl=ru";
        }
        else if(language.equals("sv")){
        	return "https://www.google.com/?hl=sv";
        }
        else if(language.equals("th")){
        	return "https://www.google.com/?hl=th";
        }
        else if(language.equals("tr")){
        	return "https://www.google.com/?hl=tr";
        }
        else{
        	return "https://www.google.com/?hl=en";
        }
    }
    
    
    /**
     * The Integer params are not read, and doInBackground returns 0 in every case; the class
     * overrides only doInBackground.
     */
    public class HandleFirstEnter extends AsyncTask<Integer,Integer,Integer>
    {
		@Override
		protected Integer doInBackground(Integer... params) {
			//insert google and youtube into favorite
			FavoriteTaskInfo fTaskInfo = new FavoriteTaskInfo();
			// One FavoriteTaskInfo is reused for both entries, and each insert happens before its
			// fields are overwritten for the next.
			fTaskInfo.setUrl(getGoogleUrlByLanguage());
			fTaskInfo.setTitle("Google");
			InputStream inputStream = getResources().openRawResource(R.drawable.google);
			// A single 160000-byte buffer holds each thumbnail, and its whole backing array is
			// stored, so every saved thumbnail array is 160000 bytes long whatever the image size.
			ByteBuffer mBuffer = ByteBuffer.allocate(160000);
			try
			{
				// One read call fills the array from index 0. An IOException is only printed, and
				// the entry is still inserted.
				inputStream.read(mBuffer.array());
				inputStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			fTaskInfo.setThumbnail(mBuffer.array());
			DBUtilityAP.insertFavoriteTaskInfo(m_context, fTaskInfo);
			
			inputStream = getResources().openRawResource(R.drawable.youtube);
			// rewind resets only the buffer position, but the read below writes into the backing
			// array directly, so the second image also starts at index 0.
			mBuffer.rewind();
			fTaskInfo.setUrl("http://m.youtube.com/home");
			fTaskInfo.setTitle("Youtube");
			try
			{
				inputStream.read(mBuffer.array());
				inputStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			fTaskInfo.setThumbnail(mBuffer.array());
			DBUtilityAP.insertFavoriteTaskInfo(m_context, fTaskInfo);
			// The first entry is recorded only after both favorites have been inserted, on the
			// same background thread.
			DBUtilityAP.insertFirstEnter(m_context);			
			return 0;
		}
    	
    }
}
