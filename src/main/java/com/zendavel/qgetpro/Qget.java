/*
 * Shows a splash layout, then after three seconds opens either a welcome screen or the login
 * screen and closes itself. The choice comes from a first-entry flag read from DBUtilityAP during
 * creation. A one-shot Timer fires after 3000 ms and hands its work to the UI thread. mCancel is
 * shared between that task and the exit paths (Back, Home, leaving, destroy), which set it and
 * cancel the timer so no next screen starts.
 */
package com.zendavel.qgetpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;
import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.about.WelcomeQget;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.CommonActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Qget extends CommonActivity {

	private boolean mCancel = false;
	private Timer mTaskScheduler = null;
	private boolean isFirstEnter = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.initial); 
		
		// Read once before the timer is scheduled, so the destination is fixed at creation.
		isFirstEnter = DBUtilityAP.getIsFirstEnter(Qget.this);
		loadInitImage();
	}
	
	private void loadInitImage() {
		mTaskScheduler = new Timer();
		if(mTaskScheduler != null){
			mTaskScheduler.schedule(new TimerTask(){
				public void run(){
					// The Thread is only used as a Runnable: runOnUiThread calls its run on the UI
					// thread without starting a new thread.
					runOnUiThread(new Thread(new Runnable() {
						public void run(){
							if(!mCancel){
								if(isFirstEnter){
									Intent intent = new Intent();
									intent.setClass(Qget.this, WelcomeQget.class);
									startActivity(intent);
								}else{
									Intent intent = new Intent();
									intent.setClass(Qget.this, LoginActivity.class);
									startActivity(intent);
								}
							}
							// Runs even when cancelled, so the splash closes either way.
							finish();
						}
					}));
				}
			}, 3000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.log("keyCode: " + keyCode);
		boolean result=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:

			// Setting the flag matters because the task may already be queued on the UI thread,
			// and cancelling the Timer does not remove it.
			mCancel = true;
			if (mTaskScheduler != null)
				mTaskScheduler.cancel();

			finish();
			break;

		default:
			result=super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	// Android delivers no Home key to onKeyDown: leaving by Home comes here instead.
	@Override
	protected void onUserLeaveHint() {
		mCancel = true;
		if (mTaskScheduler != null)
			mTaskScheduler.cancel();
		finish();
		super.onUserLeaveHint();
	}

	// A recreated splash (e.g. after rotation) runs its own timer, so this one must not fire.
	@Override
	protected void onDestroy() {
		mCancel = true;
		if (mTaskScheduler != null)
			mTaskScheduler.cancel();
		super.onDestroy();
	}
}
