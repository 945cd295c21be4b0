/*
 * Shows an about screen that closes on a tap and lets the user report an issue by email. A tap on
 * the root layout finishes the activity. The feedback button builds an ACTION_SEND intent and
 * hands it to a chooser. The intent's subject carries the current timestamp, and its body carries
 * a localized prompt, the app version, the device maker and model, and the Android release.
 */
package com.zendavel.com.qgetpro.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQnap extends CommonActivity {

    private Button feedBackBtn;
    private RelativeLayout aboutLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_qnap);
        // The whole root layout is the back target, so a tap anywhere that no child consumes ends
        // the screen.
        aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(backEvent);  
        
        feedBackBtn = (Button)findViewById(R.id.btn_feedback);
        feedBackBtn.setOnClickListener(sendReportEvent);
    }
    
    private View.OnClickListener backEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	finish();
        }
    };
    
    private View.OnClickListener sendReportEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
         	 
			try {
				// Flag 0 requests no extra package data, since only versionName is read. If the
				// lookup of this app's own package throws, no email is started and the trace is
				// only printed.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
				// The brackets are literal text in the pattern, so the subject ends with a
				// bracketed timestamp in yyyy/MM/dd HH:mm:ss form, taken from the current local
				// time.
				SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
				String stringDateFormat = dateFormat.format(new Date());
				String subject = "Qget Tablet issue report " + stringDateFormat;
				// Three leading newlines leave blank space above the prompt and device details for
				// the user to type the report.
				String contents = "\n\n\n";
				contents += getString(R.string.str_please_provide_detail_information);
				contents += "\n\n[Qget Tablet Version: " + pInfo.versionName + "]\n";
				contents += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
				contents += "[Android version: " + Build.VERSION.RELEASE + "]\n";
				sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendEmailIntent.putExtra(Intent.EXTRA_TEXT, contents);

				String[] emailTo = {"feedback@support.example"};
				sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
				
				// The message/rfc822 type steers the chooser toward apps that handle email
				// messages.
				sendEmailIntent.setType("message/rfc822");

				// A null chooser title lets the system show its default title.
				startActivity(Intent.createChooser(sendEmailIntent, null));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
    };

}
