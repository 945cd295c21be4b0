/*
 * Shows a disclaimer screen that closes when its background layout is tapped and whose feedback
 * button composes a prefilled issue-report email.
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

public class AboutDisclaimer extends CommonActivity
{
	private RelativeLayout aboutLayout;
	private Button feedBackBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_disclaimer);
		aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
		// Tapping this layout finishes the activity and returns to the screen that started it.
		aboutLayout.setOnClickListener(backEvent);
		
		feedBackBtn = (Button)findViewById(R.id.btn_feedback);
		feedBackBtn.setOnClickListener(sendReportEvent);
	}
	
	private View.OnClickListener backEvent = new View.OnClickListener(){
		public void onClick(View view){
			finish();
		}
	};
	
	private Button.OnClickListener sendReportEvent = new Button.OnClickListener(){
        public void onClick(View view) {
        	PackageInfo pInfo;
            try
            {
                // Reads this app's own versionName for the report; if the lookup throws, only a
                // stack trace is printed and no email is started.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The brackets are part of the pattern, so the subject ends with the bracketed
                // current time in the default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]"); 
                String stringDateFormat = dateFormat.format(new Date());
                String subject = "Qget Tablet issue report " + stringDateFormat;
            
                // Three leading newlines leave room above the prompt for the user's text; version,
                // maker and model, and Android release follow, one bracketed line each.
                String contents     = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                contents += "\n\n[Qget Tablet Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
                contents += "[Android version: " + Build.VERSION.RELEASE + "]\n";
                sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
            
                String[] emailTo = {"feedback@vendor.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                // message/rfc822 narrows the targets to email-capable apps, and createChooser
                // makes the picker appear each time rather than a saved default.
                sendEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendEmailIntent, null));
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
     };

}
