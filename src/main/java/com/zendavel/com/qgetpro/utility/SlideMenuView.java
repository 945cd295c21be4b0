/*
 * Builds the content of a sliding side menu from R.layout.slide_menu_layout and wires each button
 * to a navigation action on the hosting activity. The constructor does all the work: it inflates
 * the layout, reads the stored NAS name and auth id through GlobalSettingsApplication, and
 * attaches the click listeners. getView then hands the inflated root to the caller, which places
 * it in the menu. The context passed in must be an Activity; the click handlers also cast it to
 * SlidingFragmentActivity and, in two cases, to WebViewActivity. Every navigation handler except
 * logout skips starting a screen when the host already is that screen, then closes the menu with
 * toggle.
 */
package com.zendavel.com.qgetpro.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.SettingActivity;
import com.zendavel.com.qgetpro.TeachActivity;
import com.zendavel.com.qgetpro.WebViewActivity;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.btfiles.BtUploadActivity;
import com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity;
import com.zendavel.com.qgetprotablet.R;

public class SlideMenuView {
	/**
	 * Values put under the curView extras key; the handlers here send View_Browser, View_BTSearch
	 * and View_Ds.
	 */
	protected static final String View_Browser = "Browser";
	protected static final String View_Favorite = "Favorite";
	protected static final String View_BTSearch = "BTSearch";
	protected static final String View_Ds = "Ds";
	/**
	 * Extras key for the view to show; the View_ constants above are its values.
	 */
	protected static final String curView = "curView";

	/**
	 * Root of the inflated menu; getView returns it, and every other view field is looked up
	 * inside it.
	 */
	private LinearLayout slideMenuLayout = null;
	private TextView slideNasName = null;
	private Button slideMenuBrowser = null;
	private Button slideMenuBtSearch = null;
	private Button slideMenuDownloads = null;
	private Button slideMenuSettings = null;
	private Button slideMenuLogout = null;
	private Button slideMenuGuide = null;
	private Button slideMenuTeach = null;
	private Button slideMenuBtUpload = null;
	private Button slideMenuAddTaskUrl = null;

	/**
	 * Section title buttons; clicking one switches the matching item group below between VISIBLE
	 * and GONE.
	 */
	private Button slideDwTitle = null;
	private Button slideSettingTitle = null;
	private Button slideOtherTitle = null;

	private LinearLayout slideDwLayout = null;
	private LinearLayout slideSettingLayout= null;
	private LinearLayout slideOtherLayout= null;
	
	/**
	 * Fully qualified class names compared with the host activity's runtime class name to decide
	 * whether the target screen is already showing; the match is exact, so a subclass of a target
	 * does not count as that target.
	 */
	private String nameOfWebActivity = "com.zendavel.com.qgetpro.WebViewActivity";
	private String nameOfGuideActivity = "com.zendavel.com.qgetpro.GuideActivity";
	private String nameOfBTActivity = "com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity";
	private String nameOfSettingActivity = "com.zendavel.com.qgetpro.SettingActivity";
	private String nameOfTeachActivity = "com.zendavel.com.qgetpro.TeachActivity";
	private String nameOfBTUploadActivity = "com.zendavel.com.qgetpro.btfiles.BtUploadActivity";
	private String nameOfAddTaskUrlActivity = "com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity";
	private String nameOfDownloadStatusActivity = "com.zendavel.qgetpro.dshgview.DownloadStatusActivity";

	/**
	 * Host activity, held for the menu's lifetime and cast to Activity, SlidingFragmentActivity or
	 * WebViewActivity as each handler needs.
	 */
	private Context m_context = null;

	public SlideMenuView(Context context) {
		m_context = context;
		// The cast requires an Activity whose application object is GlobalSettingsApplication,
		// otherwise construction fails with ClassCastException; settings is final so the listeners
		// below can capture it.
		final GlobalSettingsApplication settings = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		// Inflated with no parent, so the caller decides where the menu view is attached.
		slideMenuLayout = (LinearLayout) ((Activity) m_context).getLayoutInflater().inflate(R.layout.slide_menu_layout, null);
		slideDwLayout = (LinearLayout) slideMenuLayout.findViewById(R.id.slide_dw_layout);
		slideSettingLayout = (LinearLayout) slideMenuLayout.findViewById(R.id.slide_settings_layout);
		slideOtherLayout = (LinearLayout) slideMenuLayout.findViewById(R.id.slide_other_layout);
		slideNasName = (TextView) slideMenuLayout.findViewById(R.id.nas_name);
		// When no NAS name is stored, the text given in the layout is kept.
		if(settings.getNasName()!= null)
		{
			slideNasName.setText(settings.getNasName());
		}
		slideNasName.setSelected(true);
		slideMenuBrowser = (Button) slideMenuLayout.findViewById(R.id.btn_browser);
		slideMenuBtSearch = (Button) slideMenuLayout.findViewById(R.id.btn_btsearch);
		slideMenuDownloads = (Button) slideMenuLayout.findViewById(R.id.btn_downloads);
		slideMenuSettings = (Button) slideMenuLayout.findViewById(R.id.btn_settings);
		slideMenuLogout = (Button) slideMenuLayout.findViewById(R.id.btn_logout);
		slideMenuGuide = (Button) slideMenuLayout.findViewById(R.id.btn_guide);
		slideMenuTeach = (Button) slideMenuLayout.findViewById(R.id.btn_teach);

		slideDwTitle = (Button) slideMenuLayout.findViewById(R.id.slide_dw_tittle);
		slideSettingTitle = (Button) slideMenuLayout.findViewById(R.id.slide_setting_tittle);
		slideOtherTitle= (Button) slideMenuLayout.findViewById(R.id.slide_other);
		slideMenuBtUpload = (Button) slideMenuLayout.findViewById(R.id.btn_bt_upload);
		slideMenuAddTaskUrl = (Button) slideMenuLayout.findViewById(R.id.btn_add_task);

		// All three groups start expanded, and the title listeners below collapse and expand them
		// from this state.
		slideDwLayout.setVisibility(View.VISIBLE);
		slideSettingLayout.setVisibility(View.VISIBLE);
		slideOtherLayout.setVisibility(View.VISIBLE);

		slideMenuBrowser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the host already is WebViewActivity it switches its own view in place;
				// otherwise REORDER_TO_FRONT brings an existing WebViewActivity forward instead of
				// stacking another one.
				if( ! m_context.getClass().getName().equals(nameOfWebActivity)){
					Intent m_intent = new Intent(m_context, WebViewActivity.class);
					Bundle bundle = new Bundle();
					m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// The session id is read at click time, not when the menu was built.
					bundle.putString("sessionId", settings.getAuthId());
					bundle.putString(curView, View_Browser);
					m_intent.putExtras(bundle);
					m_context.startActivity(m_intent);
				}else{
					((WebViewActivity)m_context).showBrowser(12 , null);
				}
				
				((SlidingFragmentActivity) m_context).toggle();
			}
		});
		slideMenuBtSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the browser button, nothing is done in place when the host already is
				// BtSearchActivity; the menu just closes.
				if ( ! m_context.getClass().getName().equals(nameOfBTActivity)) {
					Intent searchIntent = new Intent();
					searchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					searchIntent.setClass(m_context, BtSearchActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(curView, View_BTSearch);
					searchIntent.putExtras(bundle);
					((Activity) m_context).startActivity(searchIntent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});
		slideMenuDownloads.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same path as the browser button, but it asks for View_Ds, or calls showDsStatus
				// when WebViewActivity is already the host.
				if( ! m_context.getClass().getName().equals(nameOfWebActivity)){
					Intent m_intent = new Intent(m_context, WebViewActivity.class);
					Bundle bundle = new Bundle();
					m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					bundle.putString("sessionId", settings.getAuthId());
					bundle.putString(curView, View_Ds);
					m_intent.putExtras(bundle);
					m_context.startActivity(m_intent);
				}else{
					((WebViewActivity)m_context).showDsStatus();
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});
		slideMenuSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// SettingActivity gets no extras; it only needs to be brought forward or started.
				if ( ! m_context.getClass().getName().equals(nameOfSettingActivity)) {
					Intent settingIntent = new Intent();
					settingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					settingIntent.setClass(m_context, SettingActivity.class);
					((Activity) m_context).startActivity(settingIntent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});

		// Closes the menu first, stops ServiceNotify, then starts LoginActivity with CLEAR_TOP and
		// NEW_TASK so that activities above an existing LoginActivity in its task are finished; no
		// class-name check is made, so this runs from any screen.
		slideMenuLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				((SlidingFragmentActivity) m_context).toggle();

				//stop server check task
				Intent in = new Intent(m_context, ServiceNotify.class);
				m_context.stopService(in);

				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(m_context, LoginActivity.class);
				((Activity) m_context).startActivity(intent);
			}
		});
		slideMenuGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( ! m_context.getClass().getName().equals(nameOfGuideActivity)) {
					Intent guideIntent = new Intent();
					guideIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					guideIntent.setClass(m_context, GuideActivity.class);
					((Activity) m_context).startActivity(guideIntent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});
		slideMenuTeach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( ! m_context.getClass().getName().equals(nameOfTeachActivity)) {
					Intent teachIntent = new Intent(m_context, TeachActivity.class);
					teachIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					teachIntent.setClass(m_context, TeachActivity.class);
					((Activity) m_context).startActivity(teachIntent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});

		// section titles collapse / expand their item groups
		slideDwTitle.setOnClickListener( new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Any state other than GONE, INVISIBLE included, collapses the group, so each
				// click gives either VISIBLE or GONE.
				if(slideDwLayout.getVisibility() == View.GONE){
					slideDwLayout.setVisibility(View.VISIBLE);
				}else{
					
					slideDwLayout.setVisibility(View.GONE);
				}
			}
		});
		
		slideSettingTitle.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(slideSettingLayout.getVisibility() == View.GONE){
					slideSettingLayout.setVisibility(View.VISIBLE);
				}else{
					slideSettingLayout.setVisibility(View.GONE);
				}
			}
		});
		
		slideOtherTitle.setOnClickListener( new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(slideOtherLayout.getVisibility() == View.GONE){
					slideOtherLayout.setVisibility(View.VISIBLE);
				}else{
					slideOtherLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// open the download status view first, then the upload screen on top of it
		slideMenuBtUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two starts are issued back to back, so WebViewActivity comes forward showing
				// View_Ds and BtUploadActivity is placed above it; NO_ANIMATION keeps that
				// intermediate screen from animating in.
				if ( ! m_context.getClass().getName().equals(nameOfBTUploadActivity)) {
					Intent m_intent = new Intent(m_context, WebViewActivity.class);
					Bundle bundle = new Bundle();
					m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					bundle.putString("sessionId", settings.getAuthId());
					bundle.putString(curView, View_Ds);
					m_intent.putExtras(bundle);
					m_context.startActivity(m_intent);
					
					Intent intent = new Intent(m_context, BtUploadActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(m_context, BtUploadActivity.class);
					((Activity) m_context).startActivity(intent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});
		slideMenuAddTaskUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same two-step launch as the upload button, ending with AddTaskUrlActivity above
				// the download status view.
				if ( ! m_context.getClass().getName().equals(nameOfAddTaskUrlActivity)) {
					Intent m_intent = new Intent(m_context, WebViewActivity.class);
					Bundle bundle = new Bundle();
					m_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					m_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					bundle.putString("sessionId", settings.getAuthId());
					bundle.putString(curView, View_Ds);
					m_intent.putExtras(bundle);
					m_context.startActivity(m_intent);
					
					Intent intent = new Intent(m_context, AddTaskUrlActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(m_context, AddTaskUrlActivity.class);
					((Activity) m_context).startActivity(intent);
				}
				((SlidingFragmentActivity) m_context).toggle();
			}
		});

	}
	/**
	 * Returns the root built in the constructor, the same instance on every call.
	 */
	public View getView() {
		return slideMenuLayout;
	}

}
