/*
 * Runs an in-app browser whose tabs are WebViews registered with TabView, and swaps one content
 * frame between the current tab, the tab switcher and a DownloadStatusView that is built on first
 * use. Typed addresses, link clicks and page-started downloads all pass through isFileLink: file
 * links are posted to Download Station through PostMachine, and other URLs load in the current
 * tab. A YouTube watch address reveals a button that fetches the video info and posts the chosen
 * qualities to HappyGet. Broadcasts from the polling service set the failure flags shown in the
 * connection line, and isServiceOn keeps service starts and stops paired.
 */
package com.zendavel.com.qgetpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.datatype.YoutubeVideoData;
import com.zendavel.com.qgetpro.fdatatype.FavoriteTaskInfo;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetpro.utility.Utility;
import com.zendavel.com.qgetpro.webview.TabView;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.dshgview.DownloadStatusView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The built-in browser (one WebView per tab, tab switcher from TabView) and, for curView Ds, the
 * downloads view (DownloadStatusView). Links to files go to Download Station, YouTube watch pages
 * to HappyGet. Extras (onCreate and onNewIntent): sessionId, curView (Browser, Favorite, BTSearch
 * or Ds; all but Ds show the browser), webLink (opened in the current tab), viewPage
 * (downloadStation or happyGet, the page of the downloads view).
 */
public class WebViewActivity extends QgetSlideMenuActivity {
	/**
	 * Extra key whose value is passed unchanged to DownloadStatusView.setViewPagerCurrentItem.
	 */
	protected final static String viewPage = "viewPage";
	protected final static String sessionIdKey = "sessionId";
	/**
	 * Action that dsViewReceiver listens for; from API 33 on it is registered as not exported, so
	 * only this app's own broadcasts reach it there.
	 */
	private final static String DS_VIEW_BROADCAST = "tw.android.DS_VIEW_BROADCAST";
	/**
	 * Loaded into each new tab and after the last tab is closed; addFavorite refuses to store it.
	 */
	private final static String BLANK = "about:blank";

	private GlobalSettingsApplication settings = null;
	/**
	 * Fallback for sendToDs when Parameter.authSid is null; handleExtras overwrites it only when
	 * the extra is present, so an intent without it keeps the earlier id.
	 */
	private String sessionId = null;
	/**
	 * showContent keeps exactly one child here (a WebView, the tab switcher or the downloads
	 * view); onBackPressed compares its first child with the switcher.
	 */
	private FrameLayout contentLayout = null;
	private View toolsLayout = null;
	private View addressBar = null;
	private TextView connStateText = null;
	private EditText urlEdit = null;
	private Button sendHgBtn = null;
	private TabView tabView = null;
	/** The current tab. */
	private WebView webView = null;
	private DownloadStatusView dsView = null;
	/**
	 * onResume reads it to restart polling, and showConnState reads it to decide whether the error
	 * line may appear.
	 */
	private boolean isDsShown = false;
	/**
	 * Keeps start and stop paired: repeated calls from showBrowser, onPause and onDestroy send at
	 * most one stopService per startService.
	 */
	private boolean isServiceOn = false;
	/**
	 * Latest outcome reported for each service; the flags survive view switches, so an error line
	 * comes back when the downloads view is shown again.
	 */
	private boolean dsFailed = false;
	private boolean hgFailed = false;
	/** True while a page of the downloads view shows "no task" because its table was empty. */
	private boolean dsWaitRows = true;
	/**
	 * Counterpart of dsWaitRows for the HappyGet page.
	 */
	private boolean hgWaitRows = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before setSlideMenu, which looks up the menu button in it.
		setContentView(R.layout.webview_layout);
		settings = (GlobalSettingsApplication) getApplication();

		contentLayout = (FrameLayout) findViewById(R.id.webview_content);
		toolsLayout = findViewById(R.id.webview_tools);
		addressBar = findViewById(R.id.webview_address_bar);
		connStateText = (TextView) findViewById(R.id.webview_conn_state);
		urlEdit = (EditText) findViewById(R.id.webview_url_edit);
		sendHgBtn = (Button) findViewById(R.id.webview_send_hg_btn);
		findViewById(R.id.webview_back_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_forward_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_reload_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_newtab_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_tabs_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_favorite_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_send_ds_btn).setOnClickListener(clickListener);
		findViewById(R.id.webview_go_btn).setOnClickListener(clickListener);
		sendHgBtn.setOnClickListener(clickListener);
		urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter arrives twice (down and up); the keyboard's Go arrives without an event.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					goAddress();
				return true;
			}
		});

		setSlideMenu(R.id.webview_menu_btn);

		// TabView must exist before newTab, which registers every WebView with it.
		tabView = new TabView(this, tabHandler, (Button) findViewById(R.id.webview_newtab_btn));
		// The screen always starts with one tab, so webView is never null in the later handlers.
		webView = newTab();

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		IntentFilter filter = new IntentFilter(DS_VIEW_BROADCAST);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(dsViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(dsViewReceiver, filter);

		Bundle bundle = getIntent().getExtras();
		// An intent without extras counts as an empty bundle, which takes the browser branch with
		// no link and just shows the first tab.
		handleExtras(bundle != null ? bundle : new Bundle());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras; an intent with no extras
		// leaves the current view unchanged.
		setIntent(intent);
		if (intent.getExtras() != null)
			handleExtras(intent.getExtras());
	}

	private void handleExtras(Bundle bundle) {
		if (bundle.getString(sessionIdKey) != null)
			sessionId = bundle.getString(sessionIdKey);
		// Any curView other than Ds, including a missing one, shows the browser; for example,
		// curView Favorite with a webLink opens that link in the current tab.
		if (GuideActivity.View_Ds.equals(bundle.getString(GuideActivity.curView))) {
			showDsStatus();
			// viewPage is applied only after showDsStatus has built dsView.
			if (bundle.getString(viewPage) != null)
				dsView.setViewPagerCurrentItem(bundle.getString(viewPage));
		} else {
			showBrowser(0, bundle.getString(GuideActivity.webLink));
		}
	}

	/**
	 * The polling service runs while this screen is in front with the downloads view: the screen
	 * coming in starts it in onResume after the one being left stopped it in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onPause always stops polling, so polling is restarted here only when the downloads view
		// was in front.
		if (isDsShown)
			startDlService();
	}

	@Override
	protected void onPause() {
		// Runs even when the browser was shown, because stopDlService does nothing while
		// isServiceOn is false.
		stopDlService();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(dsViewReceiver);
		stopDlService();
		// dsView exists only if the downloads view was shown at least once.
		if (dsView != null)
			dsView.unregisterContentObservers();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the tab switcher for the current tab, then steps back through that
		// tab's history, and only then falls back to the default; in the downloads view it goes
		// straight to the default.
		if (!isDsShown && contentLayout.getChildAt(0) == tabView.getView())
			showBrowser(0, null);
		else if (!isDsShown && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	/**
	 * Shows the current tab (the slide menu passes 12 as the first argument, which is not used) and
	 * opens url in it when url is not null. The downloads view and its polling service stop.
	 */
	public void showBrowser(int from, String url) {
		// Leaving the downloads view stops its polling; the error line is hidden directly here
		// because showConnState is not called.
		isDsShown = false;
		stopDlService();
		toolsLayout.setVisibility(View.VISIBLE);
		addressBar.setVisibility(View.VISIBLE);
		connStateText.setVisibility(View.GONE);
		// The current tab may have been closed in the tab switcher.
		if (TabView.tabImageArrayList.isEmpty())
			webView = newTab();
		else if (findTab(webView) == null)
			webView = TabView.tabImageArrayList.get(Math.min(tabView.getPagerPosition(), TabView.tabImageArrayList.size() - 1)).getWebview();
		// showContent also detaches the WebView from the switcher if it is still attached there.
		showContent(webView);
		// The bar shows the tab's own URL before any new url is loaded; for a blank tab getUrl can
		// be null, which setAddress accepts.
		setAddress(webView.getUrl());
		if (url != null) {
			openLink(url);
			// A link handed over through Parameter.outerFileLink is cleared once it has been
			// opened, so it is not opened again.
			if (url.equals(Parameter.outerFileLink))
				Parameter.outerFileLink = null;
		}
	}

	/**
	 * Shows the downloads view and runs ServiceNotifyForDLView while it is shown.
	 */
	public void showDsStatus() {
		isDsShown = true;
		toolsLayout.setVisibility(View.GONE);
		addressBar.setVisibility(View.GONE);
		// The view is built once and then reused, so setSlide runs only when it is created.
		if (dsView == null) {
			dsView = new DownloadStatusView(this, contentLayout, dsViewHandler, settings, this);
			dsView.setSlide();
		}
		showContent(dsView.getView());
		// Shows any failure already recorded before polling starts again.
		showConnState();
		startDlService();
	}

	private void showContent(View view) {
		contentLayout.removeAllViews();
		// A View can have only one parent, so it is detached first; otherwise addView would throw.
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		contentLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void startDlService() {
		if (!isServiceOn) {
			isServiceOn = true;
			startService(new Intent(this, ServiceNotifyForDLView.class));
		}
	}

	private void stopDlService() {
		if (isServiceOn) {
			isServiceOn = false;
			stopService(new Intent(this, ServiceNotifyForDLView.class));
		}
	}

	/**
	 * DS polls report 0 (failed) / 1 (data arrived), HG polls 2 (failed) / 3 (data arrived).
	 */
	private BroadcastReceiver dsViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which changes neither flag but still refreshes the line.
			int status = intent.getIntExtra(Parameter.DSHG_STATUS, -1);
			// Each flag is overwritten by that service's latest report, so a success after a
			// failure clears its error.
			if (status == 0 || status == 1)
				dsFailed = (status == 0);
			else if (status == 2 || status == 3)
				hgFailed = (status == 2);
			showConnState();
		}
	};

	private void showConnState() {
		// Builds up to two lines, DS first; if only HG fails, the text is one line with no leading
		// newline.
		String text = "";
		if (dsFailed)
			text += getString(R.string.ds_status_title) + ": " + getString(R.string.connect_error);
		if (hgFailed)
			text += (text.length() > 0 ? "\n" : "") + getString(R.string.hg_status_title) + ": " + getString(R.string.connect_error);
		connStateText.setText(text);
		// The text stays current while the browser is shown, but it becomes visible only in the
		// downloads view.
		connStateText.setVisibility(isDsShown && text.length() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * DownloadStatusView starts both pages on "no task" and sends an empty message on every change;
	 * a page whose table was empty is switched to its full list once rows arrive.
	 */
	private Handler dsViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dsView == null)
				return;
			// For example, while the DS page is waiting, HAS_DS_TASK is false and its table
			// already has rows, the page gets filter 0.
			if (dsWaitRows && !DownloadStatusView.HAS_DS_TASK && !DBUtilityAP.isTaskInfoTableClean(WebViewActivity.this))
				dsView.choseDsTypeFilter(0);
			// Once HAS_DS_TASK is true the flag stays false, so later messages never reset a
			// filter the user picked.
			dsWaitRows = dsWaitRows && !DownloadStatusView.HAS_DS_TASK;
			if (hgWaitRows && !DownloadStatusView.HAS_HG_TASK && !DBUtilityAP.isHGTaskInfoClean(WebViewActivity.this))
				dsView.choseHgTypeFilter(0);
			hgWaitRows = hgWaitRows && !DownloadStatusView.HAS_HG_TASK;
		}
	};

	/**
	 * Messages from TabView and WebScreenshotPagerAdapter: Bundle "tab" = openNewTab, openOldTab
	 * (with int "id"), showBrowser or aboutblank (the last tab was closed).
	 */
	private Handler tabHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Missing or unknown "tab" values fall through every branch and are ignored.
			String tab = msg.getData().getString("tab");
			if ("openNewTab".equals(tab)) {
				openNewTab();
			} else if ("openOldTab".equals(tab)) {
				int id = msg.getData().getInt("id");
				// If no tab has this id, webView stays unchanged, and showBrowser falls back when
				// that tab has been closed.
				for (TabView.TabImage tabImage : TabView.tabImageArrayList) {
					if (tabImage.getId() == id)
						webView = tabImage.getWebview();
				}
				showBrowser(0, null);
			} else if ("showBrowser".equals(tab)) {
				showBrowser(0, null);
			} else if ("aboutblank".equals(tab)) {
				// The tab list is empty at this point, so showBrowser first creates a new tab and
				// then loads about:blank in it.
				showBrowser(0, BLANK);
			}
		}
	};

	private TabView.TabImage findTab(WebView w) {
		// Matches by identity, which tells whether this exact WebView is still a tab.
		for (TabView.TabImage tabImage : TabView.tabImageArrayList) {
			if (tabImage.getWebview() == w)
				return tabImage;
		}
		return null;
	}

	private WebView newTab() {
		WebView w = new WebView(this);
		w.getSettings().setJavaScriptEnabled(true);
		w.getSettings().setDomStorageEnabled(true);
		w.setWebViewClient(new LinkWebViewClient());
		// Downloads started by a page are also sent to Download Station, not only clicked file
		// links.
		w.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				sendToDs(url);
			}
		});
		// The WebView is only registered here; callers make it current and pass it to showBrowser
		// to display it.
		tabView.createNewTab(w);
		return w;
	}

	private void openNewTab() {
		webView = newTab();
		showBrowser(0, BLANK);
	}

	private class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading file links; other links return false
			// and load normally.
			if (isFileLink(url)) {
				sendToDs(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Background tabs keep loading without touching the address bar, which always reflects
			// the current tab.
			if (view == webView)
				setAddress(url);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// Also catches history changes that do not go through onPageStarted.
			if (view == webView)
				setAddress(url);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.webview_back_btn) {
				if (webView.canGoBack())
					webView.goBack();
			} else if (id == R.id.webview_forward_btn) {
				if (webView.canGoForward())
					webView.goForward();
			} else if (id == R.id.webview_reload_btn) {
				webView.reload();
			} else if (id == R.id.webview_newtab_btn) {
				openNewTab();
			} else if (id == R.id.webview_tabs_btn) {
				// The current tab's picture is refreshed first; the switcher then takes the
				// WebView's place in the frame until a tab message calls showBrowser.
				tabView.refreshTabImage(webView);
				showContent(tabView.getView());
			} else if (id == R.id.webview_favorite_btn) {
				addFavorite();
			} else if (id == R.id.webview_send_ds_btn) {
				// The typed text is sent as it is, without the scheme completion that goAddress
				// adds.
				if (urlEdit.getText().length() > 0)
					sendToDs(urlEdit.getText().toString().trim());
			} else if (id == R.id.webview_send_hg_btn) {
				// The id is read from the address bar, which setAddress keeps in step with the
				// current page, and stored in settings before the task runs.
				String vid = Utility.getVidByUrlWithMobileWatchUrl(urlEdit.getText().toString());
				settings.setVid(vid);
				new VideoInfoTask(vid).execute();
			} else if (id == R.id.webview_go_btn) {
				goAddress();
			}
		}
	};

	private void goAddress() {
		String url = urlEdit.getText().toString().trim();
		if (url.length() == 0)
			return;
		if (url.indexOf("://") < 0 && url.indexOf(Parameter.MAGNET_URL_FEATURE) != 0 && url.indexOf("about:") != 0)
			url = Parameter.HTTP + url;
		openLink(url);
	}

	/** Links to files go to Download Station; anything else loads in the current tab. */
	private void openLink(String url) {
		if (isFileLink(url)) {
			sendToDs(url);
		} else {
			webView.loadUrl(url);
			setAddress(url);
		}
	}

	private void setAddress(String url) {
		urlEdit.setText(url);
		// The button appears only when all three YouTube markers are present; a null url hides it.
		boolean isWatch = url != null && url.contains(Parameter.YOUTUBE_WATCH_URL_FEATURE)
				&& url.contains(Parameter.YOUTUBE_WATCH_URL_WATCH) && url.contains(Parameter.YOUTUBE_VID_PARAM_FEATURE);
		sendHgBtn.setVisibility(isWatch ? View.VISIBLE : View.GONE);
	}

	/** magnet:, ftp:// and ftps:// links, and http(s) links to a .torrent file. */
	private static boolean isFileLink(String url) {
		// Lower-casing with Locale.US keeps the prefix tests independent of the device language.
		String u = url.toLowerCase(Locale.US);
		if (u.startsWith(Parameter.MAGNET_URL_FEATURE) || u.startsWith(Parameter.FTP_URL_FEATURE) || u.startsWith(Parameter.FTPS_URL_FEATURE))
			return true;
		return (u.startsWith(Parameter.HTTP) || u.startsWith(Parameter.HTTPS)) && u.split("[?#]")[0].endsWith(Parameter.TORRENT_URL_FEATURE);
	}

	/** Adds the link as a Download Station task; HttpPostAsyncTaskDownload shows the result. */
	private void sendToDs(String url) {
		// Prefers the app-wide authSid and falls back to the id taken from the intent extras.
		String sid = (Parameter.authSid != null) ? Parameter.authSid : sessionId;
		PostDataType[] paramAry = PostMachine.getPostParamAry(url, 10, sid + "");
		PostMachine.postDownload(this, settings.getDSRequestUrl(), sid, paramAry, 1, settings, this);
	}

	/** Adds the current page to FavoriteWeb with a 200x200 ARGB_8888 thumbnail, as GuideActivity reads it. */
	private void addFavorite() {
		String url = webView.getUrl();
		// Blank tabs, and tabs that have not loaded a page yet, are not stored.
		if (url == null || url.length() == 0 || url.equals(BLANK))
			return;
		FavoriteTaskInfo info = new FavoriteTaskInfo();
		info.setUrl(url);
		// The check compares the exact URL string, so the same page with a different URL counts as
		// new.
		if (DBUtilityAP.getFavoriteLink(this).contains(info.getUrl())) {
			Toast.makeText(this, getString(R.string.webview_favorite_exists), Toast.LENGTH_SHORT).show();
			return;
		}
		String title = webView.getTitle();
		info.setTitle((title == null || title.length() == 0) ? info.getUrl() : title);
		Bitmap thumb = Bitmap.createBitmap(GuideActivity.Favorite_Size, GuideActivity.Favorite_Size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		canvas.drawColor(Color.WHITE);
		// If the WebView has not been laid out yet (width 0), the thumbnail stays plain white.
		if (webView.getWidth() > 0) {
			// Scales by width only: a 1000 px wide WebView is drawn at 0.2, so its top 1000x1000
			// px fill the thumbnail and anything below is clipped.
			float scale = (float) GuideActivity.Favorite_Size / webView.getWidth();
			canvas.scale(scale, scale);
			webView.draw(canvas);
		}
		// Raw pixels, 4 bytes each: 200*200*4 = 160000 bytes, stored with no image format around
		// them.
		ByteBuffer buffer = ByteBuffer.allocate(thumb.getByteCount());
		thumb.copyPixelsToBuffer(buffer);
		info.setThumbnail(buffer.array());
		DBUtilityAP.insertFavoriteTaskInfo(this, info);
		Toast.makeText(this, getString(R.string.webview_favorite_added), Toast.LENGTH_SHORT).show();
	}

	/** Reads the video's title, thumbnails and qualities, then offers the HappyGet choice dialog. */
	private class VideoInfoTask extends AsyncTask<Void, Void, YoutubeVideoData> {
		private String vid = null;
		private ProgressDialog dialog = null;

		public VideoInfoTask(String videoId) {
			vid = videoId;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(WebViewActivity.this, null, getString(R.string.Progressing), true);
		}

		@Override
		protected YoutubeVideoData doInBackground(Void... params) {
			// Runs off the main thread; resolutions are read only after the basic info arrives, so
			// a null video skips both.
			YoutubeVideoData video = PostMachine.getVideo(Parameter.getVideoInfoUrl(vid));
			if (video != null)
				video.setResolution(PostMachine.retreiveResolutionList(Parameter.getVideoResolutionLink(vid), settings));
			return video;
		}

		@Override
		protected void onPostExecute(YoutubeVideoData video) {
			dialog.dismiss();
			// The progress dialog is dismissed first in every case; nothing more is shown once the
			// activity is finishing.
			if (isFinishing())
				return;
			if (video == null)
				Toast.makeText(WebViewActivity.this, getString(R.string.addTaskFail), Toast.LENGTH_SHORT).show();
			else
				showVideoDialog(vid, video);
		}
	}

	private void showVideoDialog(final String vid, final YoutubeVideoData video) {
		final ArrayList<String> resolutions = video.getResolution();
		// The dialog's listener and the OK handler share this array; the first quality starts
		// ticked, and an empty list leaves nothing ticked.
		final boolean[] checked = new boolean[resolutions.size()];
		if (checked.length > 0)
			checked[0] = true;
		final EditText playlist = new EditText(this);
		playlist.setHint(R.string.webview_playlist);
		playlist.setText(settings.getHgPlayList());
		new AlertDialog.Builder(this)
			.setTitle(video.getTitle())
			.setMultiChoiceItems(resolutions.toArray(new String[resolutions.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setView(playlist)
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> quality = new ArrayList<String>();
					// Collects the ticked qualities in list order; if the user unticks everything,
					// an empty list is posted.
					for (int i = 0; i < checked.length; i++) {
						if (checked[i])
							quality.add(resolutions.get(i));
					}
					new PostMachine().addTaskToHappyGet(WebViewActivity.this, settings.getHappygetAddTaskUrl(), vid, video, quality, playlist.getText().toString(), settings);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
