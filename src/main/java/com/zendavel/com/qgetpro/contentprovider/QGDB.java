/*
 * Opens the app's single SQLite database through SQLiteOpenHelper and holds the table and column
 * names that other classes use to build queries and ContentValues. setTableString fills twelve
 * static CREATE TABLE strings, and both onCreate and onUpgrade call it first, because those fields
 * are null until it runs. onCreate builds every table on a new database file. onUpgrade keeps most
 * tables and adds their new columns step by step, starting from the old version. It also drops and
 * rebuilds the Member and BT search tables, so their rows are not kept across an upgrade.
 */
package com.zendavel.com.qgetpro.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QGDB extends SQLiteOpenHelper{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on older files; the switch there has
	 * steps only for old versions 1 to 7.
	 */
	public final static int DATABASE_VERSION = 8;
	public final static String DATABASE_NAME = "QG_db";
	
	/**
	 * Each table name is used both in the CREATE strings and in the DROP and ALTER statements of
	 * onUpgrade, so renaming one affects migrations of existing files.
	 */
	public final static String TABLE_NAME_Entry = "PersonalProfile";
	public final static String TABLE_NAME_Member = "Member";
	public final static String TABLE_NAME_TaskInfo = "TaskInfo";
	public final static String TABLE_NAME_HGTaskInfo = "HGTaskInfo";
	public final static String TABLE_NAME_BT_SEARCHInfo = "BTSearchInfo";
	public final static String TABLE_NAME_Settings = "Settings";
	public final static String TABLE_NAME_Favorite_web ="FavoriteWeb";
	public final static String TABLE_NAME_DSEnvironment = "DSEnvironment"; 
	public final static String TABLE_NAME_FirstEnterDs = "FirstEnterDs"; 
	public final static String TABLE_NAME_BtDisclaimers = "BtDisclaimers";
	public final static String TABLE_NAME_NowLoginUser = "NowLoginUser";
	public final static String TABLE_NAME_BT_FileFolderInfo = "BT_FileFolderInfo";
	
	public final static String FIELD_Privacy="Privacy";
	public final static String FIELD_Logout="Logout";
	
	public final static String FIELD_NowLogin_ID = "NowLogin_ID";
	public final static String FIELD_NowLogin_NasName = "NowLogin_NasName";
	public final static String FIELD_NowLogin_IP = "NowLogin_IP";
	public final static String FIELD_NowLogin_UserID = "NowLogin_UserID";
	public final static String FIELD_NowLogin_HGisReady = "NowLogin_HGisReady";
	public final static String FIELD_NowLogin_AllCookies = "NowLogin_AllCookies";
	public final static String FIELD_NowLogin_PhpSessionID = "NowLogin_PhpSessionID";
	public final static String FIELD_NowLogin_HG2 = "NowLogin_HG2";
	public final static String FIELD_NowLogin_AuthSid = "NowLogin_AuthSid";
	
	/**
	 * Three distinct integer codes, 0, 1 and 2, under the Logout_ prefix; any new code must not
	 * reuse these values.
	 */
	public final static int Logout_None = 0;
	public final static int Logout_Auto = 1;
	public final static int Logout_Self = 2;
	
	public final static String FIELD_Join_Check="Join_Check";
	public final static String FIELD_SETTINGS_DSVersion="Settings_DownloadStationVersion";
	
	public final static String FIELD_Gmail_Pwd="Gmail_Pwd";
	public final static String FIELD_BtSearch_Disclaimers="BtSearch_Disclaimers";
	
	public final static String FIELD_Task_Insert_Id = "Task_Insert_Id";
	
	public final static String FIELD_Group_Id="Group_Id";
	
	public final static String FIELD_Gmail="Gmail";
	
	public final static String FIELD_SETTINGS_NasAuthSid="Settings_NasAuthSid";

	
	/**
	 * In Member, SU_Id is the autoincrement key and U_Id must be unique and non-null, so each user
	 * id can appear in at most one row.
	 */
	public final static String FIELD_SU_Id="SU_Id";
	public final static String FIELD_U_Id="U_Id";
	public final static String FIELD_U_Name="U_Name";
	public final static String FIELD_PhoneNum="PhoneNum";
	public final static String FIELD_User_Id="User_Id";
	
	public final static String FIELD_First_Enter="First_Enter";
	public final static String FIELD_First_Enter_DS="First_Enter_Ds";
	
	public final static String FIELD_Favorite_id="Favorite_id";
	public final static String FIELD_Favorite_Web_Name = "Favorite_Web_Name";
	public final static String FIELD_Favorite_Web_Url = "Favorite_Web_Url";
	public final static String FIELD_Favorite_Thumbnail = "Favorite_Thumbnail";
	
	public final static String FIELD_Service_id = "Service_id";
	public final static String FIELD_Service_Bt_Status = "Service_Bt_Status";
	public final static String FIELD_Service_Http_Status = "Service_Http_Status";
	public final static String FIELD_Service_Ftp_Status = "Service_Ftp_Status";
	
	public final static String FIELD_AlbumId="AlbumId";
	
	public final static String FIELD_LastUpdateTime="LastUpdateTime";
	public final static String FIELD_LoginTime="LoginTime";
	
	/**
	 * Static, so the statements are shared by every QGDB instance; each stays null until
	 * setTableString assigns it.
	 */
	public static String sqlPersonalProfile;
	public static String sqlMember;
	public static String sqlTaskInfo;
	public static String sqlHGTaskInfo;
	public static String sqlBTSearchInfo;
	public static String sqlSettings;
	public static String sqlFavoriteWeb;
	public static String sqlDSEnvironment;
	public static String sqlFirstEnterDs;
	public static String sqlBtDisclaimers;
	public static String sqlNowLoginUser;
	public static String sqlBtFileFolder;
	
	//------------------------SETTINGS-----------------------------------------------------
		public final static String FIELD_SETTINGS_NAS_Name = "Settings_NAS_Name";
		public final static String FIELD_SETTINGS_IP = "Settings_IP";
		public final static String FIELD_SETTINGS_UserID = "Settings_UserID";
		public final static String FIELD_SETTINGS_PWD = "Settings_PWD";
		public final static String FIELD_SETTINGS_PORT = "Settings_PORT";
		public final static String FIELD_SETTINGS_HG_PLAYLIST = "Settings_HG_PLAYLIST";
		public final static String FIELD_SETTINGS_ServerID = "Settings_ServerID";
		public final static String FIELD_SETTINGS_SSL = "Settings_SSL";
		public final static String FIELD_SETTINGS_WebDavPort = "Settings_WebDavPort";
		public final static String FIELD_SETTINGS_RememberPwd = "Settings_RememberPwd";
		public final static String FIELD_SETTINGS_LastMotifyTime = "Settings_LastMotifyTime";
		public final static String FIELD_SETTINGS_AuthSid = "Settings_AuthSid";
		public final static String FIELD_SETTINGS_HGVersion = "Settings_HappyGetVersion";
		public final static String FIELD_SETTINGS_Local_IP = "Settings_Local_IP";
		public final static String FIELD_SETTINGS_DDNS = "Settings_DDNS";
		public final static String FIELD_SETTINGS_MyCloudNas = "Settings_MyCloudNas";
		public final static String FIELD_SETTINGS_External_IP = "Settings_External_IP";
		public final static String FIELD_SETTINGS_Vlink_ID= "Settings_Vlink_ID";
		public final static String FIELD_SETTINGS_LoginFirst= "Settings_LoginFirst";
		public final static String FIELD_SETTINGS_RememberLoginFirst= "Settings_RememberLoginFirst";
		public final static String FIELD_SETTINGS_LastConnectType= "Settings_LastConnectType";
		public final static String FIELD_SETTINGS_PORT_KeyInByUser= "Settings_PORT_KeyInByUser";
		public final static String FIELD_SETTINGS_LoginMethod= "Settings_LoginMethod";
		
		public final static String FIELD_SETTINGS_LoginUseHost= "Settings_LoginUseHost";
		public final static String FIELD_SETTINGS_NotRemindHgEnable= "Settings_NotRemindHgEnable";
		
		public final static String FIELD_SETTINGS_NAS_ModelName= "Settings_nas_modelName";
	//------------------------HGTaskInfo-----------------------------------------------------
		public final static String FIELD_HGTask_tid = "HGTask_tid";
		public final static String FIELD_HGTask_srcType = "HGTask_srcType";
		public final static String FIELD_HGTask_owner = "HGTask_owner";
		public final static String FIELD_HGTask_playlist = "HGTask_playlist";
		public final static String FIELD_HGTask_name = "HGTask_name";
		public final static String FIELD_HGTask_srcUrl = "HGTask_srcUrl";
		public final static String FIELD_HGTask_cover = "HGTask_cover";
		public final static String FIELD_HGTask_added_time = "HGTask_added_time";
		public final static String FIELD_HGTask_status = "HGTask_status";
		public final static String FIELD_HGTask_size = "HGTask_size";
		public final static String FIELD_HGTask_dlSize = "HGTask_dlSize";
		public final static String FIELD_HGTask_time = "HGTask_time";
		public final static String FIELD_HGTask_subTaskOk = "HGTask_subTaskOk";
		public final static String FIELD_HGTask_subTaskFail = "HGTask_subTaskFail";
		public final static String FIELD_HGTask_subTaskTotal = "HGTask_subTaskTotal";
		public final static String FIELD_HGTask_percent = "HGTask_percent";
		public final static String FIELD_HGTask_err_msg = "HGTask_err_msg";
		public final static String FIELD_HGTask_confirm = "HGTask_confirm";
		public final static String FIELD_HGTask_isNotify = "HGTask_isNotify";
	public final static String FIELD_HGTask_quality = "HGTask_quality";
	//------------------------TaskInfo-----------------------------------------------------
		public final static String FIELD_Task_Id = "Task_Id";
		public final static String FIELD_Task_Type_Id = "Task_Type_Id";
		public final static String FIELD_Task_Name = "Task_Name";
		public final static String FIELD_Task_Status = "Task_Status";
		public final static String FIELD_Task_dlRate = "Task_dlRate";
		public final static String FIELD_Task_ulRate = "Task_ulRate";
		public final static String FIELD_Task_Rating = "Task_Rating";
		public final static String FIELD_Task_Size = "Task_Size";
		public final static String FIELD_Task_DownloadSize = "Task_DownloadSize";
		public final static String FIELD_Task_Progress = "Task_Progress";
		public final static String FIELD_Task_FinishTime = "Task_FinishTime";
		public final static String FIELD_Task_IsPaused = "Task_IsPaused";
		public final static String FIELD_Task_QueuePosition = "Task_QueuePosition";
		public final static String FIELD_Task_Type = "Task_Type";
		public final static String FIELD_Task_ErrCode = "Task_ErrCode";
		public final static String FIELD_Task_User = "Task_User";
		public final static String FIELD_Task_Confirm = "Task_Confirm";
		public final static String FIELD_Task_IsNotify = "Task_isNotify";
	//------------------------BT Search-----------------------------------------------------	
		public final static String FIELD_SCH_BT_Name = "BT_Name";
		public final static String FIELD_SCH_BT_link = "BT_link";
		public final static String FIELD_SCH_BT_Time = "BT_Time";
		public final static String FIELD_SCH_BT_enclosure_url = "BT_enclosure_url";
		public final static String FIELD_SCH_BT_category = "BT_category";
		public final static String FIELD_SCH_BT_size = "BT_size";
		public final static String FIELD_SCH_BT_src = "BT_src";
		public final static String FIELD_SCH_BT_peers = "BT_peers";//BT_peers is 'String',Not Int
		public final static String FIELD_SCH_BT_seeds = "BT_seeds";
	
	/**
	 * Passes a null CursorFactory, so the default cursors are used; SQLiteOpenHelper does not open
	 * the file, or run onCreate or onUpgrade, until a readable or writable database is first
	 * requested.
	 */
	public QGDB(Context context) 
	{		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Builds every CREATE TABLE statement by joining the name constants; it can read the
	 * FIELD_BT_FileFolder_ constants declared below it because they are static finals used inside
	 * a method body.
	 */
	public void setTableString()
	{
		sqlPersonalProfile = "CREATE TABLE "+ TABLE_NAME_Entry+"("
				+FIELD_First_Enter+" INTEGER DEFAULT 0"
				+")";
		sqlFirstEnterDs = "CREATE TABLE "+ TABLE_NAME_FirstEnterDs+"("
				+FIELD_First_Enter_DS+" INTEGER DEFAULT 0"
				+")";
		sqlBtDisclaimers = "CREATE TABLE "+ TABLE_NAME_BtDisclaimers+"("
				+FIELD_BtSearch_Disclaimers+" INTEGER DEFAULT 0"
				+")";
		// NowLogin_ID is a text primary key, and the seven other columns are NOT NULL with no
		// default, so an insert must give all seven values.
		sqlNowLoginUser = "CREATE TABLE "+ TABLE_NAME_NowLoginUser+ "(" 
				+ FIELD_NowLogin_ID+ " TEXT PRIMARY KEY,"
				+ FIELD_NowLogin_NasName + " TEXT NOT NULL,"
				+ FIELD_NowLogin_IP + " TEXT NOT NULL,"
				+ FIELD_NowLogin_UserID + " TEXT NOT NULL,"
				+ FIELD_NowLogin_HGisReady + " TEXT NOT NULL,"
				+FIELD_NowLogin_AllCookies+" TEXT NOT NULL,"
				+FIELD_NowLogin_PhpSessionID+" TEXT NOT NULL,"
				+FIELD_NowLogin_HG2+" TEXT NOT NULL"
				+" "
				+" ) ";
		// Gmail may be null, but U_Name and PhoneNum are NOT NULL with no default; a second insert
		// with an existing U_Id breaks the UNIQUE constraint.
		sqlMember = "CREATE TABLE "+ TABLE_NAME_Member+ "(" 
				+ FIELD_SU_Id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ FIELD_U_Id + " INTEGER NOT NULL,"
				+ FIELD_Gmail + " TEXT DEFAULT NULL,"
				+ FIELD_U_Name + " TEXT NOT NULL,"
				+ FIELD_PhoneNum + " TEXT NOT NULL,"
				+"UNIQUE ("+FIELD_U_Id+" )"
				+" )";
		// Task_Id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid; the LONG columns get
		// NUMERIC affinity under SQLite's type rules, so whole numbers are stored as integers.
		sqlTaskInfo = "CREATE TABLE "+ TABLE_NAME_TaskInfo + "("
				+FIELD_Task_Insert_Id+" INTEGER DEFAULT NULL,"
				
				+ FIELD_Task_Id + " INTEGER PRIMARY  KEY,"
				+ FIELD_Task_Type_Id + " TEXT NOT NULL,"
				+ FIELD_Task_Name + " TEXT NOT NULL,"
				+ FIELD_Task_Status + " INTEGER NOT NULL,"
				+ FIELD_Task_dlRate + " INTEGER NOT NULL,"
				+ FIELD_Task_ulRate + " INTEGER DEFAULT NULL,"
				+ FIELD_Task_Rating + " INTEGER NOT NULL,"
				+ FIELD_Task_Size + " LONG NOT NULL,"
				+ FIELD_Task_DownloadSize + " LONG DEFAULT 0,"
				+ FIELD_Task_Progress + " INTEGER NOT NULL,"
				+ FIELD_Task_FinishTime + " TEXT NOT NULL,"
				+ FIELD_Task_IsPaused + " INTEGER NOT NULL,"
				+ FIELD_Task_QueuePosition + " INTEGER DEFAULT NULL,"
				+ FIELD_Task_Type + " TEXT DEFAULT NULL,"
				+ FIELD_Task_ErrCode + " INTEGER NOT NULL,"
				+ FIELD_Task_User + " TEXT NOT NULL, "
				+ FIELD_Task_Confirm + " INTEGER NOT NULL,"
				+ FIELD_Task_IsNotify + " INTEGER NOT NULL"
				+" )";
		// Of the twenty columns, only percent and err_msg may be null; tid gets a rowid if
		// omitted, so an insert must give the other seventeen.
		sqlHGTaskInfo = "CREATE TABLE "+ TABLE_NAME_HGTaskInfo + " ("
				+FIELD_HGTask_tid + " INTEGER PRIMARY  KEY,"
				+FIELD_HGTask_srcType + " TEXT NOT NULL,"
				+FIELD_HGTask_owner + " TEXT NOT NULL,"
				+FIELD_HGTask_playlist + " TEXT NOT NULL,"
				+FIELD_HGTask_name + " TEXT NOT NULL,"
				+FIELD_HGTask_srcUrl + " TEXT NOT NULL,"
				+FIELD_HGTask_cover + " TEXT NOT NULL,"
				+FIELD_HGTask_added_time + " TEXT NOT NULL,"
				+FIELD_HGTask_status + " TEXT NOT NULL,"
				+FIELD_HGTask_size + " LONG NOT NULL,"
				+FIELD_HGTask_dlSize + " LONG NOT NULL,"
				+FIELD_HGTask_time + " TEXT NOT NULL,"
				+ FIELD_HGTask_subTaskOk + " TEXT NOT NULL,"
				+FIELD_HGTask_subTaskFail + " INTEGER NOT NULL,"
				+ FIELD_HGTask_subTaskTotal + " INTEGER NOT NULL,"
				+FIELD_HGTask_percent + " INTEGER DEFAULT NULL,"
				+FIELD_HGTask_err_msg + " TEXT DEFAULT NULL,"
				+FIELD_HGTask_confirm + " INTEGER NOT NULL,"
				+FIELD_HGTask_isNotify + " INTEGER NOT NULL,"
				+FIELD_HGTask_quality + " TEXT NOT NULL"
				+" )";

		// BT_link is the primary key, so two results with the same link cannot both be stored;
		// Name, seeds and enclosure_url are also required.
		sqlBTSearchInfo = "CREATE TABLE "+ TABLE_NAME_BT_SEARCHInfo + 
				" ("
				+ FIELD_SCH_BT_Name + " TEXT NOT NULL,"
				+ FIELD_SCH_BT_Time + " TEXT,"
				+ FIELD_SCH_BT_category + " TEXT," + FIELD_SCH_BT_size + " TEXT,"
				+ FIELD_SCH_BT_src + " TEXT," + FIELD_SCH_BT_seeds
				+ " INTEGER NOT NULL," + FIELD_SCH_BT_peers + " TEXT,"
				+ FIELD_SCH_BT_enclosure_url + " TEXT NOT NULL," + FIELD_SCH_BT_link
				+ " TEXT NOT NULL  PRIMARY KEY" 
				+ " )";
		// The composite key of NAS name, IP and user id allows one row per combination; every
		// column from HappyGetVersion onward has a default, so rows that existed before an ALTER
		// added it read that default.
		sqlSettings = "CREATE TABLE "+ TABLE_NAME_Settings
				+" ("
				+FIELD_SETTINGS_NAS_Name+" TEXT NOT NULL,"
				+FIELD_SETTINGS_IP+" TEXT NOT NULL,"
				+FIELD_SETTINGS_UserID+" TEXT NOT NULL,"
				+FIELD_SETTINGS_PWD+" TEXT NOT NULL,"
				+FIELD_SETTINGS_PORT+" TEXT NOT NULL,"
				+FIELD_SETTINGS_HG_PLAYLIST+" TEXT NOT NULL,"
				+FIELD_SETTINGS_ServerID+" TEXT NOT NULL,"
				+FIELD_SETTINGS_SSL+" TEXT NOT NULL,"
				+FIELD_SETTINGS_WebDavPort+" TEXT NOT NULL,"
				+FIELD_SETTINGS_RememberPwd+" TEXT NOT NULL,"
				+FIELD_SETTINGS_LastMotifyTime+" TEXT NOT NULL,"
				+FIELD_SETTINGS_AuthSid+" TEXT NOT NULL,"
				+FIELD_SETTINGS_HGVersion+" TEXT DEFAULT NULL,"//add HappyGet version
				+FIELD_SETTINGS_DSVersion+" TEXT DEFAULT NULL,"//add DS version
				+FIELD_SETTINGS_Local_IP+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_DDNS+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_MyCloudNas+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_External_IP+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_Vlink_ID+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_NasAuthSid+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_LoginFirst+" INTEGER DEFAULT 0,"
				+FIELD_SETTINGS_RememberLoginFirst+" INTEGER DEFAULT 0,"
				+FIELD_SETTINGS_LastConnectType+" INTEGER DEFAULT 0,"
				+FIELD_SETTINGS_PORT_KeyInByUser+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_LoginMethod+" INTEGER DEFAULT 0,"
				+FIELD_SETTINGS_LoginUseHost+" TEXT DEFAULT '',"
				+FIELD_SETTINGS_NotRemindHgEnable+" INTEGER DEFAULT 0,"
				+FIELD_SETTINGS_NAS_ModelName+" TEXT DEFAULT '',"
				+ "PRIMARY KEY ("+FIELD_SETTINGS_NAS_Name+", "+FIELD_SETTINGS_IP+", "+FIELD_SETTINGS_UserID+" )"
				+")";
		// The thumbnail column is a NOT NULL BLOB, so a favorite cannot be inserted without image
		// bytes; Favorite_id is assigned by AUTOINCREMENT.
		sqlFavoriteWeb = "CREATE TABLE "+ TABLE_NAME_Favorite_web+" ("
				+FIELD_Favorite_id +" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT ,"
				+FIELD_Favorite_Web_Name +" TEXT NOT NULL ,"
				+FIELD_Favorite_Web_Url +" TEXT NOT NULL ,"
				+FIELD_Favorite_Thumbnail+" BLOB NOT NULL"
				+")";
		sqlDSEnvironment = "CREATE TABLE "+ TABLE_NAME_DSEnvironment+" ("
				+FIELD_Service_id +" INTEGER NOT NULL PRIMARY KEY ,"
				+FIELD_Service_Bt_Status +" TEXT NOT NULL ,"
				+FIELD_Service_Http_Status +" TEXT NOT NULL ,"
				+FIELD_Service_Ftp_Status+" TEXT NOT NULL"
				+" )";
		// Used by onCreate and by the case 5 upgrade step; because it has no IF NOT EXISTS,
		// running it on a file that already has this table would throw.
		sqlBtFileFolder = "CREATE TABLE "+ TABLE_NAME_BT_FileFolderInfo +" ("
				+FIELD_BT_FileFolder_Id +" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+FIELD_BT_FileFolder_Name +" TEXT NOT NULL ,"
				+FIELD_BT_FileFolder_Path +" TEXT NOT NULL ,"
				+FIELD_BT_FileFolder_Size +" TEXT NOT NULL, "
				+FIELD_BT_FileFolder_Time +" TEXT NOT NULL ,"
				+FIELD_BT_FileFolder_Category +" TEXT NOT NULL"
				+" )";
	}
	public final static String FIELD_BT_FileFolder_Id = "BT_FileFolder_Id";
	public final static String FIELD_BT_FileFolder_Name = "BT_FileFolder_Name";
	public final static String FIELD_BT_FileFolder_Path = "BT_FileFolder_Path";
	public final static String FIELD_BT_FileFolder_Size = "BT_FileFolder_Size";
	public final static String FIELD_BT_FileFolder_Time = "BT_FileFolder_Time";
	public final static String FIELD_BT_FileFolder_Category = "BT_FileFolder_Category";
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Must come first: every execSQL below reads a static field that setTableString assigns.
		setTableString();
		// None of the tables declares a foreign key, so the order of these twelve statements has
		// no effect on the result.
		db.execSQL(sqlPersonalProfile);
		db.execSQL(sqlMember);
		db.execSQL(sqlTaskInfo);
		db.execSQL(sqlHGTaskInfo);
		db.execSQL(sqlBTSearchInfo);
		db.execSQL(sqlSettings);
		db.execSQL(sqlFavoriteWeb);
		db.execSQL(sqlDSEnvironment);
		db.execSQL(sqlFirstEnterDs);
		db.execSQL(sqlBtDisclaimers);
		db.execSQL(sqlNowLoginUser);
		db.execSQL(sqlBtFileFolder);
	}

	/**
	 * SQLiteOpenHelper runs this inside a transaction and records the new version only if it
	 * returns normally, so an exception from any execSQL rolls the whole upgrade back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{	
		// Dropping these two tables throws away their rows on every upgrade; IF EXISTS stops the
		// drop from failing when a table is absent, and both are rebuilt after the switch.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_Member);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_BT_SEARCHInfo);
		
		// Required here because case 5 and the two rebuild statements after the switch use
		// sqlBtFileFolder, sqlMember and sqlBTSearchInfo.
		setTableString();
		
		
		// These three statements run only in case 1, but are built before the switch because case
		// labels cannot hold declarations that later cases would need.
		String sqlVersion1TaskInfo = "ALTER TABLE "+TABLE_NAME_TaskInfo + " ADD COLUMN Task_Insert_Id INTEGER DEFAULT NULL";
		String sqlVersion1SetInfo = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_HappyGetVersion TEXT DEFAULT NULL";
		String sqlVersion2SetInfo = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_DownloadStationVersion TEXT DEFAULT NULL";
		
		
		
		// cases fall through so every later migration step also runs
		switch(oldVersion)  
		{  
			// Example: with oldVersion 4, control enters at case 4 and runs the LoginUseHost,
			// BT_FileFolderInfo, NotRemindHgEnable and nas_modelName steps, skipping cases 1 to 3,
			// whose columns the file already has.
			case 1:
				db.execSQL(sqlVersion1TaskInfo);
				db.execSQL(sqlVersion1SetInfo);
				db.execSQL(sqlVersion2SetInfo);
			case 2: 
				// SQLite's ADD COLUMN fails if the column already exists, so each step must run
				// only for files that lack it, which entering the switch at oldVersion ensures.
				String sqlVersion3SettingsInfo1 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_Local_IP TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo2 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_DDNS TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo3 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_MyCloudNas TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo5 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_External_IP TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo6 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_Vlink_ID TEXT DEFAULT ''";
				db.execSQL(sqlVersion3SettingsInfo1);
				db.execSQL(sqlVersion3SettingsInfo2);
				db.execSQL(sqlVersion3SettingsInfo3);
				db.execSQL(sqlVersion3SettingsInfo5);
				db.execSQL(sqlVersion3SettingsInfo6);
			case 3:
				String sqlVersion3SettingsInfo7 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_NasAuthSid TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo8 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_LoginFirst INTEGER DEFAULT 0";
				String sqlVersion3SettingsInfo9 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_RememberLoginFirst INTEGER DEFAULT 0";
				String sqlVersion3SettingsInfo10 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_LastConnectType INTEGER DEFAULT 0";
				String sqlVersion3SettingsInfo11 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_PORT_KeyInByUser TEXT DEFAULT ''";
				String sqlVersion3SettingsInfo12 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_LoginMethod INTEGER DEFAULT 0";
				
				// These six columns use the same types and defaults as sqlSettings, so a file
				// upgraded from version 3 ends up with the same Settings shape as a new one.
				db.execSQL(sqlVersion3SettingsInfo7);
				db.execSQL(sqlVersion3SettingsInfo8);
				db.execSQL(sqlVersion3SettingsInfo9);
				db.execSQL(sqlVersion3SettingsInfo10);
				db.execSQL(sqlVersion3SettingsInfo11);
				db.execSQL(sqlVersion3SettingsInfo12);
				
			case 4:
				String sqlVersion3SettingsInfo13 = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_LoginUseHost TEXT DEFAULT ''";
				
				db.execSQL(sqlVersion3SettingsInfo13);
			case 5:
				// This step creates a new table rather than altering one, so older files get
				// BT_FileFolderInfo with the same definition as onCreate.
				db.execSQL(sqlBtFileFolder);
			case 6:
				String add_Settings_NotRemindHgEnable = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_NotRemindHgEnable INTEGER DEFAULT 0";
				db.execSQL(add_Settings_NotRemindHgEnable);
			case 7:
				String add_Settings_NAS_ModelName = "ALTER TABLE "+TABLE_NAME_Settings + " ADD COLUMN Settings_nas_modelName TEXT DEFAULT ''";
				db.execSQL(add_Settings_NAS_ModelName);
			// An oldVersion outside 1 to 7 runs no migration step and goes straight to the rebuild
			// below.
			default:  
		}
		// Recreates the two tables dropped at the start with their current definitions, so they
		// match onCreate whatever the old version was; they start empty.
		db.execSQL(sqlMember);
		db.execSQL(sqlBTSearchInfo);
	}
}
