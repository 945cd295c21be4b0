/*
 * Finds servers on the local network with a UDP scan and lists them so the user can pick one.
 * UDPControllPoint delivers each reply to mPacketReceivedEvent, which forwards it as message 0 to
 * a background HandlerThread. That thread parses the packet into a Server and adds it to
 * serverList unless its preamble is already there, then signals updateServerListHandler to rebuild
 * the ListView on the main thread. Changes to serverList and loops over it are done under
 * synchronized(serverList), because both threads use it. A ten-second timer shows a warning when
 * nothing has been found, and reScan stops, clears and restarts the whole cycle.
 */
package com.zendavel.login.servermanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.login.common.CommonFunctions;
import com.zendavel.login.common.LogFlag;
import com.zendavel.login.mediacenter.component.AutoScanAdapter;
import com.zendavel.login.servermanager.component.PacketReceivedEvent;
import com.zendavel.login.servermanager.component.PacketReceivedEventParam;
import com.zendavel.login.servermanager.component.UDPControllPoint;
import com.zendavel.login.udp.util.Protocols;
import com.zendavel.login.vo.Server;
import com.zendavel.login.vo.ServerDeviceItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.cybergarage.upnp.UPnP;

public class SearchLocalServerList extends CommonActivity {

	/**
	 * Request code for every EditServer launch, both from a picked row and from the add-server
	 * button. onActivityResult only handles this code.
	 */
	final static public int REQUESTCODE_ADDSERVERFROMSERVERSEARCH = 0;
	public static final int DIALOG_CONFIRM_GOTOCONFIGURE = 1;
	/**
	 * Port used when a reply carries an admin port of zero or below.
	 */
	final public static int DEFAULT_ADMIN_WEB_PORT = 8080;
	
	/**
	 * Static, so it holds the most recently created instance of this activity. It is set in
	 * onCreate and is not cleared here.
	 */
	public static Context m_context = null;
	private RelativeLayout mProgressLayout;
	private RelativeLayout warningLayout;
	private Handler handler = new Handler();
	/**
	 * Servers found in the current scan, one per preamble. It stays null until the first parsed
	 * reply creates it, so readers check for null first.
	 */
	private ArrayList<Server> serverList = null;
	/**
	 * Row data for the adapter, with one map per server under the keys ItemTitle, ItemHost and
	 * ItemModel. The adapter keeps this same list object, so each refresh clears and refills it
	 * instead of replacing it.
	 */
	ArrayList<HashMap<String, Object>> mServerItemList = null;
	UDPControllPoint udpControllPoint = null;
	private ListView listView = null;
	AutoScanAdapter mServerListAdapter = null;
	private TextView emptyTextView = null;
	Handler createhandler = new Handler();
	private HandlerThread  mParsePacketHandlerThread = null;
	private Handler mParsePacketHandler = null;
	//get server selected
	Server serverSelected = null;
	/**
	 * URL that the OK button of the confirm dialog opens.
	 */
	private String webURLString = "";
	/**
	 * Created on the main thread, so its messages run there. The parse thread sends it an empty
	 * message 0 after each parsed reply. It hides the progress and warning views and shows the
	 * list only when at least one server is known.
	 */
	private Handler updateServerListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if( serverList != null && serverList.size() > 0){
				mProgressLayout.setVisibility(View.GONE);				
				warningLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				updateUPNPServerListView();
			}
		}
		
	};
	
	/**
	 * Callback given to UDPControllPoint. It does no parsing itself; it hands each non-null event
	 * to the parse thread as message 0. If mParsePacketHandler is null, the event is dropped.
	 */
	private PacketReceivedEvent mPacketReceivedEvent = new PacketReceivedEvent() {
		@Override
		public void fire(PacketReceivedEventParam e) {
			if(e != null){
				Message msg = Message.obtain();
				if(msg != null)
				{
					msg.what = 0;
					msg.obj = e;
					
					if( mParsePacketHandler != null){
	        			DebugLog.log("mParsePacketHandler.sendMessage()");
						mParsePacketHandler.sendMessage(msg);
					}
				}
			}
		}
	};
	/**
	 * Scan timeout. If serverList is still null or empty, it shows the warning and stops the scan.
	 * If any server was found, it changes nothing and the scan keeps running.
	 */
	private Runnable waitResultRunnable = new Runnable() {
		@Override
		public void run() {
			if( serverList == null || serverList.isEmpty()){
				listView.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.GONE);				
				warningLayout.setVisibility(View.VISIBLE);
				if(udpControllPoint != null)
					udpControllPoint.asyncStop();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		setContentView(R.layout.qnap_login_activity_search_local_server_list);
		UPnP.setEnable(9);
		RelativeLayout relaRefresh = (RelativeLayout) findViewById(R.id.btnReflesh_autoscan);
		relaRefresh.setOnClickListener(rescanServer);
		mProgressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
		listView = (ListView) findViewById(R.id.AutoSearchedServerListView);
		listView.setLongClickable(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFastScrollEnabled(true);
		
		// A blank TextView is added as a selectable footer row below the last server.
		emptyTextView = new TextView(this);
		emptyTextView.setOnClickListener(null);
		emptyTextView.setText(" ");
		listView.addFooterView(emptyTextView, null, true);
        findViewById(R.id.addServer_layout).setOnClickListener(addServerEvent);

		// Starts in the searching state: only the progress view shows until a server appears or
		// the timeout fires.
		listView.setVisibility(View.GONE);
		warningLayout.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		
        if (mParsePacketHandlerThread == null &&  mParsePacketHandler == null){
        // Open the thread for parsing the packet to save the useless time on UI thread.
	        mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
	        mParsePacketHandlerThread.start();
	        
	        // Bound to the background looper, so packets are parsed and servers are added off the
	        // main thread, one message at a time in arrival order.
	        mParsePacketHandler = new Handler(mParsePacketHandlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {	
					
					PacketReceivedEventParam e = (PacketReceivedEventParam)msg.obj; 
  
					if(e == null)
						return;
					
					byte[] recvData = e.getByteArrayData();
					
					if(recvData == null)
						return;
  					
					// Only replies whose header command id is 0x0001 become servers; replies with
					// any other id are ignored.
					short cmdId = Protocols.getCmdHeaderCommandId(recvData);
					if(cmdId == 0x0001) {
						// get address string
						String tmpAddress = e.getLocalAddress();
						int localEnd = tmpAddress.indexOf("/");
						String localAddress = tmpAddress.substring(localEnd + 1, tmpAddress.length());
                         DebugLog.log("address: "+localAddress);
						// get server name string
						byte[] tagBuf = new byte[1024];
						Protocols.getTagData(recvData, recvData.length, 1, tagBuf, tagBuf.length);
						// The String spans all 1024 bytes, so unused zero bytes become NUL
						// characters. trim() later removes them, because it drops every char at or
						// below U+0020.
						String serverName = new String(tagBuf, 0, tagBuf.length);
						
						DebugLog.log("Server name: "+ serverName.trim());
																		
						// get display model name string
						tagBuf = new byte[1024];	
						Protocols.getTagData(recvData, recvData.length, 73,
								tagBuf, tagBuf.length);
						String modelName = new String(tagBuf, 0, tagBuf.length);
						DebugLog.log("DisplayModel Name: "+ modelName.trim());
						
						// fall back to the model name when no display model name is given
						if(modelName.trim().equals("")){
							tagBuf = new byte[1024];
							Protocols.getTagData(recvData, recvData.length, 40,
									tagBuf, tagBuf.length);
							modelName = new String(tagBuf, 0, tagBuf.length);
							DebugLog.log("Model Name: "+ modelName.trim());
						}
							
						// get preamble string
						String preamble = Protocols.getCmdHeaderMacAddress(recvData);
						
						// get is configured
						int isConfigured = Protocols.getTagDataInt(recvData,
								recvData.length, 32);
						DebugLog.log("Server is configured: "+ isConfigured);
						
						// Zeroes the buffer after the last tag read; the model name has already
						// been copied out into a String.
						for (int i = 0; i < tagBuf.length; i++) {
							tagBuf[i] = 0;
						}
						
						// Get real port number
						int adminPortNumber = Protocols.getTagDataInt(recvData,
								recvData.length, 53);						
						// Both 0 and -1 become 8080 here.
						if (adminPortNumber <= 0) {
							adminPortNumber = SearchLocalServerList.DEFAULT_ADMIN_WEB_PORT;
						}	
						
						DebugLog.log("Server port: "+ adminPortNumber);
						
						// Replies from a device whose preamble is already listed are not added a
						// second time.
						boolean foundInServerList = false;
						
						if (serverList == null) {
							serverList = new ArrayList<Server>();
						} else if (serverList.size() > 0) {

							synchronized (serverList) {
								for (Server server : serverList) {
									if (server.getPreamble().equals(preamble)) {
										foundInServerList = true;
									}
								}								
							}
						}

						ArrayList<byte[]> macAddressList =  Protocols.getMacAddressListInBytes(recvData);
							
							if (!foundInServerList) {
								
								// The ServerDeviceItem gathers the parsed fields. The stored
								// Server is built from it with the port as a decimal string, so
								// 8080 becomes "8080".
								ServerDeviceItem device = new ServerDeviceItem(serverName.trim(),
										localAddress, isConfigured, adminPortNumber, 
										macAddressList, preamble, modelName.trim());
								
								synchronized(serverList){
									serverList.add(new Server(device.getServerName(), device
											.getLocalAddress(), device.getIsConfigured(), 
											Integer.toString(device.getAdminPortNumber()), 
											device.getPreamble(), device.getModelName()	
											));
								}
							}
													
							// Also sent for duplicates, so every command-0x0001 reply causes a
							// full list rebuild on the main thread.
							updateServerListHandler.sendEmptyMessage(0);
					}
				}
	        };
		} // if (mParsePacketHandlerThread == null &&  mParsePacketHandler == null)
        
		// The scan starts only after the parse handler has been set up, so replies are not dropped
		// for lack of a handler.
		try {
			udpControllPoint = new UDPControllPoint();
			udpControllPoint.asyncStart(mPacketReceivedEvent);
			// After 10000 ms, waitResultRunnable checks whether anything was found.
			handler.postDelayed(waitResultRunnable, 10000);
			
		} catch (Exception e) {
			e.printStackTrace();
			if(udpControllPoint != null)
				udpControllPoint.asyncStop();
			// No scan runs: the timeout shows the warning at once.
			handler.post(waitResultRunnable);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the scan before the parse thread is shut down, so no new packets are queued to it.
		if (udpControllPoint != null) {
			udpControllPoint.asyncStop();
			udpControllPoint = null;
		}
        if(mParsePacketHandler != null && mParsePacketHandlerThread != null){
        	mParsePacketHandler.removeCallbacks(mParsePacketHandlerThread);
    		HandlerThread destroyThread = mParsePacketHandlerThread;
    		mParsePacketHandlerThread = null;
    		// Quitting the looper ends the parse thread, and messages still queued to it are not
    		// processed.
    		destroyThread.getLooper().quit();
        }
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with releaseWakeLock in onPause, so the lock is held only while the activity is
		// in the foreground.
		CommonFunctions.acquireWakeLock( this );
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		
		CommonFunctions.releaseWakeLock();
		
		System.gc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results from EditServer with RESULT_OK or RESULT_FIRST_USER are passed back to this
		// activity's caller, and the list closes. Any other code leaves the list open for another
		// pick.
		switch (requestCode) {
		case REQUESTCODE_ADDSERVERFROMSERVERSEARCH:
			if (resultCode == RESULT_OK) {
				
				setResult(RESULT_OK, data);
				finish();
			}
			if(resultCode == RESULT_FIRST_USER){
				setResult(RESULT_FIRST_USER,data);
				finish();
			}
			break;
		}
	}
	
	private View.OnClickListener addServerEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogFlag.i("Status", "Add server");

			Intent iEditServer = new Intent();
			iEditServer.setClass(SearchLocalServerList.this, EditServer.class);
			iEditServer.putExtra("server", SelServer);

			Bundle extras = new Bundle();
			// Passes an empty serverID here, while a picked row passes "UPNP".
			extras.putString("serverID", "");
			iEditServer.putExtras(extras);

			startActivityForResult(iEditServer,
					REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
		}
	};

	/**
	 * Returns to the searching state and starts a fresh scan with a new UDPControllPoint.
	 */
	private void reScan() {
		listView.setVisibility(View.GONE);
		warningLayout.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		if(udpControllPoint != null)
			udpControllPoint.asyncStop();
		if(handler != null)
			handler.removeCallbacks(waitResultRunnable);
		// Drops queued packets and pending list refreshes from the old scan, so they cannot refill
		// the list after it is cleared.
		if(mParsePacketHandler != null)
			mParsePacketHandler.removeMessages(0);
		if(updateServerListHandler != null)
			updateServerListHandler.removeMessages(0);
		if( serverList != null && serverList.size() > 0){
			synchronized(serverList){
				serverList.clear();
			}
		}
		
		if( mServerItemList != null && mServerItemList.size() > 0){
			mServerItemList.clear();
		}
		
		// Lets the list drop its old rows at once, before the new scan finds anything.
		if( mServerListAdapter != null ){
			mServerListAdapter.notifyDataSetChanged();
		}
		// Same start and timeout sequence as onCreate. If it fails, the warning is shown at once.
		try {
			udpControllPoint = new UDPControllPoint();
			udpControllPoint.asyncStart(mPacketReceivedEvent);
			handler.postDelayed(waitResultRunnable, 10000);
			
		} catch (Exception e) {
			if(udpControllPoint != null)
				udpControllPoint.asyncStop();
			e.printStackTrace();
			handler.post(waitResultRunnable);
		}
		
	}
	
	/**
	 * Runs only on the main thread, through updateServerListHandler. It copies serverList into new
	 * maps while holding the list lock, so the adapter reads only mServerItemList. The adapter is
	 * created on the first call and only notified on later calls.
	 */
	private void updateUPNPServerListView() {
		if (listView != null) {
			if (mServerItemList == null)
				mServerItemList = new ArrayList<HashMap<String, Object>>();
			else
				mServerItemList.clear();
			
			// serverList is non-null here, because the only caller checks its size first.
			synchronized(serverList){
				for(Server server : serverList){
					HashMap<String, Object> map = new HashMap<String, Object>();	
					map.put("ItemTitle", server.getName());
					map.put("ItemHost", server.getHost());
					map.put("ItemModel", server.getModelName());					
					mServerItemList.add(map);
				}
			}		
			
			if(mServerListAdapter == null){
				String[] from = new String[] { "ItemTitle",	"ItemHost", "ItemModel" };
				// Maps keys to views in order: name to the name view, host to the host view, and
				// model to the icon view.
				int[] to = new int[] { R.id.tv_name_autoscan, R.id.tv_hostip, R.id.iv_icon_autoscan };
				mServerListAdapter = new AutoScanAdapter(this, mServerItemList,
						R.layout.qnap_login_listview_item_autoscan, from, to);
				mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
				listView.setAdapter(mServerListAdapter);
			}else{
				mServerListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	//get click item index title for update title on view
	public Handler clickServerItemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The row index arrives in arg1 and indexes serverList directly. This lines up because
			// mServerItemList is built from serverList in the same order.
			int position = msg.arg1;	
			DebugLog.log("position: "+position);
			if( serverList != null && position < serverList.size()){
				serverSelected = serverList.get(position);
				if(serverSelected != null){
					// Hands the picked server to EditServer through its static setters, then
					// launches it with serverID "UPNP".
					EditServer.setServerInformation(serverSelected);
					EditServer.setModifyServerInformation(serverSelected);
					Intent iEditServer = new Intent();
					iEditServer.setClass(SearchLocalServerList.this, EditServer.class);			
					iEditServer.putExtra("server", SelServer);
					Bundle extras = new Bundle();
					extras.putString("serverID", "UPNP");
					iEditServer.putExtras(extras);
					//add server
					startActivityForResult(iEditServer, REQUESTCODE_ADDSERVERFROMSERVERSEARCH);
				}
			}
		}		
	};
  /**
   * Calls onKeyDown with a null event. If that throws NullPointerException, the activity is
   * finished directly.
   */
  private View.OnClickListener backEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			try{
			     onKeyDown(KeyEvent.KEYCODE_BACK, null);
			   }catch(NullPointerException e){
				   finish(); 
			   }

		}
	};	
	
	/**
	 * Attached to the refresh button in onCreate.
	 */
	private View.OnClickListener rescanServer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		
			reScan();

		}
	};
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // Only DIALOG_CONFIRM_GOTOCONFIGURE builds a dialog, and only after a server has been
        // picked; every other case returns null.
        switch(id) {
        case DIALOG_CONFIRM_GOTOCONFIGURE:
        	if(serverSelected != null){
        		builder
                .setTitle(serverSelected.getName())
                .setMessage(getResources().getString(R.string.str_configure))
                .setCancelable(false)
        		.setPositiveButton(R.string.str_ok, new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    	// OK opens webURLString in whatever activity handles ACTION_VIEW for it,
                    	// then closes this list.
                    	Uri uri = Uri.parse(webURLString);
                    	Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    	it.putExtra("server", SelServer);
                    	startActivity(it);
                        SearchLocalServerList.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        		
            dialog = builder.create();
        	}else{
        		dialog = null;
        	}   
            break;  
        default:
        	dialog = null;
            break;
        }

        return dialog;
    }
	

	/**
	 * Only delegates to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

}
