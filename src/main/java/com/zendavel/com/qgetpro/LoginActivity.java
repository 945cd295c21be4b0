/*
 * Entry screen that lists the servers saved in the settings provider and starts logins to them.
 * showServerList rebuilds the Server list from the DBUtilityAP cursor on create, resume, activity
 * results, handler messages and deletes, and binds a new adapter that reports taps, long taps and
 * edit taps through three Handlers with the row position in arg1. A tap logs in through LoginNas;
 * a long tap stores the row in serverLongClick and offers delete or edit, and delete runs
 * ServerDelete against the provider. intentFilterProcess records a shared link in
 * Parameter.outerFileLink or opens the local server search, whose result logs in to the matching
 * rows.
 */
package com.zendavel.com.qgetpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zendavel.com.qgetpro.about.AboutQget;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.connectivity.TutkTunnelWrapper;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.debug.DebugToast;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.common.LoginNas;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;
import com.zendavel.login.servermanager.ServerListAdapter;
import com.zendavel.login.vo.Server;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends CommonActivity {

	/**
	 * Set by the long-click handler and read later by the option and delete dialogs, so it holds
	 * the row last long-pressed.
	 */
	private Server serverLongClick;
	private ArrayList<Server> serverList = null;

	private ServerListAdapter mServerListAdapter;
	private ListView mServerListView;
	private Context m_context = null;
	private LinearLayout	addServer;
	private RelativeLayout	informationButton;

	/**
	 * Indexes into the option dialog's item array: 0 is delete and 1 is edit.
	 */
	public static final int ITEM_REMOVE = 0;
	public static final int ITEM_EDIT = 1;
	public static final int ITEM_CANCEL = 2;	
	
	/**
	 * Intent action that makes intentFilterProcess open the local server search instead of
	 * handling a shared link.
	 */
	public static final String ACTION_START_LOCAL_SEARCH = "com.zendavel.com.qget.startlocalsearch";
	private LoginNas mLoginNas;
	private RelativeLayout remindLayout = null;
	public Handler refreshServerListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			showServerList();
		}
	};
	
	/**
	 * Clears every notification of this app before logging in; positions past the end of the
	 * current list are ignored.
	 */
	public Handler clickServerItemHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int position = msg.arg1;
			NotificationManager mNotifyMgr = (NotificationManager) LoginActivity.this.m_context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancelAll();			
			if(position < mServerListView.getCount()){
				Server serverData = (Server) mServerListView.getItemAtPosition(position); 
				mLoginNas.login(serverData, false);
			}
		}
	};
	
	public Handler serverMoreEditHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int position = msg.arg1;
			if(position < mServerListView.getCount()){
				Server server = (Server) mServerListView.getItemAtPosition(position); 
				if(server != null)
				{
					editServer2(server);
				}
			}			
		}
	};
	
	/**
	 * After the option dialog is shown, the list is rebuilt from the database, which resets the
	 * adapter.
	 */
	public Handler longClickServerItemHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int position = msg.arg1;
			if(position < mServerListView.getCount()){
				serverLongClick = (Server) mServerListView.getItemAtPosition(position); 
				showFunctionConfirmDialog();
			}
			showServerList();
		}
	};
	
	/**
	 * showServerList needs the views found above, so it must follow them; intentFilterProcess runs
	 * last so a login started from a search result finds mLoginNas already set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crashlytics.start(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_server_login);
		m_context = this;

		addServer = (LinearLayout) findViewById(R.id.addServer);
		addServer.setOnClickListener(autoSearchServerEvent);
		mServerListView = (ListView) findViewById(R.id.realServerListView);
		informationButton	= (RelativeLayout)findViewById(R.id.btn_info);
		informationButton.setOnClickListener(infoClickListener);
		remindLayout = (RelativeLayout) findViewById(R.id.remindLayout);
		showServerList();

        getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Debug logging and debug toasts follow the debuggable flag of the build
		DebugLog.setEnable((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? false : true);

		DebugToast.setEnable((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? false : true);
		
		setLoginNas(new LoginNas(m_context, SelServer, refreshServerListHandler));
		intentFilterProcess();
	}

	/**
	 * Parameter.outerFileLink is first set to the intent's data string, which may be null, and
	 * only a shared text with a valid URL replaces it.
	 */
	private void intentFilterProcess() {
		Intent intent = getIntent();
		if(intent != null)
		{
			Parameter.outerFileLink = intent.getDataString();
			if(intent.getAction()!=null) 
			{
				if(intent.getAction().equals(Intent.ACTION_SEND))
				{
					Bundle myExtras = intent.getExtras();
					if(myExtras != null)
					{
						String extraText = myExtras.getString(Intent.EXTRA_TEXT);
						if(extraText != null){
							// Shared text may carry a label before the link; pick out the URL part
							String[] subpath = extraText.split("：");

							for( int i= 0; i< subpath.length; i++){
								if(URLUtil.isValidUrl(subpath[i])){
									Parameter.outerFileLink = subpath[i];
									break;
								}
							}

							subpath = extraText.split(": ");
							for( int i= 0; i< subpath.length; i++){
								if(URLUtil.isValidUrl(subpath[i])){
									Parameter.outerFileLink = subpath[i];
									break;
								}
							}					
						}
					}
				}
				else if(intent.getAction().equals(ACTION_START_LOCAL_SEARCH))
				{
					Intent intent1 = new Intent();
					intent1.putExtra("server", SelServer);
					intent1.setClass(LoginActivity.this, SearchLocalServerList.class);
					// Request code AUTO_SEARCH, so onActivityResult treats this like the
					// add-server button.
					LoginActivity.this.startActivityForResult(intent1, AUTO_SEARCH);
				}
			}
		}		
	}

	/**
	 * Releases the tunnel singleton, has the server controller update its list and stops both
	 * notification services before and after the framework teardown.
	 */
	@Override
	protected void onDestroy() {
		TutkTunnelWrapper.releaseSingletonObject();
		CommonResource.getServerController().updateServerList();
		super.onDestroy();
		DebugLog.log("onDestroy");

		Intent in = new Intent(LoginActivity.this, ServiceNotify.class);
		stopService(in);	

		Intent in1 = new Intent(LoginActivity.this, ServiceNotifyForDLView.class);
		stopService(in1);		
	}

	/**
	 * Reloads the list so edits made in other screens show on return, and stops the notification
	 * services while this screen is visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showServerList();
		
		Intent in = new Intent(LoginActivity.this, ServiceNotify.class);
		stopService(in);	

		Intent in1 = new Intent(LoginActivity.this, ServiceNotifyForDLView.class);
		stopService(in1);			
	}
	
	/**
	 * setIntent makes getIntent() inside intentFilterProcess return the new intent rather than the
	 * launching one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		intentFilterProcess();
	}

	private View.OnClickListener autoSearchServerEvent = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", SelServer);
			intent.setClass(LoginActivity.this, SearchLocalServerList.class);			
			startActivityForResult(intent, AUTO_SEARCH);
		}
	};
	
	private View.OnClickListener infoClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(m_context, AboutQget.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			
			m_context.startActivity(intent);					
		}
		
	};
	
	
	/**
	 * Request codes for startActivityForResult; only AUTO_SEARCH is checked in onActivityResult.
	 */
	public static final int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
	public static final int AUTO_SEARCH = 10;
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloading first puts a server just added by the search into the list view before the
		// loop below matches rows against it.
		showServerList();
		if(requestCode == AUTO_SEARCH )
		{
			// RESULT_FIRST_USER means the search returned a server. Every row matching host, user name
			// and NAS name triggers a login, so duplicate rows log in more than once.
			if(resultCode==RESULT_FIRST_USER)
			{
				// With RESULT_FIRST_USER the data intent and its extras are expected to be
				// present; these three extras identify the server to log in to.
				String addHost = (String) data.getExtras().get("FIELD_SETTINGS_IP");
				String addUserName = (String) data.getExtras().get("FIELD_SETTINGS_User_NAME");
				String addServerName = (String) data.getExtras().get("FIELD_SETTINGS_NAS_Name");
				Server server;
				for (int i = 0; i < mServerListView.getCount(); i++) {
					server = (Server) mServerListView.getItemAtPosition(i);
					if (server.getHost().equals(addHost)
							&& server.getUsername().equals(addUserName) 
							&& server.getName().equals(addServerName)) {
						mLoginNas.login(server, true);
					}
				}
	
			}
		}

	}	
	protected void setLoginNas(LoginNas loginNas) {
		this.mLoginNas = loginNas;
	}
	/**
	 * Builds one Server per settings row, in cursor order; an empty table gives an empty list. The
	 * cursor is closed after the loop.
	 */
	public ArrayList<Server> getServerList() {

		ArrayList<Server> mList = new ArrayList<Server>();

		Cursor settingCur = null;
		settingCur = DBUtilityAP.getAllSettingsCursor(this);

		if (settingCur.getCount() > 0) {
			settingCur.moveToFirst();
			for (int i = 0; i < settingCur.getCount(); i++) {
				Server newServer = new Server();
				newServer.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
				newServer.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
				newServer.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_UserID")));
				newServer.setPassword(settingCur.getString(settingCur.getColumnIndex("Settings_PWD")));
				newServer.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
				newServer.setHappyGetList(settingCur.getString(settingCur.getColumnIndex("Settings_HG_PLAYLIST")));
				newServer.setID(settingCur.getString(settingCur.getColumnIndex("Settings_ServerID")));
				newServer.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_SSL")));
				newServer.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebDavPort")));
				newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
				newServer.setDsAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_AuthSid")));
				newServer.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));
				
				String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
				// A null local-IP column leaves the server's local IP list unset.
				if(lanIP != null)
				{
					HashMap<String, String> nIPlist = newServer.ConverStringToIPList(lanIP);
					newServer.setLocalIP(nIPlist);
				}
				
				newServer.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
				newServer.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
				newServer.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));
				newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
				newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
				// Stored as an integer: 0 means false and any other value means true.
				if(settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) == 0)
					newServer.setRememberLoginFirstPriority(false);
				else
					newServer.setRememberLoginFirstPriority(true);
				// An empty user-entered port is back-filled from the stored port, both in the
				// database and on the object. Example: port "8080" with an empty column writes
				// "8080" to that column and sets portKeyInByUser to "8080".
				if(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")).equals(""))
				{
					updatePortKeyInByUser(newServer);
					newServer.setPortKeyInByUser(newServer.getPort());
				}
				else
					newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));			
				newServer.setModelName(settingCur.getString(settingCur.getColumnIndex("Settings_nas_modelName")));
				mList.add(newServer);
				settingCur.moveToNext();
			}

		}
		settingCur.close();
		return mList;
	}
	/**
	 * An empty list hides the list view and shows the reminder layout. Otherwise each call creates
	 * a new adapter and wires the three handlers to it again, so the handlers always refer to the
	 * current list.
	 */
	private void showServerList() {
		serverList = getServerList();
		if (serverList == null || (serverList != null && serverList.size() == 0)) {
			mServerListView.setVisibility(ListView.GONE);	
			remindLayout.setVisibility(View.VISIBLE);
		} else {
			if (serverList != null && serverList.size() > 0) {
				mServerListView.setVisibility(ListView.VISIBLE);
				remindLayout.setVisibility(View.GONE);
				mServerListAdapter = new ServerListAdapter(this, serverList);
				mServerListAdapter.setServerMoreEditNotifyHandler(serverMoreEditHandler);
				mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
				mServerListAdapter.setLongClickItemNotifyHandler(longClickServerItemHandler);
				mServerListView.setAdapter(mServerListAdapter);
				mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else {
				if(mServerListView != null)
				{
					mServerListView.setVisibility(ListView.GONE);
					remindLayout.setVisibility(View.VISIBLE);					
				}
			}
		}
		
	}
	
	/**
	 * Rows are matched by NAS name, IP and user id, the same triple used by ServerDelete and
	 * onActivityResult; every matching row gets the server's current port.
	 */
	public void updatePortKeyInByUser(Server server){

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_PORT_KeyInByUser", server.getPort());

		String selection = "Settings_NAS_Name = ? and " 
				+ "Settings_IP = ? and " 
				+ "Settings_UserID = ?";
		String[] selectionArgs = {server.getName(), server.getHost(), server.getUsername()};

		m_context.getContentResolver().update(QGProvider.uriSettings,
				settingsCV, selection, selectionArgs);
	}
	
	/**
	 * The server goes to EditServer through a static setter, and its ID, user name and password go
	 * in extras. It starts without a result, so the list is refreshed by onResume on return.
	 */
	public void editServer2(Server server)
	{
		LogFlag.d("Update server name:", server.getName());
		LogFlag.d("Update server ID:", server.getID());
		EditServer.setModifyServerInformation(server);
		
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, EditServer.class);
		intent.putExtra("server", SelServer);

		Bundle bundle = new Bundle();
		bundle.putString("serverID", server.getID());
		bundle.putString("userName", server.getUsername());
		bundle.putString("password", server.getPassword());

		intent.putExtras(bundle);
		LoginActivity.this.startActivity(intent);		
	}
	
	/**
	 * The item order fixes the click indexes: 0 opens the delete confirmation and 1 opens the
	 * editor for serverLongClick. An exception while reading the title is printed and the dialog
	 * is shown without it.
	 */
	public void showFunctionConfirmDialog() {
		final CharSequence[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.edit)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		try{
			builder.setTitle(serverLongClick.getName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				switch (item) 
				{
					case ITEM_REMOVE: 
						dialog.dismiss();
						showServerRemoveConfirmDialog();
						break;
					case ITEM_EDIT: 
						editServer2(serverLongClick);
						break;
					case ITEM_CANCEL: 
						dialog.cancel();
						break;
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The dialog cannot be cancelled with the back button; OK starts ServerDelete with the value
	 * of serverLongClick at the time of the click.
	 */
	public void showServerRemoveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(serverLongClick.getName()).setMessage(getResources().getString(R.string.confrimDelete))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.str_ok),new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								new ServerDelete(serverLongClick).execute();
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
							}
						});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Deletes the settings rows of one server off the UI thread, then refreshes the list on the UI
	 * thread.
	 */
	public class ServerDelete extends AsyncTask<Integer, Integer, Integer> {
		private Server m_server;
		
		// Constructor
		public ServerDelete(Server server)
		{
			this.m_server = server;
		}

		protected void onPreExecute() {
		}		

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// The name, host and user name go to the filter as parameters.
			String filter = "Settings_NAS_Name = ? and Settings_IP = ? and Settings_UserID = ?";
			String[] filterArgs = {this.m_server.getName(), this.m_server.getHost(), this.m_server.getUsername()};
	
			Cursor settingCur = null;
			settingCur = getContentResolver().query(QGProvider.uriSettings,
					null, filter, filterArgs, null);

			// Delete runs only when the query finds at least one row matching the name, IP and
			// user triple.
			if (settingCur.getCount() > 0) {
				getContentResolver().delete(QGProvider.uriSettings, filter, filterArgs);
			}
			settingCur.close();
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * The list is reloaded and the done toast is shown whether or not a row was found to
		 * delete.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			showServerList();
			Toast.makeText(LoginActivity.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();			
		}
		

	}
	
	
	
}
