/*
 * Shows two task lists side by side in a two-page ViewPager with matching tabs: page 0 lists rows
 * of the TaskInfo table, page 1 rows of the HGTaskInfo table, both read through raw-SQL queries on
 * QGProvider. Each page has a normal toolbar (filter menu, whole-list actions, edit) and an edit
 * toolbar whose buttons act on checked rows. An action puts the affected task ids into the
 * adapter's shared nowInProgressIdList, or sets its inProgress flag for whole-list actions, and
 * sends the request through PostMachine. The result arrives at a status handler, which starts a
 * GetHgDsDataToDB refetch; the matching refresh handler then clears the ids and redraws. Content
 * observers requery the cursors when the provider changes, and the owner must call
 * unregisterContentObservers when it is done.
 */
package com.zendavel.qgetpro.dshgview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.StatusPagerAdapter;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.btfiles.BtUploadActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.GetTaskInfoAsyncTask;
import com.zendavel.com.qgetpro.httputil.hghttputi.GetHGTaskPathAsyncTask;
import com.zendavel.com.qgetpro.utility.GetHgDsDataToDB;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.loginagain.LogoutDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DownloadStatusView {
	
	public final static String ACTION_BROWSE_FOLDER = "com.zendavel.common.intent.action.BROWSE_FOLDER";

	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USE_SSL = "use_ssl";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_ID = "server_id";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_NAME = "server_name";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_HOST = "server_host";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_SERVER_PORT = "server_port";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_USERNAME = "username";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_PASSWORD = "password";
	public final static String ACTION_BROWSE_FOLDER_BUNDLE_KEY_NAS_FOLDER_PATH = "nas_folder_path";
	
	/**
	 * Popup type keys. showPopupWindow picks its layout and placement by whether the key is one of
	 * the two SINGLE_ITEM values, and its item click passes the chosen position to the matching
	 * chose... method.
	 */
	public static final String TYPE_DS_FILTER = "dsFilter";
	public static final String TYPE_DS_ABOUT_ALL = "dsAboutAll";
	public static final String TYPE_DS_SINGLE_ITEM = "dsSingleItem";
	public static final String TYPE_HG_FILTER = "hgFilter";
	public static final String TYPE_HG_ABOUT_ALL = "hgAboutAll";
	public static final String TYPE_HG_SINGLE_ITEM = "hgSingleItem";
	/**
	 * Operation names that dsStatusImgItemHandler compares with the "operation" string in each
	 * result bundle to decide how soon to refetch.
	 */
	private final static String STOP_ALL = "stopTaskAll";
	private final static String DEL_ALL = "delAll";
	private final static String RESUME_ALL = "resumeAll";
	private final static String STOP_TASK = "stopTask";
	private final static String DEL_TASK = "delTask";
	private final static String RESUME_TASK = "resumeTask";
	/**
	 * Task type strings used to split checked ds rows into per-type requests; a row whose type
	 * matches none of bt, http or ftp goes into the group sent with ALL.
	 */
	private static final String BT = "bt";
	private static final String HTTP = "http";
	private static final String FTP = "ftp";
	private static final String ALL = "all";
	/**
	 * setViewPagerCurrentItem compares its argument with this value: a match selects page 0, and
	 * any other string selects page 1.
	 */
	protected static final String ds = "downloadStation";
	protected static final String hg = "happyGet";
	protected static final String Both = "Both";
	protected static final String Audio = "Audio";
	protected static final String SD = "SD";
	
	private final static int IS_PAUSED = 1;
	private final static int NOT_PAUSED = 0;
	
	private Context m_context = null;
	private View mainlayout = null;
	/**
	 * Host handler. It gets an empty Message after every observer change and every switch between
	 * the has-task and no-task views, so the host can re-read HAS_DS_TASK and HAS_HG_TASK.
	 */
	private Handler m_handler = null;
	
	private RelativeLayout dsDownloadStatusLayout = null;
	private RelativeLayout hgDownloadStatusLayout = null;
	private View viewpagerStatusLayout = null;
	private ViewPager statusPager = null;
	private ListView m_dslistView = null;
	private ListView m_hglistView = null;
	/**
	 * Current cursors. The filter methods close and replace them, the observers requery whichever
	 * cursor is current, and unregisterContentObservers closes them.
	 */
	private Cursor m_dscur = null;
	private Cursor m_hgcur = null;
	
	private MyDsAdapter m_dsadapter = null;
	private MyHgAdapter m_hgadapter = null;
	
	private MyDsObserver m_observer = null;
	private MyHgObserver m_hgobserver = null;
	
	private TextView ds_no_task = null;
	private TextView hg_no_task = null;
	
	private RelativeLayout dsToolBarLayout = null;
	private LinearLayout dropdownToolRelativeLayout = null;
	private RelativeLayout dsFilterButton = null;
	private RelativeLayout dsAllButton = null;
	private RelativeLayout dsEditButton = null;
	private RelativeLayout dsUploadButton = null;
	private RelativeLayout dsAddTaskUrlButton = null;
	private LinearLayout editToolRelativeLayout = null;
	private RelativeLayout dsEditBackBtn = null;
	private ToggleButton dsEditCheckBtn = null;
	private RelativeLayout dsEditStartBtn = null;
	private RelativeLayout dsEditStopBtn = null;
	private RelativeLayout dsEditDelBtn = null;
	private Button dsChangeViewBtn = null;
	
	private RelativeLayout hgToolBarLayout = null;
	private LinearLayout hgDropdownToolRelativeLayout = null;
	private RelativeLayout hgFilterButton = null;
	private RelativeLayout hgAllButton = null;
	private RelativeLayout hgEditButton = null;
	private LinearLayout hgEditToolRelativeLayout = null;
	private RelativeLayout hgEditBackBtn = null;
	private ToggleButton hgEditCheckBtn = null;
	private RelativeLayout hgEditStartBtn = null;
	private RelativeLayout hgEditStopBtn = null;
	private RelativeLayout hgEditDelBtn = null;
	private Button hgChangeViewBtn = null;
	
	/**
	 * Held weakly so this view does not keep the activity alive; the list listeners read it first
	 * and do nothing when the activity is gone or finishing.
	 */
	private WeakReference<Activity> mActivityWeakRef = null;
	private PopupWindow mPopupWindow;
	private ListView mPopupListView;

	/**
	 * Static, so every instance shares one scroller and one reflected field. setSlide fills them
	 * and autoSlide reuses them.
	 */
	private static FixedSpeedScroller mScroller;
	private static Field mField;
	private static int mMyDuration = 500;
	
	/**
	 * Static, yet the constructor overwrites it, so all instances use the settings passed to the
	 * newest one.
	 */
	static GlobalSettingsApplication m_settings = null;
	
	/**
	 * Static flags that the no-task and has-task methods set just before they message m_handler.
	 */
	public static boolean HAS_DS_TASK = true;
	public static boolean HAS_HG_TASK = true;
	
	private int m_delayTime = 10000;
	private LayoutInflater inflater = null;
	private TabHost mTabHost = null;
	private View dsTab = null;
	private View hgTab = null;
	
	/**
	 * Page order is list order: index 0 holds the ds page and index 1 the hg page.
	 * setViewPagerCurrentItem and autoSlide rely on these indexes.
	 */
	private List<View> viewpagerListViews = null;
	private StatusPagerAdapter statusPagerAdapter = null;

	/**
	 * Construction order matters. setView must run before the adapters are built, because the
	 * adapters receive the edit-toolbar buttons that setView looks up. setListener must run after
	 * both ListViews are assigned, because it installs their listeners. The pager is wired last,
	 * after both page layouts are filled.
	 */
	public DownloadStatusView(Context context, View layout, Handler handler,GlobalSettingsApplication settings,Activity mActivity) {
		
		m_context = context;
		mainlayout = layout;
		m_handler = handler;
		m_settings = settings;
		
		// Layout
		inflater = ((Activity) m_context).getLayoutInflater();
		dsDownloadStatusLayout = (RelativeLayout) inflater.inflate(R.layout.ds_download_status_layout, null);
		hgDownloadStatusLayout = (RelativeLayout)inflater.inflate(R.layout.happyget_status_layout, null);
		// Holds the pager, the TabHost and both toolbars; getView returns it as the view the host
		// adds to its layout.
		viewpagerStatusLayout = (LinearLayout) inflater.inflate(R.layout.status_viewpager_layout, null);
		statusPager = (ViewPager) viewpagerStatusLayout.findViewById(R.id.statusviewpager);

		setView();
		
		// downlod task list
	
		m_dscur = getDsTaskInfoData(null); 
		
		// The ds adapter gets dsStatusImgItemHandler, while the hg adapter below gets
		// hgRefreshViewHandler, so the two adapters report through different kinds of handler.
		m_dsadapter = new MyDsAdapter(m_context, m_dscur,m_settings, dsStatusImgItemHandler,dsEditCheckBtn,dsEditStartBtn,dsEditStopBtn,dsEditDelBtn);
		m_dslistView = (ListView) dsDownloadStatusLayout.findViewById(R.id.DownloadstationlistView);

        m_dslistView.setAdapter(m_dsadapter);

        // Both lists start outside edit mode; the edit button sets this flag and the back button
        // clears it again.
        m_dsadapter.inEditStatus = false;
		m_dsadapter.notifyDataSetChanged();
		
		/**
		 * HappyGet Task Cursor, Adapter, ListView
		 */
		m_hgcur = getHgTaskInfoData(null); 
		
		m_hgadapter = new MyHgAdapter(m_context, m_hgcur,m_settings, hgRefreshViewHandler,hgEditCheckBtn,hgEditStartBtn,hgEditStopBtn,hgEditDelBtn);
        m_hglistView = (ListView) hgDownloadStatusLayout.findViewById(R.id.HappyGetlistView);

        m_hglistView.setAdapter(m_hgadapter);
        
        m_hgadapter.inEditStatus = false;
        m_hgadapter.notifyDataSetChanged();
		setListener();
		// Added ds first and hg second, which fixes the page indexes 0 and 1.
		viewpagerListViews =  new ArrayList<View>();
		viewpagerListViews.add(dsDownloadStatusLayout);
		viewpagerListViews.add(hgDownloadStatusLayout);
		ArrayList<String> titleList = new ArrayList<String>();
		titleList.add(m_context.getResources().getString(R.string.ds_status_title));
		titleList.add(m_context.getResources().getString(R.string.hg_status_title));
		mTabHost = (TabHost) viewpagerStatusLayout.findViewById(android.R.id.tabhost);
		// setup() is required before tabs are added to a TabHost that is not hosted by a
		// TabActivity.
		mTabHost.setup();
		// The pager adapter gets both toolbars along with the tabs and the pager, so it can tie
		// the tab, the page and the toolbar that is shown together.
		statusPagerAdapter = new StatusPagerAdapter(m_context, viewpagerListViews, titleList, mTabHost, statusPager, dsToolBarLayout, hgToolBarLayout);
		statusPagerAdapter.addTab(mTabHost.newTabSpec("DownloadStation").setIndicator(dsTab));
		statusPagerAdapter.addTab(mTabHost.newTabSpec("HappyGet").setIndicator(hgTab));
		mTabHost.setCurrentTab(0);
		// notifyForDescendants is true in both registrations, so changes to child URIs of the task
		// tables also trigger a refresh.
		registerContentObserver();
		registerHgContentObserver();
		
		// Both pages start in the no-task state (list GONE, flag false, host messaged) whatever
		// the cursors hold. In this class only the filter methods switch a list back to visible,
		// through the has-task methods.
		setDsNoTaskView();
		setHgNoTaskView();
		mActivityWeakRef =  new WeakReference<Activity>(mActivity);		
	}
	
	/**
	 * Looks up every toolbar view on the pager layout and the empty-state text views on each page.
	 * It hides both edit toolbars, unchecks the select-all toggles and disables the start, stop
	 * and delete buttons, so editing starts with nothing selected.
	 */
	public void setView(){	
		
		//*****************Download Station***********************
		
		// 沒有ds下載的時候
		ds_no_task = (TextView)dsDownloadStatusLayout.findViewById(R.id.ds_no_task); 
		ds_no_task.setVisibility(View.INVISIBLE);
		// 沒有hg下載的時候
		hg_no_task = (TextView)hgDownloadStatusLayout.findViewById(R.id.hg_no_task);
		hg_no_task.setVisibility(View.INVISIBLE);
		
		// 底部bar(預設的時候)
		dsToolBarLayout = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.ds_tool_layout);
		dropdownToolRelativeLayout = (LinearLayout)viewpagerStatusLayout.findViewById(R.id.ds_toolbar);
		dsFilterButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_filter);
		dsAllButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_all);
		dsEditButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_edit);
		dsUploadButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_upload_bt);
		dsAddTaskUrlButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_add_task_url);
		
		// 底部bar(編輯的時候)
		editToolRelativeLayout = (LinearLayout)viewpagerStatusLayout.findViewById(R.id.ds_toolbar_edit);
		// The edit toolbar stays GONE until the edit button swaps it in for the normal toolbar.
		editToolRelativeLayout.setVisibility(LinearLayout.GONE);
		dsEditBackBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_back);
		dsEditCheckBtn = (ToggleButton)viewpagerStatusLayout.findViewById(R.id.btn_checked);
		dsEditCheckBtn.setChecked(false);
		dsEditStartBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_start);
		dsEditStopBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_stop);
		dsEditDelBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_delete);
		
		dsEditStartBtn.setEnabled(false);
		dsEditStopBtn.setEnabled(false);
		dsEditDelBtn.setEnabled(false);
		
		// Inflated with no parent because it is used only as a tab indicator in the constructor.
		dsTab = LayoutInflater.from(m_context).inflate(R.layout.custom_tab_ds, null);
		
		//***************happy get***********
		
		hgToolBarLayout = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.hg_tool_layout);
		hgDropdownToolRelativeLayout = (LinearLayout)viewpagerStatusLayout.findViewById(R.id.hg_toolbar);
		hgFilterButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_filter_hg);
		hgAllButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_all_hg);
		hgEditButton = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_edit_hg);
		
		hgEditToolRelativeLayout = (LinearLayout)viewpagerStatusLayout.findViewById(R.id.hg_toolbar_edit);
		hgEditToolRelativeLayout.setVisibility(LinearLayout.GONE);
		hgEditBackBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_back_hg);
		hgEditCheckBtn = (ToggleButton)viewpagerStatusLayout.findViewById(R.id.btn_checked_hg);
		hgEditCheckBtn.setChecked(false);
		// ReloadBtn
		hgEditStartBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_start_hg);
		hgEditStopBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_stop_hg);
		hgEditDelBtn = (RelativeLayout)viewpagerStatusLayout.findViewById(R.id.btn_delete_hg);
		
		hgEditStartBtn.setEnabled(false);
		hgEditStopBtn.setEnabled(false);
		hgEditDelBtn.setEnabled(false);
		
		hgTab = LayoutInflater.from(m_context).inflate(R.layout.custom_tab_hg, null);
		// The hg tab's label is set here from the same string used for its page title.
		TextView hgTabText = (TextView) hgTab.findViewById(R.id.tab_text);
		hgTabText.setText(m_context.getResources().getString(R.string.hg_status_title));
		
	}
	
	/**
	 * Installs two sets of list listeners. In normal mode a tap opens a detail/open dialog and a
	 * long press opens a per-task menu. In edit mode a tap toggles the row's id in
	 * nowCheckedIdList and long press is off. The edit and back buttons swap between the two sets.
	 */
	private void setListener(){
		/**
		 * DownLoad Station Task ListView
		 */
		
		m_dslistView.setOnItemClickListener(dsListOnItemClickListener);
		m_dslistView.setOnItemLongClickListener(dsListOnItemLongClickListener);
		
		
		/**
		 * HappyGet Task ListView
		 */
		
		m_hglistView.setOnItemClickListener(hgListOnItemClickListener);
		m_hglistView.setOnItemLongClickListener(hgListOnItemLongClickListener);
		
		// DownLoad Station
		 /**
		  * 過濾
		  */
		dsFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popupMenu = new  PopupMenu(m_context, v);
				popupMenu.inflate(R.menu.ds_filter_popup_menu);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Menu ids map to the positions that choseDsTypeFilter switches on: all 0,
						// downloading 1, paused 2, complete 3. An unknown id returns false so the
						// menu's default handling goes on.
						switch (item.getItemId()) {
						case R.id.item_allTask:
							
							choseDsTypeFilter(0);
							return true;
							
						case R.id.item_downloading:
							choseDsTypeFilter(1);
							return true;
							
						case R.id.item_paused:
							choseDsTypeFilter(2);
							return true;
							
						case R.id.item_complete:
							choseDsTypeFilter(3);
							return true;
							
						default:
							break;
						}
						return false;
					}
				});
				
				popupMenu.show();
			}
		});
		/**
		 * 全部
		 */
		dsAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popupMenu = new  PopupMenu(m_context, v);
					popupMenu.inflate(R.menu.ds_all_popup_menu);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Whole-list actions by position: resume all 0, pause all 1, remove
							// completed 2, remove completed with files 3. The last two ask for
							// confirmation inside choseDsTypeAboutAll.
							switch (item.getItemId()) {
							case R.id.item_resumeAll:
								choseDsTypeAboutAll(0);
								return true;
							case R.id.item_pauseAll:
								choseDsTypeAboutAll(1);
								return true;
							case R.id.item_removeAllComplete:
								choseDsTypeAboutAll(2);
								return true;
							case R.id.item_removeDelAllComplete:
								choseDsTypeAboutAll(3);
								return true;
							default:
								break;
							}
							return false;
					}
				});
				
				popupMenu.show();
			}
		});
		/**
		 * 編輯
		 */
		dsEditButton.setOnClickListener(new View.OnClickListener() {			
			// Entering edit mode. Taps now toggle checks, and long press is cleared so the
			// per-task menu cannot open while rows are being selected.
			public void onClick(View v) {
				dropdownToolRelativeLayout.setVisibility(LinearLayout.GONE);
				editToolRelativeLayout.setVisibility(LinearLayout.VISIBLE);
				m_dsadapter.inEditStatus = true;
				m_dsadapter.notifyDataSetChanged();
				m_dslistView.setOnItemClickListener(dsListEditOnItemClickListener);
				m_dslistView.setOnItemLongClickListener(null);
			}
		});
		/**
		 * 上傳
		 */
		dsUploadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(m_context, BtUploadActivity.class);
				// REORDER_TO_FRONT brings an already running instance of the activity to the front
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(m_context, BtUploadActivity.class);
				((Activity) m_context).startActivity(intent);
			}
		});
		/**
		 * 增加任務
		 */
		dsAddTaskUrlButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(m_context, AddTaskUrlActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(m_context, AddTaskUrlActivity.class);
				((Activity) m_context).startActivity(intent);
				
			}
		});
		/**
		 * 編輯返回
		 */
		dsEditBackBtn.setOnClickListener(new View.OnClickListener() {

			// Leaving edit mode. The checked ids and the select-all toggle are cleared, so the
			// next edit session starts empty, and the normal-mode listeners are restored.
			public void onClick(View v) {
				dropdownToolRelativeLayout.setVisibility(LinearLayout.VISIBLE);
				editToolRelativeLayout.setVisibility(LinearLayout.GONE);				
				m_dsadapter.inEditStatus = false;
				m_dsadapter.notifyDataSetChanged();
				m_dsadapter.nowCheckedIdList.clear();
				dsEditCheckBtn.setChecked(false);
				m_dslistView.setOnItemClickListener(dsListOnItemClickListener);	
				m_dslistView.setOnItemLongClickListener(dsListOnItemLongClickListener);
			}
		});
		/**
		 * 全選
		 */
		dsEditCheckBtn.setOnClickListener(dsEditCheckBtnListener);
		
		/**
		 * 開始
		 */
		dsEditStartBtn.setOnClickListener(dsEditStartBtnListener);
		/**
		 * 停止
		 */
		dsEditStopBtn.setOnClickListener(dsEditStopBtnListener);
		/**
		 * 刪除
		 */
		dsEditDelBtn.setOnClickListener(dsEditDelBtnListener);
		
		//*****************Happy Get*******************	
		
		/**
		 * 過濾
		 */
		
		hgFilterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popupMenu = new  PopupMenu(m_context, v);
				popupMenu.inflate(R.menu.hg_filter_popup_menu);						
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {									
						// Menu ids map to choseHgTypeFilter positions: all 0, waiting 1, complete
						// 2, stopped 3, failed 4.
						switch (item.getItemId()) {
						case R.id.item_hg_allTask:
							
							choseHgTypeFilter(0);
							return true;
							
						case R.id.item_hg_waiting:
							choseHgTypeFilter(1);
							return true;
							
						case R.id.item_hg_complete:
							choseHgTypeFilter(2);
							return true;
							
						case R.id.item_hg_stopped:
							choseHgTypeFilter(3);
							return true;
							
						case R.id.item_hg_failed:
							choseHgTypeFilter(4);
							return true;
							
						default:
							break;
						}
						return false;
					}
				});								
				popupMenu.show();
			}
		});
		
		/**
		 * 全部
		 */
 
		hgAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popupMenu = new  PopupMenu(m_context, v);
				popupMenu.inflate(R.menu.hg_all_popup_menu);

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {									
						// Whole-list actions by position: reload unfinished 0, stop downloading 1,
						// delete completed 2, delete all 3. Positions 2 and 3 confirm first.
						switch (item.getItemId()) {
						case R.id.item_hg_reloadAllUnComplete:
							choseHgTypeAboutAll(0);
							return true;
							
						case R.id.item_hg_stopDownloading:
							choseHgTypeAboutAll(1);
							return true;
							
						case R.id.item_hg_deleteAllComplete:
							choseHgTypeAboutAll(2);
							return true;
							
						case R.id.item_hg_deleteAll:
							choseHgTypeAboutAll(3);
							return true;
							
						default:
							break;
						}
						return false;
					}
				});
				popupMenu.show();
			}
		});
		/**
		 * 編輯
		 */
		
		hgEditButton.setOnClickListener(new View.OnClickListener() {			
					
			// Same mode switch as the ds edit button, applied to the hg list and adapter.
			public void onClick(View v) {
				hgDropdownToolRelativeLayout.setVisibility(LinearLayout.GONE);
				hgEditToolRelativeLayout.setVisibility(LinearLayout.VISIBLE);
				m_hgadapter.inEditStatus = true;
				m_hgadapter.notifyDataSetChanged();
				m_hglistView.setOnItemClickListener(hgListEditOnItemClickListener);
				m_hglistView.setOnItemLongClickListener(null);
			}
		});
		/**
		 *  編輯返回
		 */
		hgEditBackBtn.setOnClickListener(new View.OnClickListener() {			
					
			// Same reset as the ds back button: the checked ids and toggle are cleared and the
			// normal listeners come back.
			public void onClick(View v) {
				hgDropdownToolRelativeLayout.setVisibility(LinearLayout.VISIBLE);
				hgEditToolRelativeLayout.setVisibility(LinearLayout.GONE);	
				m_hgadapter.inEditStatus = false;
				m_hgadapter.notifyDataSetChanged();
				m_hgadapter.nowCheckedIdList.clear();
				hgEditCheckBtn.setChecked(false);
				m_hglistView.setOnItemClickListener(hgListOnItemClickListener);	
				m_hglistView.setOnItemLongClickListener(hgListOnItemLongClickListener);
			}
		});				
		/**
		 * 全選
		 */
		
		hgEditCheckBtn.setOnClickListener(hgEditCheckBtnListener);
		/**
		 * ReloadBtn
		 */
		hgEditStartBtn.setOnClickListener(hgEditReloadBtnListener);
		/**
		 * 取消
		 */
		hgEditStopBtn.setOnClickListener(hgEditCancelBtnListener);
		/**
		 * 刪除
		 */
		hgEditDelBtn.setOnClickListener(hgEditDelBtnListener);
	}
	
	/**
	 * Returns true while the adapter-wide inProgress flag is set, which the whole-list actions
	 * set, so every row counts as busy. Otherwise it does a linear search of the shared
	 * nowInProgressIdList. For example, with the flag clear and the list holding "7" and "9", id
	 * "9" gives true and "8" gives false.
	 */
	public boolean isDsItemInProgress(String taskId){
		if(!m_dsadapter.inProgress){
			for(int i=0; i<m_dsadapter.nowInProgressIdList.size(); i++){
				if(m_dsadapter.nowInProgressIdList.get(i).equals(taskId)){
					return true;
				}
			}
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Same test as isDsItemInProgress, applied to the hg adapter's flag and id list.
	 */
	public boolean isHgItemInProgress(String taskId){
		if(!m_hgadapter.inProgress){
			for(int i=0; i<m_hgadapter.nowInProgressIdList.size(); i++){
				if(m_hgadapter.nowInProgressIdList.get(i).equals(taskId)){
					return true;
				}
			}
			return false;
		}else{
			return true;
		}
	}
	
	
	/**
	 * utility
	 */
	public static String getSizeStr(long bytes_cnt) {
		// Uses binary units with the largest threshold the value reaches. Only GB keeps two
		// decimals, formatted in the default locale. Other units are truncated toward zero: 1536
		// gives "1 KB", 3221225472 gives "3.00 GB", and 1023 gives "1023 Bytes". Negative counts
		// stay in Bytes, because they pass no threshold.
		double size = bytes_cnt;
		String unit;
		
		if (size >= 1024 * 1024 * 1024) {
			size /= (1024 * 1024 * 1024);
			unit = new String("GB");
		}
		else if (size >= 1024 * 1024) {
			size /= (1024 * 1024);
			unit = new String("MB");
		}
		else if (size >= 1024) {
			size /= 1024;
			unit = new String("KB");
		}
		else {
			unit = new String("Bytes");
		}
		
		String reVal;
		if (unit.equals("GB")) {
			reVal = String.format("%.02f", size) + " " + unit;
		}
		else {
			reVal = String.valueOf((long)size) + " " + unit;
		}
		
		return reVal;
	}
	
	/**
	 * Observer register
	 */
	
	private void registerContentObserver() {
		// The observer is kept in a field so unregisterContentObservers can remove this same
		// instance.
		m_observer = new MyDsObserver();
		
		m_context.getContentResolver().registerContentObserver(QGProvider.uriTaskInfo, true, m_observer);
	}
	
	private void registerHgContentObserver(){
		m_hgobserver = new MyHgObserver();		
		m_context.getContentResolver().registerContentObserver(QGProvider.uriHGTaskInfo, true, m_hgobserver);
	}
	
	/**
	 * The owning activity calls this when it is destroyed: both observers go and both cursors close.
	 */
	public void unregisterContentObservers(){
		m_context.getContentResolver().unregisterContentObserver(m_observer);
		m_context.getContentResolver().unregisterContentObserver(m_hgobserver);
		m_dscur.close();
		m_hgcur.close();
	}
	
	/**
	 * Its Handler is bound to the looper of the thread that builds this view, so onChange runs on
	 * that thread and can touch the list views directly.
	 */
	public class MyDsObserver extends ContentObserver {
		
		public MyDsObserver() {
			super(new Handler());
		}
		
		/**
		 * Refreshes first and messages the host after, so the host sees the requeried data.
		 */
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			refresh();
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
		
		private void refresh() {
			// The cursor may already be closed by a filter change or by
			// unregisterContentObservers, and a closed cursor cannot be requeried.
			if (m_dscur == null || m_dscur.isClosed()) return;
			
			// requery re-runs the query on the same cursor object, so the adapter needs no
			// changeCursor and the current filter's WHERE clause stays in force.
			m_dscur.requery();
			m_dsadapter.notifyDataSetChanged();
			// Only the empty-state text is toggled here; the list's own visibility is left as the
			// no-task and has-task methods last set it.
			if(m_dscur.getCount()==0){
				ds_no_task.setVisibility(View.VISIBLE);
			}else{
				ds_no_task.setVisibility(View.GONE);
			}
		}
	}
	public class MyHgObserver extends ContentObserver {
		
		public MyHgObserver() {
			super(new Handler());
		}
		
		/**
		 * Same flow as MyDsObserver, applied to the hg cursor, adapter and empty text.
		 */
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			refresh();
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
		
		private void refresh() {
			if (m_hgcur == null || m_hgcur.isClosed()) return;
			
			m_hgcur.requery();
			m_hgadapter.notifyDataSetChanged();
			
			if(m_hgcur.getCount()==0){
				hg_no_task.setVisibility(View.VISIBLE);
				
			}else{
				// The hg empty text is hidden with INVISIBLE, so it keeps its layout space, unlike
				// the ds text, which uses GONE.
				hg_no_task.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Builds a SQL string and appends it to QGProvider.uriRawQuery, with no projection or
	 * selection arguments. Task_Id is aliased to _id, the column a CursorAdapter needs. The
	 * optional clause must start with WHERE, because it goes between the table name and the ORDER
	 * BY. For filter 3 the text becomes "SELECT *, Task_Id AS _id  from TaskInfo WHERE Task_Status
	 * =  5 OR ... ORDER BY Task_Insert_Id DESC", so the newest rows come first.
	 */
	public Cursor getDsTaskInfoData(String where) {
		String sql = "SELECT *, Task_Id AS _id  from TaskInfo";
		
		if (where != null) {
			sql += " " + where;
		}
		sql += " ORDER BY Task_Insert_Id DESC";
		
		Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
		return m_context.getContentResolver().query(url, null, null, null, null);
	}
	
	
	/**
	 * Same construction for HGTaskInfo. HGTask_tid serves as both _id and the descending sort key.
	 */
	public Cursor getHgTaskInfoData(String where) {
		String sql = "SELECT *, HGTask_tid AS _id  from HGTaskInfo";
		
		if (where != null) {
			sql += " " + where;
		}
		sql += " ORDER BY HGTask_tid DESC";
		
		Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
		return m_context.getContentResolver().query(url, null, null, null, null);
	}
	
	
	/**
	 * 側滑
	 */
	public void setSlide(){
		// Uses reflection to replace the ViewPager's private mScroller field with a
		// FixedSpeedScroller set to 10 ms, so page changes become almost instant. Any failure,
		// such as a missing field, is printed and the pager keeps its own scroller.
		try {
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mScroller = new FixedSpeedScroller(statusPager.getContext(),new AccelerateInterpolator());
			mMyDuration = 10;
			mScroller.setmDuration(mMyDuration);
			mField.set(statusPager, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**  
	 * 自動側滑
	 */
	@SuppressWarnings("null")
	public void autoSlide(int delayTime){
		// Relies on mScroller and mField having been filled by an earlier setSlide. It sets the
		// shared scroller back to 500 ms, installs it again, then posts a single flip between page
		// 0 and page 1 after delayTime milliseconds. It flips once and does not repeat.
		try {
			mMyDuration = 500;							  //默认0.5秒
			mScroller.setmDuration(mMyDuration);
			mField.set(statusPager, mScroller);
			// The Handler binds to the calling thread's looper, so the flip runs on that thread.
			Handler handler = new Handler();
			Runnable runnable = new Runnable(){	    			
				public void run() {
					if(statusPager.getCurrentItem() == 0){
						statusPager.setCurrentItem(1,true);
					}else if (statusPager.getCurrentItem() == 1) {
						statusPager.setCurrentItem(0,true);
					}
				}	    			
			};	
			handler.postDelayed(runnable, delayTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only the exact ds string selects page 0. Any other value, the hg string included, selects
	 * page 1; a null page throws.
	 */
	public void setViewPagerCurrentItem(String page) {
		
		if(page.equals(ds)){
			statusPager.setCurrentItem(0);
		}else{
			statusPager.setCurrentItem(1);
		}
	}
	
	/**
	 * Download Status View
	 */
	
	public View getView() {
		return viewpagerStatusLayout;
	}
	
	public void setDialog()
	{ 
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(null)
		.setMessage(m_context.getResources().getString(R.string.chose));
		dialog.setPositiveButton(m_context.getResources().getString(R.string.watch_detail), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		dialog.setNegativeButton(m_context.getResources().getString(R.string.open_qfile), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				}
		});
		dialog.show(); 
	}
	
	/**
	 * Sends a six-field request to the ds request URL in a fixed order: subfun "task", operation
	 * "getTaskInfo", the task type, the session id from Parameter.authSid, ver "3.0" and the task
	 * id. GetTaskInfoAsyncTask sends it and handles the reply.
	 */
	private void getTaskPath(String taskId, String taskType) {
		GetTaskInfoAsyncTask task = new GetTaskInfoAsyncTask(m_context, m_settings.getDSRequestUrl(), m_settings);
		int TasklistGetDataLength = 6;
		PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];
		PostDataType subfun = new PostDataType("subfun", "task");
		PostDataType operation = new PostDataType("operation", "getTaskInfo");
		PostDataType type = new PostDataType("type", taskType);
		PostDataType sid = new PostDataType("sid", "" + Parameter.authSid);
		PostDataType ver = new PostDataType("ver", "3.0");
		PostDataType mTaskId = new PostDataType("id", taskId);
		paramAry[0] = subfun;
		paramAry[1] = operation;
		paramAry[2] = type;
		paramAry[3] = sid;
		paramAry[4] = ver;
		paramAry[5] = mTaskId;
		task.execute(paramAry);
	}
	
	/**
	 * Everything the request needs goes in through the constructor, so it runs with an empty
	 * parameter array.
	 */
	private void getHGTaskPath(String id, String quality, String playlist) {
		GetHGTaskPathAsyncTask httpGet = new GetHGTaskPathAsyncTask(m_context, m_settings.getHappyGetReadDownloadFolder(), m_settings, id, quality, playlist);
		httpGet.execute(new PostDataType[0]);
	}
	
	/**
	 * View
	 */
	
	public OnItemClickListener dsListOnItemClickListener = new OnItemClickListener(){

		// Normal-mode tap. It is ignored when the activity is gone or finishing, or when the row's
		// task is busy. Otherwise a dialog offers details (negative button, a popup filled from
		// the row's tag) or opening the task's location (positive button, getTaskPath).
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			final MyDsViewTag viewTag = (MyDsViewTag) view.getTag();

			if( mActivityWeakRef.get() == null || mActivityWeakRef.get().isFinishing()){
				return;
			}

			if(isDsItemInProgress(viewTag.taskId)){
				return;
			}
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(null)
			.setMessage(m_context.getResources().getString(R.string.chose));
			
			dialog.setNegativeButton(m_context.getResources().getString(R.string.watch_detail), new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {

					final View popview = ((Activity)m_context).getLayoutInflater().inflate(R.layout.popup_window, null, false);

					TextView TaskName = (TextView) popview.findViewById(R.id.TaskName_content);
					TextView TaskSize = (TextView) popview.findViewById(R.id.TaskSize_content);
					TextView TaskTime = (TextView) popview.findViewById(R.id.TaskTime_content);
					TextView TaskProgress = (TextView) popview.findViewById(R.id.TaskProgress_content);
					TextView TaskOwner = (TextView) popview.findViewById(R.id.TaskOwner_content);

					TaskName.setText(viewTag.taskName.getText());
					TaskSize.setText(viewTag.taskSize.getText());
					TaskTime.setText(viewTag.finishTime);
					TaskProgress.setText(viewTag.percentVal.getText());
					TaskOwner.setText(viewTag.Owner);

					// The popup is 90 % of the page width and 400 px tall, placed below mainlayout
					// with a 5 % left offset so it is centred, and lifted by half of (page height
					// + 300). For a 1000×1200 page: width 900, x 50, y −750.
					int w = (int)(dsDownloadStatusLayout.getWidth()*0.9);
					int h = 400;
					PopupWindow pw = new PopupWindow(popview, w, h,true);

					popview.setBackgroundColor(Color.argb(176, 6, 0, 14));
					// A background drawable is set so that touching outside the focusable popup
					// dismisses it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);
					pw.showAsDropDown(mainlayout,(int)(dsDownloadStatusLayout.getWidth()*0.05),0 - (int)((dsDownloadStatusLayout.getHeight()+300)*0.5));

					// Selecting the name view lets it marquee-scroll when its layout asks for
					// marquee ellipsizing.
					TaskName.setSelected(true);
				}
			});
			
			dialog.setPositiveButton(m_context.getResources().getString(R.string.open_qfile), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						getTaskPath(viewTag.taskId,viewTag.taskType);
					
					}
			});
			
			// If showing the dialog throws, the exception is swallowed and the tap has no visible
			// effect.
			try{
				dialog.show();
			}
			catch(Exception e) {
				
			}
			
		}
		
	};
	
	public OnItemClickListener dsListEditOnItemClickListener = new OnItemClickListener(){
		// Edit-mode tap on a row. The row's current checkbox state decides the change: a checked
		// row has its id removed from nowCheckedIdList, and an unchecked row has it added unless
		// it is already there. Busy rows cannot be toggled. notifyDataSetChanged then asks the
		// adapter to redraw the rows.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			MyDsViewTag viewTag = (MyDsViewTag) view.getTag();	
			
			if( mActivityWeakRef.get() == null ||  mActivityWeakRef.get().isFinishing()){
				return;
			}
			
			if(isDsItemInProgress(viewTag.taskId)){
				return;
			}
			
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.ds_status_checkbox);
			if(checkBox.isChecked()){
				for(int i=0; i<m_dsadapter.nowCheckedIdList.size(); i++){
					if(m_dsadapter.nowCheckedIdList.get(i).equals(viewTag.taskId)){
						m_dsadapter.nowCheckedIdList.remove(i);
					}
				}
			}else{
				Boolean inList = false;
				for (int i=0; i<m_dsadapter.nowCheckedIdList.size(); i++){
					if(m_dsadapter.nowCheckedIdList.get(i).equals(viewTag.taskId)){
						inList = true;
					}
				}
				if(!inList){
					m_dsadapter.nowCheckedIdList.add(viewTag.taskId);
				}
			}
			
			m_dsadapter.notifyDataSetChanged();
		}
	};


	
	
	public OnItemLongClickListener dsListOnItemLongClickListener = new OnItemLongClickListener(){
		
		// Returns false whenever it skips, so the long press is not consumed. The four labels are
		// built in the order that choseDsTypeSingleItem switches on: start 0, pause 1, remove 2,
		// remove with files 3.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			if( mActivityWeakRef.get() == null ||  mActivityWeakRef.get().isFinishing()){
				return false;
			}
			
			MyDsViewTag viewTag = (MyDsViewTag) view.getTag();
			
			if(isDsItemInProgress(viewTag.taskId)){
				return false;
			}
			
			ArrayList<String> mList = new ArrayList<String>();
				
			mList.add(m_context.getResources().getString(R.string.start));
			mList.add(m_context.getResources().getString(R.string.pause));
			mList.add(m_context.getResources().getString(R.string.remove));
			mList.add(m_context.getResources().getString(R.string.removeAndDel));
			showPopupWindow(view,mList,TYPE_DS_SINGLE_ITEM,viewTag,null);
			
			return true;
		}
	};

	
	public OnItemClickListener hgListOnItemClickListener = new OnItemClickListener(){
		// Normal-mode tap on an hg row. The guards and the dialog match the ds version; details
		// also show the source type, and the open action calls getHGTaskPath with the tag's id,
		// quality and playlist.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			if( mActivityWeakRef.get() == null || mActivityWeakRef.get().isFinishing()){
				return;
			}
			
			final MyHgViewTag viewTag = (MyHgViewTag) view.getTag();
			
			if(isHgItemInProgress(viewTag.taskId)){
				return;
			}
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(null)
			.setMessage(m_context.getResources().getString(R.string.chose));
			
			dialog.setNegativeButton(m_context.getResources().getString(R.string.watch_detail), new DialogInterface.OnClickListener(){
				
					public void onClick(DialogInterface dialog, int which){
						
						View popview = ((Activity)m_context).getLayoutInflater().inflate(R.layout.popup_window, null, false);
						
						TextView TaskName = (TextView) popview.findViewById(R.id.TaskName_content);
						TextView TaskSize = (TextView) popview.findViewById(R.id.TaskSize_content);
						TextView TaskTime = (TextView) popview.findViewById(R.id.TaskTime_content);
						TextView TaskProgress = (TextView) popview.findViewById(R.id.TaskProgress_content);
						TextView TaskSrcType = (TextView) popview.findViewById(R.id.TaskSrc_content);
						TextView TaskOwner = (TextView) popview.findViewById(R.id.TaskOwner_content);
						TaskName.setText(viewTag.taskName.getText().toString());
						TaskSize.setText(viewTag.taskSize.getText());
						TaskTime.setText(viewTag.finishTime);
						TaskProgress.setText(viewTag.percentVal.getText());
						TaskSrcType.setText(viewTag.SrcType);
						TaskOwner.setText(viewTag.Owner);
						int w = (int)(hgDownloadStatusLayout.getWidth()*0.9);
						int h = 400;
						PopupWindow pw = new PopupWindow(popview, w, h,true);
						
						popview.setBackgroundColor(Color.argb(176, 6, 0, 14));
						pw.setBackgroundDrawable(new BitmapDrawable());
						pw.setOutsideTouchable(true);
						// The vertical lift uses h (400) here, where the ds popup uses a literal
						// 300. For a 1200 px page this gives −800.
						pw.showAsDropDown(mainlayout,(int)(hgDownloadStatusLayout.getWidth()*0.05),0 - (int)((hgDownloadStatusLayout.getHeight()+h)*0.5));
						
						TaskName.setSelected(true);
					}
				});
			
			dialog.setPositiveButton(m_context.getResources().getString(R.string.open_qfile), new DialogInterface.OnClickListener(){
								
				public void onClick(DialogInterface dialog, int which){
					getHGTaskPath(viewTag.taskId,viewTag.taskQuality,viewTag.playlist);						
				}			
				
				});
			
				// Unlike the ds dialog, this show is not wrapped in a try block.
				dialog.show();
		}
	};

	public OnItemClickListener hgListEditOnItemClickListener = new OnItemClickListener(){
		
		// Same toggle rule as the ds edit tap, applied to the hg adapter's nowCheckedIdList and
		// the hg checkbox.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if( mActivityWeakRef.get() == null || mActivityWeakRef.get().isFinishing()){
				return;
			}
			
			MyHgViewTag viewTag = (MyHgViewTag) view.getTag();
			
			if(isHgItemInProgress(viewTag.taskId)){
				return;
			}
			
			
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.hg_status_checkbox);
			if(checkBox.isChecked()){
				for(int i=0; i<m_hgadapter.nowCheckedIdList.size(); i++){
					if(m_hgadapter.nowCheckedIdList.get(i).equals(viewTag.taskId)){
						m_hgadapter.nowCheckedIdList.remove(i);
					}
				}
			}else{
				Boolean inList = false;
				for (int i=0; i<m_hgadapter.nowCheckedIdList.size(); i++){
					if(m_hgadapter.nowCheckedIdList.get(i).equals(viewTag.taskId)){
						inList = true;
					}
				}
				if(!inList){
					m_hgadapter.nowCheckedIdList.add(viewTag.taskId);
				}
			}
			m_hgadapter.notifyDataSetChanged();
		}
	};
	
	public OnItemLongClickListener hgListOnItemLongClickListener = new OnItemLongClickListener(){
			
		// Three labels in the order that choseHgTypeSingleItem switches on: reload 0, stop 1,
		// delete 2. Returns false when skipped so the press is not consumed.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			MyHgViewTag viewTag = (MyHgViewTag) view.getTag();
			
			if( mActivityWeakRef.get() == null || mActivityWeakRef.get().isFinishing()){
				return false;
			}
			
			if(isHgItemInProgress(viewTag.taskId)){
				return false;
			}
			
			ArrayList<String> mList = new ArrayList<String>();
	
			mList.add(m_context.getResources().getString(R.string.reload));
			mList.add(m_context.getResources().getString(R.string.stop));
			mList.add(m_context.getResources().getString(R.string.delete));
			showPopupWindow(view,mList,TYPE_HG_SINGLE_ITEM,null,viewTag);
			
			return true;
		}
	};

	
	
	
	/**
	 * Returns the view's bounds in screen coordinates, or null for a null view or when
	 * getLocationOnScreen throws. For a view at (100, 200) sized 300×80 it gives left 100, top
	 * 200, right 400, bottom 280, with centre (250, 240).
	 */
	public static Rect locateView(View v){
		Rect location = null;
		int[] loc_int = new int[2];
		if (v == null){ 
			return null;
		}
		try {
			v.getLocationOnScreen(loc_int);
		} catch (NullPointerException npe) {
			// Happens when the view doesn't exist on screen anymore.
			return location;
		}
		location = new Rect();
		location.left = loc_int[0];
		location.top = loc_int[1];
		location.right = location.left + v.getWidth();
		location.bottom = location.top + v.getHeight();
		return location;
	}
	

	
	
	
	public OnClickListener dsEditCheckBtnListener = new OnClickListener(){
		
		// Select-all toggle. When the click leaves it checked, the ids are rebuilt from every
		// adapter row except busy ones: five rows with one busy give four ids. Each row's task id
		// is read from the tag of a view built through getView. When the click leaves it
		// unchecked, all ids are cleared.
		public void onClick(View v){
			ToggleButton btn = (ToggleButton)v.findViewById(R.id.btn_checked);
			if(btn.isChecked()){
	            m_dsadapter.nowCheckedIdList.clear();
	
	            for (int i=0; i<m_dsadapter.getCount(); i++) {
	            	View view = m_dsadapter.getView(i, dsDownloadStatusLayout.findViewById(R.layout.ds_list_item),m_dslistView);
	            	MyDsViewTag viewTag = (MyDsViewTag)view.getTag();	
				    boolean isInProgress = false;
					for(int j=0; j<m_dsadapter.nowInProgressIdList.size(); j++){
						if(m_dsadapter.nowInProgressIdList.get(j).equals(viewTag.taskId)){
							isInProgress = true;
						}
					}
					if(!isInProgress){
						m_dsadapter.nowCheckedIdList.add(viewTag.taskId);
					}
				}
			}else{			
				m_dsadapter.nowCheckedIdList.clear();
			}
			m_dsadapter.notifyDataSetChanged();
		}
	};
		
	
	public OnClickListener hgEditCheckBtnListener = new OnClickListener(){	
		// Same select-all rule for the hg adapter, skipping ids in its nowInProgressIdList.
		public void onClick(View v) {
			ToggleButton btn = (ToggleButton)v.findViewById(R.id.btn_checked_hg);
			if(btn.isChecked()){
				m_hgadapter.nowCheckedIdList.clear();
				for (int i=0; i<m_hgadapter.getCount(); i++) {
					View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
					MyHgViewTag viewTag = (MyHgViewTag)view.getTag();	
					boolean isInProgress = false;
					for(int j=0; j<m_hgadapter.nowInProgressIdList.size(); j++){
						if(m_hgadapter.nowInProgressIdList.get(j).equals(viewTag.taskId)){
							isInProgress = true;
						}
					}
					if(!isInProgress){
						m_hgadapter.nowCheckedIdList.add(viewTag.taskId);
					}
				}
			}else{
				m_hgadapter.nowCheckedIdList.clear();
			}
			m_hgadapter.notifyDataSetChanged();
		}
	};
	
	
	public OnClickListener dsEditDelBtnListener = new OnClickListener(){
		// Asks for confirmation, then finds the checked rows by building each row through getView
		// and reading its checkbox. The ids are grouped by task type and every one is marked busy.
		// One delete request goes out per non-empty group with "0", the value the single-item
		// remove option uses; the remove-with-files option uses "1".
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(null)
			.setMessage(m_context.getResources().getString(R.string.confrimDelete));
				
			dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){

				
				public void onClick(DialogInterface dialog, int which) {

					m_dsadapter.inEditStatus = true;

					ArrayList<String> idListBT = new ArrayList<String>();
					ArrayList<String> idListHTTP = new ArrayList<String>();
					ArrayList<String> idListFTP = new ArrayList<String>();
					ArrayList<String> idListALL = new ArrayList<String>();

					for (int i=0; i<m_dslistView.getCount(); i++) {
						View view = m_dsadapter.getView(i, dsDownloadStatusLayout.findViewById(R.layout.ds_list_item),m_dslistView);
						MyDsViewTag viewTag = (MyDsViewTag)view.getTag();
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.ds_status_checkbox);
						if(checkBox.isChecked()){
							
							// Example: checked rows with types bt, http and some other string give
							// three requests, with BT, HTTP and ALL, one id each.
							if(viewTag.taskType.equals(BT)){
								idListBT.add(viewTag.taskId);
							}else if(viewTag.taskType.equals(HTTP)){
								idListHTTP.add(viewTag.taskId);
							}else if(viewTag.taskType.equals(FTP)){
								idListFTP.add(viewTag.taskId);
							}else{
								idListALL.add(viewTag.taskId);
							}
							
							// nowInProgressIdList is static on MyDsAdapter, so every adapter
							// instance shares it. The ids stay there until dsRefreshViewHandler
							// removes them after the refetch.
							MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
						}
					}

					m_dsadapter.notifyDataSetChanged();

					if(idListBT.size() != 0){
						PostMachine.delDsTask(idListBT,BT,dsStatusImgItemHandler,m_settings,"0");
					}
					if(idListHTTP.size() != 0){
						PostMachine.delDsTask(idListHTTP,HTTP,dsStatusImgItemHandler,m_settings,"0");
					}
					if(idListFTP.size() != 0){
						PostMachine.delDsTask(idListFTP,FTP,dsStatusImgItemHandler,m_settings,"0");
					}
					if(idListALL.size() != 0){
						PostMachine.delDsTask(idListALL,ALL,dsStatusImgItemHandler,m_settings,"0");
					}

					// The checked ids are cleared, but edit mode stays on; only the back button
					// leaves it.
					m_dsadapter.nowCheckedIdList.clear();
				}		
			});
		
		dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
	
			dialog.show();
		}
	};


	
	public OnClickListener dsEditStopBtnListener = new OnClickListener(){
		// Pause for the checked rows, with no confirmation. It groups ids by type and marks them
		// busy like the delete action, then sends one stop request per non-empty group.
		public void onClick(View v) {
			
			m_dsadapter.inEditStatus = true;
			
			ArrayList<String> idListBT = new ArrayList<String>();
			ArrayList<String> idListHTTP = new ArrayList<String>();
			ArrayList<String> idListFTP = new ArrayList<String>();
			ArrayList<String> idListALL = new ArrayList<String>();
			
			for (int i=0; i<m_dslistView.getCount(); i++) {
				View view = m_dsadapter.getView(i, dsDownloadStatusLayout.findViewById(R.layout.ds_list_item),m_dslistView);
				MyDsViewTag viewTag = (MyDsViewTag)view.getTag();
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.ds_status_checkbox);
				if(checkBox.isChecked()){
					
					if(viewTag.taskType.equals(BT)){
						idListBT.add(viewTag.taskId);
					}else if(viewTag.taskType.equals(HTTP)){
						idListHTTP.add(viewTag.taskId);
					}else if(viewTag.taskType.equals(FTP)){
						idListFTP.add(viewTag.taskId);
					}else{
						idListALL.add(viewTag.taskId);
					}
					
					MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
				}
			}

			m_dsadapter.notifyDataSetChanged();
			
			if(idListBT.size() != 0){
				PostMachine.stopDsTask(idListBT, BT, dsStatusImgItemHandler, m_settings);
			}
			if(idListHTTP.size() != 0){
				PostMachine.stopDsTask(idListHTTP, HTTP, dsStatusImgItemHandler, m_settings);
			}
			if(idListFTP.size() != 0){
				PostMachine.stopDsTask(idListFTP, FTP, dsStatusImgItemHandler, m_settings);
			}
			if(idListALL.size() != 0){
				PostMachine.stopDsTask(idListALL, ALL, dsStatusImgItemHandler, m_settings);
			}
			
			m_dsadapter.nowCheckedIdList.clear();
		}
	};
	
public OnClickListener dsEditStartBtnListener = new OnClickListener(){


	// Resume for the checked rows, with no confirmation, using the same grouping, busy marking and
	// one request per non-empty group.
	public void onClick(View v) {
		m_dsadapter.inEditStatus = true;
		
		ArrayList<String> idListBT = new ArrayList<String>();
		ArrayList<String> idListHTTP = new ArrayList<String>();
		ArrayList<String> idListFTP = new ArrayList<String>();
		ArrayList<String> idListALL = new ArrayList<String>();
		
		for (int i=0; i<m_dslistView.getCount(); i++) {
			View view = m_dsadapter.getView(i, dsDownloadStatusLayout.findViewById(R.layout.ds_list_item),m_dslistView);
			MyDsViewTag viewTag = (MyDsViewTag)view.getTag();
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.ds_status_checkbox);
			if(checkBox.isChecked()){
				
				if(viewTag.taskType.equals(BT)){
					idListBT.add(viewTag.taskId);
				}else if(viewTag.taskType.equals(HTTP)){
					idListHTTP.add(viewTag.taskId);
				}else if(viewTag.taskType.equals(FTP)){
					idListFTP.add(viewTag.taskId);
				}else{
					idListALL.add(viewTag.taskId);
				}
				
				MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
			}
		}

		m_dsadapter.notifyDataSetChanged();

		if(idListBT.size() != 0){
			PostMachine.resumeDsTask(idListBT, BT, dsStatusImgItemHandler, m_settings);
		}
		if(idListHTTP.size() != 0){
			PostMachine.resumeDsTask(idListHTTP, HTTP, dsStatusImgItemHandler, m_settings);
		}
		if(idListFTP.size() != 0){
			PostMachine.resumeDsTask(idListFTP, FTP, dsStatusImgItemHandler, m_settings);
		}
		if(idListALL.size() != 0){
			PostMachine.resumeDsTask(idListALL, ALL, dsStatusImgItemHandler, m_settings);
		}
	
		m_dsadapter.nowCheckedIdList.clear();
	}
};
	
	
	public OnClickListener hgEditDelBtnListener = new OnClickListener(){
		
		// After confirmation, every checked hg row's id goes into one list. hg requests are not
		// split by type, so a single deleteHGTask call carries them all, and the ids are marked
		// busy until hgRefreshViewHandler clears them.
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
			dialog.setTitle(null)
			.setMessage(m_context.getResources().getString(R.string.confrimDelete));	
			dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					
					m_hgadapter.inEditStatus = true;
					
					ArrayList<String> idList = new ArrayList<String>();
					
					for (int i=0; i<m_hglistView.getCount(); i++) {
					
						View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
						
						MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
						
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.hg_status_checkbox);
						
						if(checkBox.isChecked()){						
							idList.add(viewTag.taskId);				
							MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
						}
					}
					
					m_hgadapter.notifyDataSetChanged();
					
					PostMachine.deleteHGTask(idList, hgStatusImgItemHandler,m_settings);
			
					m_hgadapter.nowCheckedIdList.clear();
				}
				
			});
			
			dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which)
				{}
			});	
			dialog.show();
		}
	};

	
	public OnClickListener hgEditCancelBtnListener = new OnClickListener(){
		// Stops every checked hg row in one cancelHGTask request, without confirmation, marking
		// the ids busy first.
		public void onClick(View v) {
			m_hgadapter.inEditStatus = true;
			
			ArrayList<String> idList = new ArrayList<String>();			
			for (int i=0; i<m_hglistView.getCount(); i++) {
			
				View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
				
				MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
				
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.hg_status_checkbox);
				if(checkBox.isChecked()){	
					idList.add(viewTag.taskId);				
					MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
				}
			}
			
			m_hgadapter.notifyDataSetChanged();
			
			PostMachine.cancelHGTask(idList, hgStatusImgItemHandler, m_settings);
			
			m_hgadapter.nowCheckedIdList.clear();
		}		
	};

	
	public OnClickListener hgEditReloadBtnListener = new OnClickListener(){
		
		// Reloads every checked hg row in one reloadHGTask request, without confirmation, marking
		// the ids busy first.
		public void onClick(View v) {
			m_hgadapter.inEditStatus = true;		
			ArrayList<String> idList = new ArrayList<String>();			
			for (int i=0; i<m_hglistView.getCount(); i++) {
			
				View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);		
				MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.hg_status_checkbox);
				if(checkBox.isChecked()){
					idList.add(viewTag.taskId);				
					MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
				}
			}
			m_hgadapter.notifyDataSetChanged();		
			PostMachine.reloadHGTask(idList, hgStatusImgItemHandler, m_settings);	
			m_hgadapter.nowCheckedIdList.clear();
			
		}
	};

	
	

	
	
	public Handler dsStatusImgItemHandler = new Handler() {
		// Receives PostMachine results for ds requests and picks how soon GetHgDsDataToDB
		// refetches (its third argument, named delayTime in the per-task branch). Resume-all waits
		// 4000, stop-all and delete-all 0. Per-task operations wait 3000 per id, so three ids give
		// 9000, or 2000 with no id list. Whole-list failures clear inProgress at once; per-task
		// operations refetch without reading "result". Unknown operation strings are ignored.
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String operation = bundle.getString("operation");
			
			if(operation.equals(RESUME_ALL)){
                boolean result = bundle.getBoolean("result");	                
				if( result == true){
					GetHgDsDataToDB getHgDsInfo = new GetHgDsDataToDB(m_context,m_settings,4000);
					getHgDsInfo.getDs(dsRefreshViewHandler,null);
				}else{
					m_dsadapter.inProgress = false;
					m_dsadapter.notifyDataSetChanged();
				}
			}else if(operation.equals(STOP_ALL) || operation.equals(DEL_ALL)){
				boolean result = bundle.getBoolean("result");
				if( result == true){
					
					GetHgDsDataToDB getHgDsInfo = new GetHgDsDataToDB(m_context,m_settings,0);						
					getHgDsInfo.getDs(dsRefreshViewHandler,null);
					
				}else{
					m_dsadapter.inProgress = false;
					m_dsadapter.notifyDataSetChanged();
				}
			}else if(operation.equals(RESUME_TASK) || operation.equals(STOP_TASK) || operation.equals(DEL_TASK)){
				ArrayList<String> idList = bundle.getStringArrayList("idList");
					
				if (idList == null) {	
					GetHgDsDataToDB getHgDsInfo = new GetHgDsDataToDB(m_context,m_settings,2000);						
					getHgDsInfo.getDs(dsRefreshViewHandler,idList);
					
				}else {
					int delayTime = idList.size() * 3000;
					
					GetHgDsDataToDB getHgDsInfo = new GetHgDsDataToDB(m_context,m_settings,delayTime);						
					getHgDsInfo.getDs(dsRefreshViewHandler,idList);
				}
			}
		}
	};
	
	
	public Handler dsRefreshViewHandler = new Handler() {
		// Final step of a ds action. A logout flag shows LogoutDialog and stops there. With an id
		// list, those ids leave the shared busy list: busy [a, b, c] and ids [b] leave [a, c].
		// Without one, the adapter-wide flag is cleared and the cursor requeried, which ends a
		// whole-list action.
		public void handleMessage(Message msg) {
			
			// 已經登出Alert
			
			Bundle bundle = msg.getData();
			
			
			if (bundle != null && bundle.getBoolean(Parameter.LOGOUT)
					&& m_context != null) {
				LogoutDialog.show(m_context);
				return;
			}
			
			
			ArrayList<String> idList = bundle.getStringArrayList("idList");
			
			if (idList != null && MyDsAdapter.nowInProgressIdList != null){
				for(int i=0; i< idList.size(); i++){
					for(int j=0; j<MyDsAdapter.nowInProgressIdList.size();j++){
						if(MyDsAdapter.nowInProgressIdList.get(j).equals(idList.get(i))){
							MyDsAdapter.nowInProgressIdList.remove(j);
						}
					}
				}
			}else{
				m_dsadapter.inProgress = false;
				m_dscur.requery();
			}
			
			m_dsadapter.notifyDataSetChanged();
		}
	};
	
	
	
	
	public Handler hgStatusImgItemHandler = new Handler(){
		
		// Receives hg PostMachine results. On success it refetches at once and passes the
		// request's ids through to hgRefreshViewHandler, which releases them.
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			ArrayList<String> idList = bundle.getStringArrayList("idList");
			// get hg data after modify data 
			boolean result = bundle.getBoolean("result");	
			if( result == true){				
				GetHgDsDataToDB getHgDsInfo = new GetHgDsDataToDB(m_context,m_settings,0);
				getHgDsInfo.getHg(hgRefreshViewHandler,idList);
			}else{
				// On failure no refetch follows, so the flag and the request's ids are
				// released here to let the rows take clicks again.
				m_hgadapter.inProgress = false;
				if(idList != null)
					MyHgAdapter.nowInProgressIdList.removeAll(idList);
				m_hgadapter.notifyDataSetChanged();
			}
		}
		
	};
	
	
	public Handler hgRefreshViewHandler = new Handler(){
		
		// Same release step as dsRefreshViewHandler for the hg adapter, without the logout check.
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			
			ArrayList<String> idList = bundle.getStringArrayList("idList");
			
			if (idList != null && MyHgAdapter.nowInProgressIdList != null){
				for(int i=0; i< idList.size(); i++){
					for(int j=0; j<MyHgAdapter.nowInProgressIdList.size();j++){
						if(MyHgAdapter.nowInProgressIdList.get(j).equals(idList.get(i))){
							MyHgAdapter.nowInProgressIdList.remove(j);
						}
					}
				}
			}else{
				m_hgadapter.inProgress = false;
				m_hgcur.requery();
			}
			
			m_hgadapter.notifyDataSetChanged();
			
		}
	};
	
	
	/**
	 * Hides the hg list, shows its empty text, clears HAS_HG_TASK and messages the host, in that
	 * order, so the host reads the updated flag.
	 */
	public void setHgNoTaskView(){
		if(ds_no_task!=null && m_hglistView!=null){
			m_hglistView.setVisibility(View.GONE);
			hg_no_task.setVisibility(View.VISIBLE);	
			HAS_HG_TASK = false;
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Reverses setHgNoTaskView, setting HAS_HG_TASK before the host is messaged.
	 */
	public void setHgHasTaskView(){
		if(ds_no_task!=null && m_hglistView!=null){
			hg_no_task.setVisibility(View.GONE);
			m_hglistView.setVisibility(View.VISIBLE);	
			HAS_HG_TASK = true;
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Same steps as setHgNoTaskView for the ds page and HAS_DS_TASK.
	 */
	public void setDsNoTaskView(){
		if(ds_no_task!=null && m_dslistView!=null){
			m_dslistView.setVisibility(View.GONE);
			ds_no_task.setVisibility(View.VISIBLE);	
			HAS_DS_TASK = false;
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
	}
	
	public void setDsHasTaskView(){
		if(ds_no_task!=null && m_hglistView!=null){	
			ds_no_task.setVisibility(View.GONE);
			m_dslistView.setVisibility(View.VISIBLE);
			HAS_DS_TASK = true;
			Message msg = Message.obtain();
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Position 0, or any unknown position, leaves the clause null and shows all rows. Position 1
	 * keeps Task_Status 0 to 4 that are not paused, position 2 keeps paused rows outside statuses
	 * 5, 6 and 9, and position 3 keeps statuses 5, 6 and 7. The old cursor is closed before the
	 * new query. A null or empty result switches to the no-task view, and the adapter then takes
	 * the new cursor.
	 */
	public void choseDsTypeFilter(int position){
		
		String where = null;	
		
		switch(position){
			case 0:
				break;
			case 1:
				where = "WHERE ( Task_Status =  0 OR Task_Status =  1 OR Task_Status =  2 OR Task_Status =  3 OR Task_Status =  4 ) AND Task_IsPaused = 0 ";
				break;
			case 2:
				where = "WHERE Task_Status <>  5 AND Task_Status <>  6 AND Task_Status <>  9 AND Task_IsPaused = 1 ";
				break;
			case 3:
				where = "WHERE Task_Status =  5 OR Task_Status =  6 OR Task_Status =  7 ";
				break;

			default:
				break;
		}		
		
	    m_dscur.close();
		m_dscur = getDsTaskInfoData(where);
		if(m_dscur != null && m_dscur.getCount()!=0){
			setDsHasTaskView();
		}else{
			setDsNoTaskView();
		}
		// Because the field now holds the filtered cursor, later observer requeries keep the same
		// filter.
		m_dsadapter.changeCursor(m_dscur);
	}
	
	
	/**
	 * Positions 0 and 1 act at once; 2 and 3 act only after confirmation. Each sets the
	 * adapter-wide inProgress flag, which makes every row count as busy until
	 * dsStatusImgItemHandler sees a failure or dsRefreshViewHandler gets no id list. Positions 2
	 * and 3 differ only in "0" versus "1", matching the single-item remove and remove-with-files
	 * options.
	 */
	public void choseDsTypeAboutAll(int position){
		
		switch(position){
			
			case 0:
				m_dsadapter.inProgress = true;
				m_dsadapter.notifyDataSetChanged();
				PostMachine.resumeDsAllTask(ALL,dsStatusImgItemHandler, m_settings);
				break;
			case 1:
				m_dsadapter.inProgress = true;
				m_dsadapter.notifyDataSetChanged();
				PostMachine.stopDsAllTask(ALL,dsStatusImgItemHandler, m_settings);
				break;
			case 2:
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(null)
				.setMessage(m_context.getResources().getString(R.string.comfirmRemoveAllComplete));
				dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ds remove all completed
						m_dsadapter.inProgress = true;
						m_dsadapter.notifyDataSetChanged();
						PostMachine.delDsAllTask(ALL,dsStatusImgItemHandler, m_settings,"0","completed");
					}
				});
				dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{}
				});
				dialog.show();	
				break;
			case 3:
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(m_context);
				dialog1.setTitle(null)
				.setMessage(m_context.getResources().getString(R.string.comfirmDeleteAllComplete));
				dialog1.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ds delete all completed & files
						m_dsadapter.inProgress = true;
						m_dsadapter.notifyDataSetChanged();
						PostMachine.delDsAllTask(ALL,dsStatusImgItemHandler, m_settings,"1","completed");
						
					}
				});
				dialog1.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});	
				dialog1.show();	
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Resume (0) and pause (1) send at once. Remove (2) and remove with files (3) add the id and
	 * mark it busy only inside the OK handler, so cancelling changes nothing. The dialogs are
	 * shown only while the activity is not finishing. idList and viewTag are captured by the
	 * dialog listeners.
	 */
	public void choseDsTypeSingleItem(int position,MyDsViewTag viewTag){
		
		ArrayList<String> idList = new ArrayList<String>();
		
		switch(position){
			case 0:
				// ds resume
				idList.add(viewTag.taskId);
				// inProgress
				MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
				m_dsadapter.notifyDataSetChanged();
				PostMachine.resumeDsTask(idList, viewTag.taskType, dsStatusImgItemHandler, m_settings);
				break;
			case 1:
				// ds stop
				idList.add(viewTag.taskId);
				// inProgress
				MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
				m_dsadapter.notifyDataSetChanged();
				PostMachine.stopDsTask(idList, viewTag.taskType,dsStatusImgItemHandler, m_settings);
				break;	
			case 2:
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(null)
				.setMessage(m_context.getResources().getString(R.string.comfirmRemove));
				dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ds delete
						idList.add(viewTag.taskId);
						// inProgress
						MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
						m_dsadapter.notifyDataSetChanged();
						PostMachine.delDsTask(idList, viewTag.taskType,dsStatusImgItemHandler, m_settings,"0");
					}
				});
				dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				if( mActivityWeakRef != null && !mActivityWeakRef.get().isFinishing()){
					dialog.show();
				}
				break;
			case 3:
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(m_context);
				dialog1.setTitle(null).setMessage(m_context.getResources().getString(R.string.comfirmRemoveAndDel));
				dialog1.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// ds delete & files
						idList.add(viewTag.taskId);
						// inProgress
						MyDsAdapter.nowInProgressIdList.add(viewTag.taskId);
						m_dsadapter.notifyDataSetChanged();
						PostMachine.delDsTask(idList, viewTag.taskType,dsStatusImgItemHandler, m_settings,"1");
					}
				});
				dialog1.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				if( mActivityWeakRef != null && !mActivityWeakRef.get().isFinishing()){
					dialog1.show();
				}
				break;

				default:
					break;
		}
	}

	
	/**
	 * Menu order maps to statuses: waiting 1 → HGTask_status 2, complete 2 → 4, stopped 3 → 1,
	 * failed 4 → 5. Position 0, or any other value, shows all rows. The cursor swap and the
	 * no-task handling match choseDsTypeFilter.
	 */
	public void choseHgTypeFilter(int position){
		String where = null;
		switch(position){
			case 0:
				break;
			case 1:
				where = "WHERE HGTask_status = 2";				
				break;
			case 2: 
				where = "WHERE HGTask_status = 4";
				break;
			case 3: 
				where = "WHERE HGTask_status = 1";
				break;
			case 4: 
				where = "WHERE HGTask_status = 5";
				break;
			default:
				break;
		}		
		m_hgcur.close();
		m_hgcur = getHgTaskInfoData(where);
		if(m_hgcur != null && m_hgcur.getCount()!=0){
			setHgHasTaskView();
		}else{
			setHgNoTaskView();
		}
		m_hgadapter.changeCursor(m_hgcur);
	}
	
	
	/**
	 * Each case scans only the rows the list currently holds, so an active filter limits which
	 * tasks are affected. Case 0 reloads rows whose status is not 4, the value the complete filter
	 * uses. Case 1 stops rows with status 0, 2 or 3. Case 2 deletes status-4 rows and case 3
	 * deletes every row, both after confirmation. The matched ids are marked busy, and the request
	 * is sent even when no row matched.
	 */
	public void choseHgTypeAboutAll(int position){

		ArrayList<String> idList = new ArrayList<String>();

		switch(position){

			case 0:
				for (int i=0; i<m_hglistView.getCount(); i++) {
					View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
					MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
					if(viewTag.taskStatus != 4){
						idList.add(viewTag.taskId);
						MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
					}
				}
				m_hgadapter.notifyDataSetChanged();
				PostMachine.reloadHGTask(idList, hgStatusImgItemHandler, m_settings);
				break;

			case 1:

				for (int i=0; i<m_hglistView.getCount(); i++) {
					View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
					MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
					if(viewTag.taskStatus == 0 || viewTag.taskStatus == 2 || viewTag.taskStatus == 3){
						idList.add(viewTag.taskId);
						MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
					}
				}
				m_hgadapter.notifyDataSetChanged();
				PostMachine.cancelHGTask(idList, hgStatusImgItemHandler, m_settings);
				break;

			case 2:
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle(null)
				.setMessage(m_context.getResources().getString(R.string.comfirmRemoveAllComplete));
				dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0; i<m_hglistView.getCount(); i++) {
							View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
							MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
							if(viewTag.taskStatus == 4){
								idList.add(viewTag.taskId);
								MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
							}
						}
						m_hgadapter.notifyDataSetChanged();
						PostMachine.deleteHGTask(idList, hgStatusImgItemHandler, m_settings);
					}
				});
				dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {}
				});
				dialog.show();	
				break;

			case 3:
				AlertDialog.Builder dialog1 = new AlertDialog.Builder(m_context);
				dialog1.setTitle(null)
				.setMessage(m_context.getResources().getString(R.string.comfirmDeleteAll));
				dialog1.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0; i<m_hglistView.getCount(); i++) {
							View view = m_hgadapter.getView(i, hgDownloadStatusLayout.findViewById(R.layout.hg_list_item),m_hglistView);
							MyHgViewTag viewTag = (MyHgViewTag)view.getTag();
							idList.add(viewTag.taskId);
							MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
						}
						m_hgadapter.notifyDataSetChanged();
						PostMachine.deleteHGTask(idList, hgStatusImgItemHandler, m_settings);
					}
				});
				dialog1.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()	{
					public void onClick(DialogInterface dialog, int which){}
				});	
				dialog1.show();	
				break;

			default:
				break;
		}
	}
	
	/**
	 * Reload (0) and stop (1) send at once. Delete (2) adds the id and marks it busy only when OK
	 * is pressed. Each path sends one request holding one id.
	 */
	public void choseHgTypeSingleItem(int position,MyHgViewTag viewTag){
		
		ArrayList<String> idList = new ArrayList<String>();
		
		switch(position){
			
			case 0:
				// hg reload
				idList.add(viewTag.taskId);
				// inProgress
				MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
				m_hgadapter.notifyDataSetChanged();
				PostMachine.reloadHGTask(idList, hgStatusImgItemHandler, m_settings);
				break;
				
			case 1:
				// hg stop
				idList.add(viewTag.taskId);
				// inProgress
				MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
				m_hgadapter.notifyDataSetChanged();
				PostMachine.cancelHGTask(idList, hgStatusImgItemHandler,m_settings);
				break;	
				
				case 2:
					AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
					dialog.setTitle(null).setMessage(m_context.getResources().getString(R.string.confrimDelete));
					dialog.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int which) {
						// hg delete
						idList.add(viewTag.taskId);
						// inProgress
						MyHgAdapter.nowInProgressIdList.add(viewTag.taskId);
						m_hgadapter.notifyDataSetChanged();
						PostMachine.deleteHGTask(idList,hgStatusImgItemHandler, m_settings);
						}
					});
					dialog.setNegativeButton(m_context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
	
							public void onClick(DialogInterface dialog, int which) {
							}
					});	
					dialog.show();	
					break;
					
				default:
					break;
		}
   }
	

	
	
	
	
	/**
	 * 彈出式下拉菜單
	 */
	
	public void showPopupWindow(View parent, ArrayList<String> item, String type,MyDsViewTag dsViewTag,MyHgViewTag hgViewTag) {  
		// Single-item menus use the black layout and open at the pressed row's centre; other types
		// use the function layout and drop down below the anchor. A tap passes its position to the
		// chose... method for the type; the single-item types need their tag to be non-null. The
		// popup is then dismissed through the field, which always holds the most recently shown
		// popup.
		LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.popup_window_function, null);
		
		if( type.equals(TYPE_DS_SINGLE_ITEM) || type.equals(TYPE_HG_SINGLE_ITEM) ){
			view = layoutInflater.inflate(R.layout.popup_window_black, null);
		}
		
		mPopupListView = (ListView)view.findViewById(R.id.popup_listview);
		PopupWindowAdapter mPopupWindowAdapter = new PopupWindowAdapter(m_context, item,type);
		mPopupListView.setAdapter(mPopupWindowAdapter);
		mPopupWindow = new PopupWindow(view,
										LayoutParams.WRAP_CONTENT,  
										LayoutParams.WRAP_CONTENT);
	    
		mPopupWindow.setFocusable(true);  
	    mPopupWindow.setOutsideTouchable(true);  
	    mPopupWindow.setBackgroundDrawable(new BitmapDrawable());  
	    // 显示弹窗  
	    if( type.equals(TYPE_DS_SINGLE_ITEM) || type.equals(TYPE_HG_SINGLE_ITEM) ){
	    	Rect location = locateView(parent);
	    	// With NO_GRAVITY the x and y are screen coordinates for the popup's top-left corner,
	    	// so it opens at the row's centre; for the rect above that is (250, 240).
	    	mPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,location.centerX(),location.centerY());
	    }else{
	    	mPopupWindow.showAsDropDown(parent);
	    }
	    // 弹窗内容点击处理  
	    mPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        @Override  
	        public void onItemClick(AdapterView<?> adapterView, View view,  
	                int position, long id) {  
	        	
	        	if( type.equals(TYPE_DS_FILTER) ){
	        		choseDsTypeFilter(position);
	        		
	        	}else if( type.equals(TYPE_DS_ABOUT_ALL) ){
	        		choseDsTypeAboutAll(position);
	        		
	        	}else if( type.equals(TYPE_DS_SINGLE_ITEM) ){
	        		if(dsViewTag != null){
	        			choseDsTypeSingleItem(position,dsViewTag);
	        		}
	        		
	        	}else if( type.equals(TYPE_HG_FILTER) ){
	        		choseHgTypeFilter(position);
	        		
	        	}else if( type.equals(TYPE_HG_ABOUT_ALL) ){
	        		choseHgTypeAboutAll(position);
	        		
	        	}else if( type.equals(TYPE_HG_SINGLE_ITEM) ){
	        		if(hgViewTag != null){
	        			choseHgTypeSingleItem(position,hgViewTag);
	        		}
	        	}
	        	
	        	mPopupWindow.dismiss();
	        }  
	    });  
	}  
	

}
