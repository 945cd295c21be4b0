/*
 * Serves as the about hub: it shows the installed version, opens four detail screens, opens a
 * website, and composes a feedback email. All listeners are bound in onCreate; the four navigation
 * listeners each build an explicit intent with FLAG_ACTIVITY_REORDER_TO_FRONT, so a detail screen
 * already in the task is brought forward rather than created again. The wake-lock acquire in
 * onResume and release in onPause pair up for each period the screen is in front.
 */
package com.zendavel.com.qgetpro.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutQget extends CommonActivity 
{
	private Button feedBackBtn, introBtn, requirementBtn, disclaimerBtn, aboutBtn;
	private RelativeLayout aboutLayout,qnapWebLayout;
	/**
	 * Holds this activity; the navigation listeners cast it back to Activity to start the detail
	 * screens.
	 */
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_qget);
		mContext = this;		
		
		feedBackBtn     = (Button)findViewById(R.id.btn_feedback);
		feedBackBtn.setOnClickListener(sendReportEvent);
		introBtn        = (Button)findViewById(R.id.btn_introduction);
		introBtn.setOnClickListener(introOnClickListener);
		requirementBtn  = (Button)findViewById(R.id.btn_requirementAndFeatures);
		requirementBtn.setOnClickListener(requirementOnClickListener);
		disclaimerBtn   = (Button)findViewById(R.id.btn_disclaimer);
		disclaimerBtn.setOnClickListener(disclaimerOnClickListener);
		aboutBtn        = (Button)findViewById(R.id.btn_aboutQNAP);
		aboutBtn.setOnClickListener(aboutQnapOnClickListener);
		
		qnapWebLayout = (RelativeLayout)findViewById(R.id.qnap_web_layout);
		qnapWebLayout.setOnClickListener(qnapWebOnClickListener);
		
		aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
		aboutLayout.setOnClickListener(backEvent);
		
		// If the own-package lookup fails, the version text keeps whatever the layout defines and
		// the screen still opens.
		try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
            String version = packageInfo.versionName;
            TextView textView = (TextView)findViewById(R.id.VersionInforatiomContent);
            textView.setText(version);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    } 
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the release in onPause, so each resume's acquire has a matching release when
        // the screen leaves the front.
        CommonFunctions.acquireWakeLock(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        CommonFunctions.releaseWakeLock();
    }
    
    private View.OnClickListener backEvent = new View.OnClickListener(){
		public void onClick(View view){
			// Finishing returns to the screen that started this one.
			finish();
		}
    };
	private Button.OnClickListener sendReportEvent = new Button.OnClickListener(){
        public void onClick(View view) {
        	PackageInfo pInfo;
            try
            {
                // The feedback flow matches the other about screens: on a failed package lookup
                // only a stack trace is printed and no email is started.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]"); 
                String stringDateFormat = dateFormat.format(new Date());
                // The subject ends with the current time, brackets included, formatted in the
                // default time zone.
                String subject = "Qget Tablet issue report " + stringDateFormat;
            
                String contents     = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                // Version, device maker and model, and Android release each go on their own
                // bracketed line after the user's prompt.
                contents += "\n\n[Qget Tablet Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
                contents += "[Android version: " + Build.VERSION.RELEASE + "]\n";
                sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
            
                String[] emailTo = {"feedback@vendor.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                // message/rfc822 narrows the chooser to email-capable apps.
                sendEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendEmailIntent, null));
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
     };
     
     private Button.OnClickListener introOnClickListener = new Button.OnClickListener(){
         public void onClick(View v) {
        	 Intent intent= new Intent();
        	 // With this flag, an AboutIntroduction already in the task is moved to the front
        	 // instead of a second copy being stacked.
        	 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             intent.setClass(mContext, AboutIntroduction.class);
             ((Activity)mContext).startActivity(intent);
         }  
     };
     
     private Button.OnClickListener requirementOnClickListener = new Button.OnClickListener(){
         public void onClick(View v) {
        	 Intent intent= new Intent();
        	 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             // Same reorder-to-front pattern, targeting AboutRequirement.
             intent.setClass(mContext, AboutRequirement.class);
             ((Activity)mContext).startActivity(intent);
         }  
     };
     
     private Button.OnClickListener disclaimerOnClickListener = new Button.OnClickListener(){
         public void onClick(View v) {
        	 Intent intent= new Intent();
        	 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             // Same pattern for AboutDisclaimer, so repeated taps reuse one instance in the task.
             intent.setClass(mContext, AboutDisclaimer.class);
             ((Activity)mContext).startActivity(intent);
         }  
     };
     
     private Button.OnClickListener aboutQnapOnClickListener = new Button.OnClickListener(){
         public void onClick(View v) {
        	 Intent intent= new Intent();
        	 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             // Same pattern for AboutQnap.
             intent.setClass(mContext, AboutQnap.class);
             ((Activity)mContext).startActivity(intent);
         }  
     };
     
     private RelativeLayout.OnClickListener   qnapWebOnClickListener = new RelativeLayout.OnClickListener()
     {
         public void onClick(View view)
         {
        	 Uri uri = Uri.parse("http://www.vendor.example");
        	 // ACTION_VIEW on the fixed web address hands it to whichever installed app handles
        	 // such links, usually a browser.
        	 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	 startActivity(intent);
         }  
     };
}
