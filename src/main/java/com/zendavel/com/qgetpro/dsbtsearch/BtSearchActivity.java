/*
 * Searches for BT torrents through the NAS's Download Station and adds a chosen result as a
 * download. onCreate binds the list to resultList through a SimpleAdapter and shows the disclaimer
 * until it has been agreed. search() empties the stored results, opens a cancelable progress
 * dialog and passes the keyword, sid and btHandler to SearchBtEngineListTask. Each message on
 * btHandler reloads resultList from the DB in sorted order, and when replyCount reaches
 * engineCount the dialog closes. A tapped row's "Url" goes out through addToDs, and the
 * connection-error line follows the broadcasts of ServiceNotifyForDLView, which runs from onResume
 * to onPause.
 */
package com.zendavel.com.qgetpro.dsbtsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.QgetSlideMenuActivity;
import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.BtDownloadTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.SearchBtEngineListTask;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BT search on Download Station: the disclaimer (agreed once), a keyword searched on every engine
 * the NAS lists, the results by seeds, and a tapped result added as a DS task.
 */
public class BtSearchActivity extends QgetSlideMenuActivity {

	// Set by SearchBtEngineListTask from the engine list; each engine's search sends one message.
	public static int engineCount = 0;
	// Read by SearchBTHttpTask: once true, results that still arrive are not stored.
	public static boolean isCancelSearch = false;

	private GlobalSettingsApplication settings = null;
	private Context m_context = null;
	private EditText wordEditText = null;
	private ListView resultListView = null;
	private TextView emptyTextView = null;
	private ProgressDialog searchDialog = null;
	private ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter = null;
	private int replyCount = 0;
	private TextView connStateText = null;

	// ServiceNotifyForDLView's DS polls report 0 (failed) / 1 (data arrived) to this screen too.
	private BroadcastReceiver btDsViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default is -1 when the extra is missing, and any value other than 0 or 1 leaves
			// the line as it was.
			int status = intent.getIntExtra(Parameter.DSHG_STATUS, -1);
			if(status == 0 || status == 1)
				connStateText.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
		}
	};

	private Handler btHandler = new Handler(){
		public void handleMessage(Message msg){
			// Each message is one engine's reply, so results are reloaded on every reply and rows
			// appear as engines answer, not only at the end.
			replyCount++;
			showResults();
			// With engineCount 3, the dialog stays up through two replies and closes on the third.
			// The no-result text is set only here because search() blanks it, so an empty list
			// reads as "no result" only once every engine has answered.
			if(replyCount >= engineCount){
				if(searchDialog != null)
					searchDialog.dismiss();
				emptyTextView.setText(R.string.bt_search_no_result);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_search_layout);

		settings = (GlobalSettingsApplication) getApplication();
		m_context = this;

		wordEditText = (EditText)findViewById(R.id.bt_search_edit);
		resultListView = (ListView)findViewById(R.id.bt_search_list);
		emptyTextView = (TextView)findViewById(R.id.bt_search_empty);
		resultListView.setEmptyView(emptyTextView);
		connStateText = (TextView)findViewById(R.id.bt_search_conn_state);
		// The text never changes after this; btDsViewReceiver only toggles its visibility.
		connStateText.setText(getString(R.string.ds_status_title) + ": " + getString(R.string.connect_error));
		IntentFilter filter = new IntentFilter("tw.android.BT_DS_VIEW_BROADCAST");
		// From API 33 a runtime receiver must state whether it is exported; not exported limits it
		// to broadcasts from inside the app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(btDsViewReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(btDsViewReceiver, filter);

		// Keys map in order to the item's views. Each row map also carries "Url", which is not
		// displayed but is read on tap.
		adapter = new SimpleAdapter(this, resultList, R.layout.bt_search_item,
				new String[]{"Name", "Time", "Size", "Seed", "Src"},
				new int[]{R.id.bt_item_name, R.id.bt_item_time, R.id.bt_item_size, R.id.bt_item_seeds, R.id.bt_item_src});
		resultListView.setAdapter(adapter);
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes resultList directly, which works because showResults keeps that
				// list and the adapter in step.
				addToDs(resultList.get(position).get("Url"));
			}
		});

		((Button)findViewById(R.id.bt_search_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		setSlideMenu(R.id.bt_search_slide_btn);

		// The agreement is stored in the DB, so the dialog appears only until the user agrees
		// once.
		if(!DBUtilityAP.isAgreeBtDisclaimers(m_context))
			showDisclaimer();
	}

	// As in WebViewActivity: the poller runs while this screen is in front.
	@Override
	protected void onResume() {
		super.onResume();
		startService(new Intent(this, ServiceNotifyForDLView.class));
	}

	@Override
	protected void onPause() {
		stopService(new Intent(this, ServiceNotifyForDLView.class));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered once in onCreate, so it is removed once here.
		unregisterReceiver(btDsViewReceiver);
		super.onDestroy();
	}

	private void showDisclaimer(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		// Not cancelable, so back cannot dismiss it: the user either agrees or the screen
		// finishes.
		dialog.setCancelable(false).setTitle(R.string.bt_disclaimer_title).setMessage(R.string.bt_disclaimer_content);
		dialog.setPositiveButton(R.string.bt_disclaimer_agree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				ContentValues cv = new ContentValues();
				cv.put("BtSearch_Disclaimers", 1);
				DBUtilityAP.updateBtDisclaimers(m_context, cv);
			}
		});
		dialog.setNegativeButton(R.string.bt_disclaimer_disagree, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				finish();
			}
		});
		dialog.show();
	}

	private void search(){
		String word = wordEditText.getText().toString().trim();
		if(word.equals("")){
			Toast.makeText(m_context, R.string.bt_search_empty_keyword, Toast.LENGTH_SHORT).show();
			return;
		}
		// The DB rows go before the counters reset, so the showResults call below empties the list
		// and this search's replies never mix with the last one's.
		DBUtilityAP.deleteBTSearchInfoTable(m_context);
		// Cleared so that replies of this new search are stored again after an earlier cancel.
		isCancelSearch = false;
		replyCount = 0;
		emptyTextView.setText("");
		showResults();

		searchDialog = new ProgressDialog(m_context);
		searchDialog.setMessage(getResources().getString(R.string.Progressing));
		searchDialog.setCancelable(false);
		searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				// Only the flag and the dialog change here; btHandler keeps counting whatever
				// messages still come.
				isCancelSearch = true;
				d.dismiss();
			}
		});

		// The engine list request; the task reuses the same url for every engine's search.
		String sid = settings.getAuthId();
		PostDataType[] params = {
				new PostDataType("subfun", "search"),
				new PostDataType("operation", "getEngineList"),
				new PostDataType("ver", "3.0"),
				new PostDataType("sid", sid)};
		// getSearchUrl() is the engine-list endpoint; btHandler and searchDialog are what the task
		// reports back through.
		new SearchBtEngineListTask(m_context, settings.getSearchUrl(), word, sid, settings, btHandler, searchDialog).execute(params);
	}

	private void showResults(){
		// clear and addAll refill the same list object the adapter was built on; assigning a new
		// list would leave the adapter showing the old one.
		resultList.clear();
		resultList.addAll(DBUtilityAP.getBtInfoDataBySort(m_context));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adds the torrent as a DS url task (the same request as the add-task-by-URL screen).
	 */
	private void addToDs(String url){
		String sid = settings.getAuthId();
		PostDataType[] params = {
				new PostDataType("subfun", "task"),
				new PostDataType("operation", "addTaskUrl"),
				new PostDataType("ver", "3.0"),
				new PostDataType("sid", sid),
				new PostDataType("type", "all"),
				new PostDataType("url", URLEncoder.encode(url))};
		// This request goes to the DS request URL, not the search URL used by search().
		new BtDownloadTask(m_context, settings.getDSRequestUrl(), sid, settings).execute(params);
	}
}
