/*
 * Lets the user choose download folders for the download station and for HappyGet. onCreate
 * inflates the settings layout with a slide menu behind it, wires views and listeners, and
 * disables both spinners, the play list editor and the date button. While the activity is visible,
 * a timer created in onResume reloads both folder lists at once and then every 15 seconds. It does
 * this through DownloadFolderTask and HgDownloadFolderTask, which are handed the spinners and path
 * labels, and onStop cancels it. The done button sends the station folder if one is selected,
 * otherwise the HappyGet folder alone, and otherwise closes the screen.
 */
package com.zendavel.com.qgetpro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.DownloadFolderSettingTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.DownloadFolderTask;
import com.zendavel.com.qgetpro.httputil.hghttputi.HgDownloadFolderSettingTask;
import com.zendavel.com.qgetpro.httputil.hghttputi.HgDownloadFolderTask;
import com.zendavel.com.qgetpro.utility.SlideMenuView;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.SystemConfig;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends QgetSlideMenuActivity {

	private TimerTask tTask;
	private Timer timer;
	/**
	 * Passed as the last argument of HgDownloadFolderSettingTask in the done listener.
	 */
	private final static String NONE = "none";
	private View settingLayout = null;
	private View slideMenuLayout = null;
	private Button done_btn = null;
	private LinearLayout slide_btn = null;
	private GlobalSettingsApplication settings = null;

	/**
	 * Read from settings once in onCreate; every timer tick requests this same URL.
	 */
	private String dsFolderListUrl = null;

	private EditText hg_list_editor = null;

	private Button hg_date_autogen_btn = null;

	private Spinner ds_folder_spinner = null;

	private Spinner hg_folder_spinner = null;

	private TextView dsPathTextView = null;

	private TextView hgPathTextView = null;

	private TextView hgRemindTextView = null;

	/**
	 * Refresh period of the folder lists: 1000 * 15 = 15000 ms.
	 */
	long timeInterval = 1000 * 15;

	int num = 0;

	private ProgressBar progressBarDS = null;
	private ProgressBar progressBarHG = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		SystemConfig.updateNetworkInfo(SettingActivity.this);
		// A missing connection only shows a toast; the refresh timer below is started anyway.
		if (!SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION) {
			Toast.makeText(SettingActivity.this, R.string.noNetwork, Toast.LENGTH_LONG)
					.show();
		}

		// A fresh Timer is needed on every resume, because onStop cancels the old one and a
		// cancelled Timer rejects new tasks. A resume without a stop cancels the one still running.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		tTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread. dsFolderListUrl was set in onCreate, which precedes
				// every onResume.
				new DownloadFolderTask(SettingActivity.this,
						ds_folder_spinner, dsPathTextView, settings,null).execute(dsFolderListUrl);
				// The HappyGet folder URL is read from settings on every tick, unlike the station
				// URL cached in dsFolderListUrl; this task also receives the reminder label.
				new HgDownloadFolderTask(SettingActivity.this,
						hg_folder_spinner, hgPathTextView, settings, hgRemindTextView,null).execute(settings
						.getHappyGetReadDownloadFolder());
			}

		};

		// refresh the folder lists right away, then every timeInterval
		timer.schedule(tTask, 0, timeInterval);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Cancelling here means no folder refresh runs while the activity is not visible; onResume
		// builds a new timer.
		tTask = null;
		timer.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in settingLayout because findViews looks up the slide button inside this view.
		settingLayout = getLayoutInflater().inflate(R.layout.settings,
				null);
		SlideMenuView mSlideMenuView = new SlideMenuView(SettingActivity.this);
		slideMenuLayout = mSlideMenuView.getView();

		// set the content view
		setContentView(settingLayout);
		setBehindContentView(slideMenuLayout);
		// findViews must come before setListener, which attaches listeners to the views it found.
		// settings is assigned afterwards, but the listeners only read it when clicked.
		findViews();
		setListener();

		settings = (GlobalSettingsApplication) getApplication();

		dsFolderListUrl = settings.getDSDownloadFolderLink();
		SystemConfig.updateNetworkInfo(SettingActivity.this);
		if (!SystemConfig.CONNECTIVITY_HAS_ACTIVE_CONNECTION) {
			Toast.makeText(SettingActivity.this, R.string.noNetwork, Toast.LENGTH_LONG)
					.show();
		}
		// This class never enables the spinners; the folder tasks are the ones given them.
		ds_folder_spinner.setEnabled(false);
		hg_folder_spinner.setEnabled(false);

		// The play list name is shown but locked against editing.
		hg_list_editor.setText(settings.getHgPlayList());
		hg_list_editor.setEnabled(false);

		hg_date_autogen_btn.setClickable(false);
	}

	

	private void findViews() {
		done_btn = (Button) findViewById(R.id.done_btn);
		slide_btn = (LinearLayout) settingLayout
				.findViewById(R.id.setting_slide_btn);

		hg_list_editor = (EditText) findViewById(R.id.hg_list_editor);

		hg_date_autogen_btn = (Button) findViewById(R.id.hg_date_autogen_btn);

		// The button label shows today's date in yy_MM_dd form after "+_", the same suffix its
		// click handler appends.
		SimpleDateFormat date = new SimpleDateFormat("yy_MM_dd");
		Date dt = new Date();
		String dts = date.format(dt);

		hg_date_autogen_btn.setText("+_" + dts);
		ds_folder_spinner = (Spinner) findViewById(R.id.ds_folder_spinner);
		hg_folder_spinner = (Spinner) findViewById(R.id.hg_folder_spinner);

		dsPathTextView = (TextView) findViewById(R.id.dsPathTextView);
		hgPathTextView = (TextView) findViewById(R.id.hgPathTextView);

		hgRemindTextView = (TextView) findViewById(R.id.hgRemindTextView);
		hgRemindTextView.setVisibility(View.GONE);

		progressBarDS = (ProgressBar) findViewById(R.id.progressBarDS);
		progressBarHG = (ProgressBar) findViewById(R.id.progressBarHG);
		
		progressBarDS.setVisibility(View.GONE);
		progressBarHG.setVisibility(View.GONE);
	}

	private void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden, using the play list editor's window token, before the
				// menu toggles.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(hg_list_editor.getWindowToken(), 0);
				SettingActivity.this.toggle();
			}
		});

		hg_date_autogen_btn.setOnClickListener(new View.OnClickListener() {
			SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd");

			@Override
			public void onClick(View v) {
				Date dt = new Date();
				String dts = sdf.format(dt);
				String fileName = hg_list_editor.getText().toString();
				// The date is added once per day: text "list" becomes "list_" plus the date, and a
				// second click that day finds the date already present and changes nothing.
				if (fileName != null && !fileName.contains(dts)) {

					hg_list_editor.setText(fileName + "_" + dts);

				}

			}

		});

		done_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In the station branch this stays the raw spinner text or null; in the HappyGet
				// branch it becomes the encoded path or "home".
				String hgFolderEncode = null;
				DebugLog.log("HgDownloadFolderSettingTask:inin2222");

				// A selected station folder takes precedence, and the HappyGet folder, if any, is
				// only passed along to DownloadFolderSettingTask rather than sent here.
				if (ds_folder_spinner.getSelectedItem() != null) {
					String dsFolderEncode = URLEncoder
							.encode(ds_folder_spinner
									.getSelectedItem().toString());
					if (hg_folder_spinner.getSelectedItem() != null) {
						hgFolderEncode = hg_folder_spinner.getSelectedItem()
								.toString();
					}


					// Built as a list and turned into an array for execute; dlFolder carries the
					// URL-encoded station folder, and sid comes from settings.getAuthId().
					ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();
					postAryList.add(new PostDataType("subfun", "conf"));
					postAryList.add(new PostDataType("operation", "setConf"));
					postAryList.add(new PostDataType("limit", "15"));
					postAryList.add(new PostDataType("ver", "3.0"));
					postAryList.add(new PostDataType("type", "all"));
					postAryList.add(new PostDataType("sid", settings.getAuthId()));
					postAryList.add(new PostDataType("dlFolder", dsFolderEncode));
					PostDataType[] postDataAry = new PostDataType[postAryList
							.size()];
					postAryList.toArray(postDataAry);

					new DownloadFolderSettingTask(SettingActivity.this,
							settings.getDSRequestUrl(), settings,
							SettingActivity.this, hgFolderEncode)
							.execute(postDataAry);
					
				} else if (ds_folder_spinner.getSelectedItem() == null
						&& hg_folder_spinner.getSelectedItem() != null) {
					DebugLog.log("HgDownloadFolderSettingTask:inin");
					ArrayList<PostDataType> postAryList = new ArrayList<PostDataType>();


					SimpleDateFormat date = new SimpleDateFormat("yy_MM_dd");
					Date dt = new Date();
					String fl = date.format(dt);

					// "home" only sets save_to_home=1, as in DownloadFolderSettingTask. Otherwise
					// only the exact version string 2.2.92c uses output_root with the bare folder
					// name. Every other version uses default_path with a /share/ prefix.
					if (hg_folder_spinner.getSelectedItem().toString().equals("home")) {
						hgFolderEncode = "home";
					} else if (settings.getHappyGet2Version().equals(
							"2.2.92c")) {
						hgFolderEncode = URLEncoder
								.encode(hg_folder_spinner.getSelectedItem()
										.toString());
						// URL encoding also turns the key into set%5Boutput_root%5D.
						postAryList.add(new PostDataType(URLEncoder
								.encode("set[output_root]"), hgFolderEncode));
					} else {
						// Example: folder "Download" gives "/share/Download", which is sent as
						// %2Fshare%2FDownload.
						hgFolderEncode = URLEncoder.encode("/share/"
								+ hg_folder_spinner.getSelectedItem()
										.toString());
						DebugLog.log("HgDownloadFolderSettingTask.hgFolderEncode:"+hgFolderEncode);
						postAryList.add(new PostDataType(URLEncoder
								.encode("set[default_path]"), hgFolderEncode));
					}
					
					if(hgFolderEncode.equals("home"))
						postAryList.add(new PostDataType(URLEncoder
								.encode("set[save_to_home]"), "1"));
					else
						postAryList.add(new PostDataType(URLEncoder
								.encode("set[save_to_home]"), "0"));

					// The array holds one entry for "home" (save_to_home alone) and two otherwise
					// (the path setting, then save_to_home).
					PostDataType[] postDataAry = new PostDataType[postAryList
							.size()];
					postAryList.toArray(postDataAry);

					// The spinner dialog is shown before the request starts and is handed to the
					// task together with this activity.
					ProgressDialog mDialog = new ProgressDialog(SettingActivity.this); 
					mDialog.setMessage(getResources().getString(R.string.Progressing)); 
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialog.show();
					new HgDownloadFolderSettingTask(SettingActivity.this, settings.getHappyGetWriteDownloadFolder(),
							hgFolderEncode, settings, SettingActivity.this,mDialog,NONE)
							.execute(postDataAry);

				} else {
					// With neither spinner holding a selection, nothing is sent and the screen
					// closes.
					SettingActivity.this.finish();
				}
			}
		});
	}
}
