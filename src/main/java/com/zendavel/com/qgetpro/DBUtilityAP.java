/*
 * Static helpers that read and write the app's local tables through the content provider, keeping
 * them in step with task lists fetched from the NAS and holding small per-app state. Task rows
 * follow a mark-and-sweep order: setTaskInfoConfirmFalse clears every Task_Confirm flag,
 * insertUpdateTaskInfo sets it back to 1 for each task still reported, and deleteTaskNotExistInDB
 * then removes rows left at 0; the HG task table uses the same three-step order. Completion checks
 * compare an incoming task with its stored row, so they must run before the upsert overwrites that
 * row, and a per-row notify flag lets a completion be reported only once. Settings rows are found
 * by NAS name, IP and user id, placed into SQL literals after sqliteEscape. Further tables hold
 * first-launch markers, the service status row, the search disclaimer answer, the current login,
 * favourites, search results and file listings.
 */
package com.zendavel.com.qgetpro;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zendavel.com.qgetpro.btfiles.FileInfo;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.dsdatatype.BTSearchInfo;
import com.zendavel.com.qgetpro.dsdatatype.DSEnvironmentInfo;
import com.zendavel.com.qgetpro.dsdatatype.TaskInfo;
import com.zendavel.com.qgetpro.fdatatype.FavoriteTaskInfo;
import com.zendavel.com.qgetpro.hgdatatype.HGTaskInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DBUtilityAP
{
	/**
	 * Values of Task_isNotify and HGTask_isNotify; a row is created with IS_NOT_NOTIFY and
	 * switched to IS_ALREADY_NOTIFY once its completion has been handled.
	 */
	final private static int IS_ALREADY_NOTIFY = 1;
	final private static int IS_NOT_NOTIFY = 0;
	/**
	 * Values of Task_Confirm and HGTask_confirm. The delete methods test the literal "=0", so
	 * IS_DIFFERENT_FROM_NAS must stay 0 or rows from an earlier sync will never be swept.
	 */
	final private static int IS_DIFFERENT_FROM_NAS = 0;
	final private static int IS_EQUIVALENT_TO_NAS = 1;
	/**
	 * Default stored in BtSearch_Disclaimers when isAgreeBtDisclaimers seeds an empty table; only
	 * the value 1 counts as agreement.
	 */
	final private static int IS_NOT_AGREE = 0;

	static ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	/**
	 * First step of a task sync: a null selection updates every row, marking all stored tasks as
	 * unconfirmed until insertUpdateTaskInfo sees them again.
	 */
	public static void setTaskInfoConfirmFalse(Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("Task_Confirm", IS_DIFFERENT_FROM_NAS);
		context.getContentResolver().update(QGProvider.uriTaskInfo, cv, null, null);
	}
	/**
	 * Upserts one Download Station task. Tries an insert first; if the provider reports an
	 * existing row, the same values go to updateTaskInfo keyed by Task_Id. isLast picks
	 * uriTaskInfo for the final task of a batch and uriTaskInfo_NoNotify for the rest.
	 */
	public static Uri insertUpdateTaskInfo(Context context, TaskInfo mTaskInfo, Boolean isLast)
	{
		ContentValues cv = new ContentValues();
		cv.put("Task_Insert_Id", Integer.valueOf(mTaskInfo.getInsertId()));
		cv.put("Task_Id", mTaskInfo.getID());
		cv.put("Task_Type_Id", mTaskInfo.gettypeID());
		cv.put("Task_Name", mTaskInfo.getname());
		cv.put("Task_Status", mTaskInfo.getstatus());
		cv.put("Task_dlRate", mTaskInfo.getdlRate());
		cv.put("Task_ulRate", mTaskInfo.getulRate());
		cv.put("Task_Rating", mTaskInfo.getrating());
		cv.put("Task_Size", mTaskInfo.getsize());
		cv.put("Task_DownloadSize", mTaskInfo.getdownloadSize());
		cv.put("Task_Progress", mTaskInfo.getprogress());
		cv.put("Task_FinishTime", mTaskInfo.getfinishTime());
		// Normalises the paused flag to "1" or "0": any value other than exactly "1" is stored as
		// "0", and a null value throws NullPointerException here.
		if (mTaskInfo.getisPaused().equals("1"))
			cv.put("Task_IsPaused", "1");
		else
			cv.put("Task_IsPaused", "0");
		cv.put("Task_QueuePosition", mTaskInfo.getqueuePosition());
		cv.put("Task_Type", mTaskInfo.gettype());
		cv.put("Task_ErrCode", mTaskInfo.geterrCode());
		cv.put("Task_User", mTaskInfo.getuser());
		// Marks the row as seen in this sync so deleteTaskNotExistInDB keeps it. The zeroed notify
		// flag only takes effect on a fresh insert, because updateTaskInfo strips it.
		cv.put("Task_Confirm", IS_EQUIVALENT_TO_NAS);
		cv.put("Task_isNotify", IS_NOT_NOTIFY);
	
		Uri resultUri;
		if (isLast)
		   resultUri = context.getContentResolver().insert(QGProvider.uriTaskInfo, cv);
		else
			resultUri = context.getContentResolver().insert(QGProvider.uriTaskInfo_NoNotify, cv);
		// A last path segment of -1 means the row already exists
		if (resultUri.getLastPathSegment().equals(String.valueOf(-1)))
			updateTaskInfo(context, cv, isLast);	
		// The insert result is returned even when the update path ran, so callers see a last
		// segment of -1 for tasks that already existed.
		return resultUri;
	}
	/**
	 * Updates the row whose Task_Id matches cv. It mutates the caller's ContentValues: Task_Id is
	 * removed because it is the key. Task_isNotify is removed so an existing row keeps its flag;
	 * without this, every sync would reset the flag to 0 and a finished task would be reported
	 * again.
	 */
	public static void updateTaskInfo(Context context, ContentValues cv, Boolean isLast)
	{
		String colID_ID = cv.getAsString("Task_Id");
		String where = "Task_Id" + "=?";
		String[] whereArgs = {String.valueOf(colID_ID)};
		cv.remove("Task_Id");
		cv.remove("Task_isNotify");
		if (isLast)
		    context.getContentResolver().update(QGProvider.uriTaskInfo, cv, where, whereArgs);
		else
			context.getContentResolver().update(QGProvider.uriTaskInfo_NoNotify, cv, where, whereArgs);
	}

	/**
	 * Returns true only when the incoming task has status "5" or "6" and the stored row either
	 * does not exist or still has status 1 to 4. Example: stored "2", incoming "5" gives true;
	 * stored "5", incoming "5" gives false, so a task already seen as done is not reported twice.
	 * Call it before insertUpdateTaskInfo replaces the stored status.
	 */
	public static Boolean isTaskCompleteCompare(Context context, TaskInfo mTaskInfo)
	{
		Boolean isTaskComplete = false;
		if (mTaskInfo.getstatus().equals("5") || mTaskInfo.getstatus().equals("6"))
		{
			Cursor storedRow, unfinishedRow;
			String where = "Task_Id" + "=?";
			String[] whereArgs = {String.valueOf(mTaskInfo.getID())};
			String[] projection = {"Task_Name"};
			storedRow = context.getContentResolver().query(QGProvider.uriTaskInfo, projection, where, whereArgs, null);
			if(storedRow.getCount()==0)
			{
				isTaskComplete = true;
				storedRow.close();
			}
			else
			{
				// Status values are compared as quoted text, matching how insertUpdateTaskInfo
				// stores them from the getter strings.
				String where1 = "(Task_Status" + " ='1' or " + "Task_Status" + " ='2' or "
						+ "Task_Status" + " ='3' or " + "Task_Status" + "=" + "'4')"
						+ " and " + "Task_Id" + "=?";
				unfinishedRow = context.getContentResolver().query(QGProvider.uriTaskInfo, projection, where1, whereArgs, null);
				if(unfinishedRow.getCount()!=0)
				{
					isTaskComplete = true;
					storedRow.close();
					unfinishedRow.close();
				}
				storedRow.close();
				unfinishedRow.close();
			}
		}
		return isTaskComplete;
	}
	/**
	 * Final step of the sync: removes every task row not re-confirmed since
	 * setTaskInfoConfirmFalse and returns how many were deleted.
	 */
	public static int deleteTaskNotExistInDB(Context context)
	{
		String where = "Task_Confirm" + "=0";
		return context.getContentResolver().delete(QGProvider.uriTaskInfo, where, null);
	}
	/**
	 * Reads the stored notify flag for the task's Task_Id. A null cursor, a missing row or any
	 * value other than IS_ALREADY_NOTIFY all give false.
	 */
	public static Boolean isTaskAlreadyNotify(Context context, TaskInfo mTaskInfo)
	{
		Cursor c;
		Boolean isAlreadyNotify = false;
		String where = "Task_Id" + "=?";
		String[] whereArgs = {String.valueOf(mTaskInfo.getID())};
		String[] projection = {"Task_isNotify"};
		c = context.getContentResolver().query(QGProvider.uriTaskInfo, projection, where, whereArgs, null);
		if (c == null)
			isAlreadyNotify = false;
		else if (c.getCount() == 0)
		{
			c.close();
			isAlreadyNotify = false;
		}		
		else
		{
			c.moveToFirst(); 
			if (c.getInt(c.getColumnIndex("Task_isNotify")) == IS_ALREADY_NOTIFY)
			{
				c.close();
				isAlreadyNotify = true;
			}
			else
			{
				c.close();
				isAlreadyNotify = false;
			}
		}
		return isAlreadyNotify;
	}
	/**
	 * Records that the completion of this task was handled, so later isTaskAlreadyNotify calls
	 * return true until the row is deleted or re-inserted. The write goes through the NoNotify
	 * URI.
	 */
	public static void setTaskAlreadyNotify(Context context, TaskInfo mTaskInfo)
	{
		ContentValues values = new ContentValues();
		values.put("Task_isNotify", IS_ALREADY_NOTIFY);
		String where = "Task_Id" + "=?";
		String[] whereArgs = {String.valueOf(mTaskInfo.getID())};
		
		context.getContentResolver().update(QGProvider.uriTaskInfo_NoNotify, values, where, whereArgs);
	}

	/**
	 * HG counterpart of setTaskInfoConfirmFalse: clears HGTask_confirm on every row before a sync
	 * pass.
	 */
	public static void setHGTaskInfoConfirmFalse(Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("HGTask_confirm", IS_DIFFERENT_FROM_NAS);
		context.getContentResolver().update(QGProvider.uriHGTaskInfo, cv, null, null);
	}
	/**
	 * Upserts one HG task keyed by HGTask_tid, with the same insert-then-update flow and isLast
	 * URI choice as insertUpdateTaskInfo.
	 */
	public static Uri insertUpdateHGTaskInfo(Context context, HGTaskInfo mTaskInfo, Boolean isLast)
	{
		ContentValues cv = new ContentValues();
		cv.put("HGTask_tid", mTaskInfo.getTid());
		cv.put("HGTask_srcType", mTaskInfo.getsrcType());
		cv.put("HGTask_owner", mTaskInfo.getowner());
		cv.put("HGTask_playlist", mTaskInfo.getplaylist());
		cv.put("HGTask_name", mTaskInfo.getname());
		cv.put("HGTask_srcUrl", mTaskInfo.getsrcUrl());
		cv.put("HGTask_cover", mTaskInfo.getcover());
		cv.put("HGTask_added_time", mTaskInfo.getadded_time());
		cv.put("HGTask_status", mTaskInfo.getstatus());
		cv.put("HGTask_size", mTaskInfo.getsize());
		cv.put("HGTask_dlSize", mTaskInfo.getdlSize());
		cv.put("HGTask_time", mTaskInfo.gettime());
		cv.put("HGTask_subTaskOk", mTaskInfo.getsubTaskOk());
		cv.put("HGTask_subTaskFail", mTaskInfo.getsubTaskFail());
		cv.put("HGTask_subTaskTotal", mTaskInfo.getsubTaskTotal());
		cv.put("HGTask_percent", mTaskInfo.getpercent());
		cv.put("HGTask_err_msg", mTaskInfo.geterr_msg());
		cv.put("HGTask_confirm", IS_EQUIVALENT_TO_NAS);
		cv.put("HGTask_isNotify", IS_NOT_NOTIFY);
		cv.put("HGTask_quality", mTaskInfo.getQuality());
		
		Uri resultUri;
		if (isLast)
			resultUri = context.getContentResolver().insert(QGProvider.uriHGTaskInfo, cv);
		else
			resultUri = context.getContentResolver().insert(QGProvider.uriHGTaskInfo_NoNotify, cv);
		// A last path segment of -1 means the row already exists
		if (resultUri.getLastPathSegment().equals(String.valueOf(-1)))
			updateGHTaskInfo(context, cv, isLast);
		return resultUri;
	}
	/**
	 * Mutates cv like updateTaskInfo: it drops the key column and HGTask_isNotify, so an existing
	 * row keeps its notify flag across syncs.
	 */
	public static void updateGHTaskInfo(Context context, ContentValues cv, Boolean isLast)
	{
		String colID_TID = cv.getAsString("HGTask_tid");
		String where = "HGTask_tid" + "=?";
		String[] whereArgs = {String.valueOf(colID_TID)};
		cv.remove("HGTask_tid");
		cv.remove("HGTask_isNotify");
		if (isLast)
		   context.getContentResolver().update(QGProvider.uriHGTaskInfo, cv, where, whereArgs);
		else
			context.getContentResolver().update(QGProvider.uriHGTaskInfo_NoNotify, cv, where, whereArgs);
	}
	/**
	 * For HG tasks, only status "4" counts as complete. Returns true when the incoming status is
	 * "4" and the stored row is missing or has any other status. Example: stored "1", incoming "4"
	 * gives true; stored "4", incoming "4" gives false.
	 */
	public static Boolean isHGTaskCompleteCompare(Context context, HGTaskInfo mTaskInfo)
	{
		Boolean isTaskComplete = false;
		if (mTaskInfo.getstatus().equals("4"))
		{
			Cursor storedRow, unfinishedRow;
			String where = "HGTask_tid" + "=?";
			String[] whereArgs = {String.valueOf(mTaskInfo.getTid())};
			String[] projection = {"HGTask_tid"};
			storedRow = context.getContentResolver().query(QGProvider.uriHGTaskInfo, projection, where, whereArgs, null);
			storedRow.moveToFirst();
			if(storedRow.getCount()==0)
			{
				isTaskComplete = true;
				storedRow.close();
			}
			else
			{
				String where1 = "HGTask_status" + "<>'4' and " + "HGTask_tid"
						+ "=?";
				String[] projection_complete = {"HGTask_name"};
				unfinishedRow = context.getContentResolver().query(QGProvider.uriHGTaskInfo, projection_complete, where1, whereArgs, null);
				unfinishedRow.moveToFirst();
				if(unfinishedRow.getCount()!=0)
				{
					isTaskComplete = true;
					storedRow.close();
					unfinishedRow.close();
				}
				storedRow.close();
				unfinishedRow.close();
			}
		}
		return isTaskComplete;
	}

	/**
	 * Deletes HG rows whose HGTask_confirm is still 0 after a sync pass and returns the count.
	 */
	public static int deleteHGnotExistInDB(Context context)
	{
		String where = "HGTask_confirm" + "=0";
		return context.getContentResolver().delete(QGProvider.uriHGTaskInfo, where, null);
	}
	/**
	 * Same lookup as isTaskAlreadyNotify, keyed by HGTask_tid; a null cursor or missing row gives
	 * false.
	 */
	public static Boolean isHGAlreadyNotify(Context context, HGTaskInfo mTaskInfo)
	{
		Cursor c;
		Boolean isAlreadyNotify = false;
		String where = "HGTask_tid" + "=?";
		String[] whereArgs = {String.valueOf(mTaskInfo.getTid())};
		String[] projection = {"HGTask_isNotify"};
		c = context.getContentResolver().query(QGProvider.uriHGTaskInfo, projection, where, whereArgs, null);
		if (c == null)
			isAlreadyNotify = false;
		else if (c.getCount() == 0)
		{
			c.close();
			isAlreadyNotify = false;
		}		
		else 
		{
			c.moveToFirst();
			if (c.getInt(c.getColumnIndex("HGTask_isNotify")) == IS_ALREADY_NOTIFY)
			{
				c.close();
				isAlreadyNotify = true;
			}
			else
			{
				c.close();
				isAlreadyNotify = false;
			}
		}
		return isAlreadyNotify;
	}
	/**
	 * Marks the HG task's completion as handled through the NoNotify URI.
	 */
	public static void setHGTaskAlreadyNotify(Context context, HGTaskInfo mTaskInfo)
	{
		ContentValues values = new ContentValues();
		values.put("HGTask_isNotify", IS_ALREADY_NOTIFY);
		String where = "HGTask_tid" + "=?";
		String[] whereArgs = {String.valueOf(mTaskInfo.getTid())};
		context.getContentResolver().update(QGProvider.uriHGTaskInfo_NoNotify, values, where, whereArgs);
	}
	/**
	 * Returns true only on the call that finds the First_Enter_Ds table empty. That call also
	 * inserts a row with value 1, so every later call returns false for as long as the row exists.
	 */
	public static Boolean isFirstEnterDs(Context context)
	{
		Boolean isFirstEnterDs = false;
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriFirstEnterDs, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() == 0)
		{
			ContentValues cv = new ContentValues();
			cv.put("First_Enter_Ds", 1);
			context.getContentResolver().insert(QGProvider.uriFirstEnterDs, cv);
			Cursor cur = context.getContentResolver().query(QGProvider.uriFirstEnterDs, null, null, null, null);
			cur.moveToFirst();
			isFirstEnterDs = true;
			cur.close();
			c.close();
		}
		else
		{
			c.close();
		}
		return isFirstEnterDs;
	}
	/**
	 * Adds a favourite row from the title, URL and thumbnail. No duplicate check is made here.
	 */
	public static Uri insertFavoriteTaskInfo(Context context, FavoriteTaskInfo mTaskInfo)
	{
		ContentValues cv = new ContentValues();
		cv.put("Favorite_Web_Name", mTaskInfo.getTitle());
		cv.put("Favorite_Web_Url", mTaskInfo.getUrl());
		cv.put("Favorite_Thumbnail", mTaskInfo.getThumb());
		return context.getContentResolver().insert(QGProvider.uriFavoriteweb, cv);
	}
	/**
	 * Changes the URL of every favourite whose name equals title. The title is escaped and quoted
	 * into the selection; a null title becomes the literal text 'null'. An SQLiteException from
	 * the update is caught and dropped, so the caller is not told when the row is left unchanged.
	 */
	public static void updateFavoriteTaskInfo(Context context, String title, String url)
	{
		Cursor cur = context.getContentResolver().query(QGProvider.uriFavoriteweb, null, null, null, null);
		cur.moveToFirst();
		while(cur.moveToNext())
		{

		}
		cur.close();
		String where = "Favorite_Web_Name" + " = " + "'" + (title == null ? null : sqliteEscape(title)) + "'";
		ContentValues cv = new ContentValues();
		cv.put("Favorite_Web_Url", url);
		try
		{
			context.getContentResolver().update(QGProvider.uriFavoriteweb, cv, where, null);
		}
		catch(SQLiteException e)
		{

		}
		cur = context.getContentResolver().query(QGProvider.uriFavoriteweb, null, null, null, null);
		cur.moveToFirst();
		while(cur.moveToNext())
		{

		}
		cur.close();
	}
	
	/**
	 * Stores one search result. Integer.valueOf turns the seed count into an Integer before
	 * storing, so getBtInfoDataBySort's BT_seeds DESC order compares numbers.
	 */
	public static Uri insertBTSearchInfo(Context context, BTSearchInfo mBtInfo)
	{
		ContentValues cv = new ContentValues();
		cv.put("BT_Name", mBtInfo.getBT_Name());
		cv.put("BT_Time", mBtInfo.getBT_Time());
		cv.put("BT_category", mBtInfo.getBT_category());
		cv.put("BT_size", mBtInfo.getBT_size());
		cv.put("BT_src", mBtInfo.getBT_src());
		cv.put("BT_seeds", Integer.valueOf(mBtInfo.getBT_seeds()));
		cv.put("BT_peers", mBtInfo.getBT_peers());
		cv.put("BT_enclosure_url", mBtInfo.getBT_enclosure_url());
		cv.put("BT_link", mBtInfo.getBT_link());
		return context.getContentResolver().insert(QGProvider.uriBTSearchInfo, cv);
	}
	/**
	 * Issues raw SQL by appending it to uriRawQuery. datetime() orders by the text written in
	 * updateSettingsMotifyTime, newest first; rows whose time is null or unparseable become NULL
	 * and sort last. The caller owns and must close the cursor.
	 */
	public static Cursor getAllSettingsCursor(Context context)
	{
		String sql = "SELECT *  from " + "Settings" + " order by datetime(Settings_LastMotifyTime) DESC";
		Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
		return context.getContentResolver().query(url, null, null, null, null);
	}
	/**
	 * Stamps the matching Settings row with the current local time as "yyyy-MM-dd HH:mm:ss", a
	 * form SQLite's datetime() parses. String.valueOf turns a null host or user into the text
	 * "null", but a null nasName throws inside sqliteEscape.
	 */
	public static void updateSettingsMotifyTime(Context context, String nasName, String nasHost, String userName)
	{
		nasHost = sqliteEscape(String.valueOf(nasHost));
		userName = sqliteEscape(String.valueOf(userName));
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(c.getTime()); 
		String selection = "Settings_NAS_Name" +" = " + "'" + DBUtilityAP.sqliteEscape(nasName) + "'" + " and "
		+ "Settings_IP" + " = " + "'" + nasHost + "'" +  " and "
		+ "Settings_UserID" + " = " + "'" + userName + "'";
		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_LastMotifyTime", formattedDate);
		context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, null);
		Cursor cur = context.getContentResolver().query(QGProvider.uriSettings, null, selection, null, null);
		cur.moveToFirst();
		cur.close();
	}
	/**
	 * Inserts the caller's Settings row as given; the provider decides what happens on duplicates.
	 */
	public static Uri insertSettings(Context context, ContentValues cv)
	{
		 return  context.getContentResolver().insert(QGProvider.uriSettings, cv);
	}
	/**
	 * Wipes the whole task table. Static synchronized methods lock DBUtilityAP.class, so this and
	 * deleteHGTaskInfoTable never run at the same time as each other.
	 */
	synchronized public static int deleteTaskInfoTable(Context context)
	{
		return context.getContentResolver().delete(QGProvider.uriTaskInfo, null, null);
	}
	synchronized public static int deleteHGTaskInfoTable(Context context)
	{
		return context.getContentResolver().delete(QGProvider.uriHGTaskInfo, null, null);
	}
	/**
	 * Deletes every stored search result and returns the count; this is usually done before a new
	 * search is inserted.
	 */
	public static int deleteBTSearchInfoTable(Context context)
	{
		return context.getContentResolver().delete(QGProvider.uriBTSearchInfo, null, null);
	}

    /**
     * filter is passed unchanged as the where clause, so null deletes every favourite, and any
     * literals in it must already be escaped.
     */
    public static int deleteFavoriteInfoTable(Context context,String filter)
	{
		return context.getContentResolver().delete(QGProvider.uriFavoriteweb,filter, null);
	}
	/**
	 * Sums the rows with progress below 100 in both task tables. Example: 3 task rows under 100
	 * plus 2 HG rows under 100 gives 5.
	 */
	public static int getUnFinishedTaksCnt(Context context)
	{
		Cursor cursor = null;
		String dsFilter = "Task_Progress" +  " < 100";
		String hgFilter =  "HGTask_percent" + " < 100";
		int dsUnFinishedTaskCnt;
		int hgUnFinishedTaskCnt;
		cursor = context.getContentResolver().query(QGProvider.uriTaskInfo, null, dsFilter, null, null);		
		dsUnFinishedTaskCnt = cursor.getCount();
		cursor.close();
		cursor = context.getContentResolver().query(QGProvider.uriHGTaskInfo, null, hgFilter, null, null);
		hgUnFinishedTaskCnt = cursor.getCount();
		cursor.close();		
		return dsUnFinishedTaskCnt+hgUnFinishedTaskCnt;
	}
	public static int getUnDsFinishedTaksCnt(Context context)
	{
		Cursor cursor = null;
		String dsFilter = "Task_Progress" +  " < 100";
		int dsUnFinishedTaskCnt;
		cursor = context.getContentResolver().query(QGProvider.uriTaskInfo, null, dsFilter, null, null);
		dsUnFinishedTaskCnt = cursor.getCount();
		cursor.close();
		return dsUnFinishedTaskCnt;
	}
	public static int getUnHgFinishedTaksCnt(Context context)
	{
		Cursor cursor = null;
		String hgFilter =  "HGTask_percent" + " < 100";
		int hgUnFinishedTaskCnt;
		cursor = context.getContentResolver().query(QGProvider.uriHGTaskInfo, null, hgFilter, null, null);
		hgUnFinishedTaskCnt = cursor.getCount();
		cursor.close();
		return hgUnFinishedTaskCnt;
	}
	/**
	 * Returns the URL column of every FavoriteWeb row, in the order the raw query yields them; the
	 * list is empty when there are no favourites.
	 */
	public static ArrayList<String> getFavoriteLink(Context context)
	{
		int columnIndex = 0;
		ArrayList<String> list = new ArrayList<String>();
		String sql = "SELECT * "+ " " + " from "+ "FavoriteWeb" ;
		Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver()
				.query(url, null, null, null, null);
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			columnIndex =cur.getColumnIndex("Favorite_Web_Url");
			for (int i = 0; i < cur.getCount(); i++) {
				list.add(cur.getString(columnIndex));
				cur.moveToNext();
			}
		}
		cur.close();
		return list;
	}
	
	/**
	 * Writes a First_Enter marker row through uriEntry and returns the provider's insert URI.
	 */
	public static Uri insertFirstEnter(Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("First_Enter", 1);
		return context.getContentResolver().insert(QGProvider.uriEntry, cv);
	}
	/**
	 * Returns true while the PersonalProfile table has no rows, and false once any row exists.
	 */
	public static boolean getIsFirstEnter(Context context) 
	{
		boolean ret = false;
		String sql = "SELECT * "+ "from "
				+ "PersonalProfile";
		Uri url = Uri.parse(QGProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(url, null, null, null,
				null);
		if (cur.getCount() == 0) 
			ret = true;
		return ret;
	}
	
	/**
	 * Keeps a single service-status row, fixed at Service_id 1. If the insert reports an existing
	 * row, Service_id is removed from cv and the other columns update that row.
	 */
	public static Uri insertUpdateDSEnvironment(Context context, DSEnvironmentInfo dsEnInfo)
	{
		ContentValues cv = new ContentValues();
		cv.put("Service_id", 1);
		cv.put("Service_Bt_Status", dsEnInfo.getBtStatus());
		cv.put("Service_Http_Status", dsEnInfo.getHttpStatus());
		cv.put("Service_Ftp_Status", dsEnInfo.getFtpStatus());
	
		Uri mUri = context.getContentResolver().insert(QGProvider.uriDSEnvironment, cv);
		if (mUri.getLastPathSegment().equals(String.valueOf(-1)))
		{
			String where = "Service_id" + "= 1";
			cv.remove("Service_id");
			context.getContentResolver().update(QGProvider.uriDSEnvironment, cv, where, null);
		}
		return mUri;
	}
	
	/**
	 * Returns the BT status from the first row, or the text "no data" when the table is empty;
	 * callers must check for that text.
	 */
	public static String getDSEnvironmentBTStatus(Context context)
	{
		String mBtStatus;
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriDSEnvironment, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() == 0)
		{
			mBtStatus = "no data";
			c.close();
		}
		else
		{
			mBtStatus = c.getString(c.getColumnIndex("Service_Bt_Status"));
			c.close();
		}
		return mBtStatus;
	}
	
	/**
	 * Exactly one row: true only if BtSearch_Disclaimers is 1. No rows: seeds a row with
	 * IS_NOT_AGREE and returns false. More than one row: returns false without reading any value.
	 */
	public static Boolean isAgreeBtDisclaimers(Context context)
	{
		Boolean isDisclaimers = false;
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriBtDisclaimers, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() == 1)
		{
			if (c.getInt(c.getColumnIndex("BtSearch_Disclaimers")) == 1)
			{
				isDisclaimers = true;
				c.close();
			}
			else
			{
				isDisclaimers = false;
				c.close();
			}
		}
		else
		{		
			if (c.getCount() == 0)
			{
				ContentValues cv = new ContentValues();
				cv.put("BtSearch_Disclaimers", IS_NOT_AGREE);
				context.getContentResolver().insert(QGProvider.uriBtDisclaimers, cv);
				Cursor cur = context.getContentResolver().query(QGProvider.uriBtDisclaimers, null, null, null, null);
				cur.moveToFirst();
				cur.close();
			}
			isDisclaimers = false;
			c.close();
		}
		return isDisclaimers;		
	}
	/**
	 * A null selection applies cv to every disclaimer row.
	 */
	public static void updateBtDisclaimers(Context context, ContentValues c)
	{
		context.getContentResolver().update(QGProvider.uriBtDisclaimers, c, null, null);
		Cursor cur = context.getContentResolver().query(QGProvider.uriBtDisclaimers, null, null, null, null);
		cur.moveToFirst();
		cur.close();
	}

	/**
	 * Builds one map per search result, sorted by seeds with the most first, using the keys Name,
	 * Time, Size, Seed, Src and Url. The first row is read before the loop because moveToNext in
	 * the loop moves past it; the result is empty when there are no rows.
	 */
	public static ArrayList<HashMap<String, String>> getBtInfoDataBySort(Context context)
	{
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
		String orderby = "BT_seeds" + " DESC";
		Cursor cur = context.getContentResolver().query(QGProvider.uriBTSearchInfo, null, null, null, orderby);
		if (cur.getCount() > 0)
		{
			cur.moveToFirst();
			HashMap<String, String> item = new HashMap<String, String>();
		    item.put("Name", cur.getString(cur.getColumnIndex("BT_Name")));
			item.put("Time", cur.getString(cur.getColumnIndex("BT_Time")));
			item.put("Size", cur.getString(cur.getColumnIndex("BT_size")));
			item.put("Seed", cur.getString(cur.getColumnIndex("BT_seeds")));
			item.put("Src", cur.getString(cur.getColumnIndex("BT_src")));
			item.put("Url", cur.getString(cur.getColumnIndex("BT_enclosure_url")));
			mList.add(item);
		
			while(cur.moveToNext())
			{
				HashMap<String, String> itemMap = new HashMap<String, String>();
				itemMap.put("Name", cur.getString(cur.getColumnIndex("BT_Name")));
				itemMap.put("Time", cur.getString(cur.getColumnIndex("BT_Time")));
				itemMap.put("Size", cur.getString(cur.getColumnIndex("BT_size")));
				itemMap.put("Seed", cur.getString(cur.getColumnIndex("BT_seeds")));
				itemMap.put("Src", cur.getString(cur.getColumnIndex("BT_src")));
				itemMap.put("Url", cur.getString(cur.getColumnIndex("BT_enclosure_url")));
				mList.add(itemMap);
			}
			
		}
		cur.close();
		return mList;
	}

	/**
	 * Keeps at most one current-login row written through this path: it inserts when the table is
	 * empty and otherwise updates by NowLogin_ID. When a row exists, cv must carry NowLogin_ID, or
	 * the where argument becomes the text "null".
	 */
	public static void insertUpdateNowLoginUser(Context context, ContentValues cv)
	{
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriNowLoginUser, null, null, null, null);
		if (c.getCount() == 0)
			context.getContentResolver().insert(QGProvider.uriNowLoginUser, cv);
		else
       		updateNowLoginUser(context, cv);
		c = context.getContentResolver().query(QGProvider.uriNowLoginUser, null, null, null, null);
		if (c.getCount() != 0)
			c.moveToFirst();
		c.close();
	}
	/**
	 * Mutates the caller's cv by removing NowLogin_ID, which is used only as the key of the
	 * update.
	 */
	public static void updateNowLoginUser(Context context, ContentValues cv)
	{
		String nowLoginId = cv.getAsString("NowLogin_ID");
		String where = "NowLogin_ID" + " = ?";
		String[] whereArgs = {String.valueOf(nowLoginId)};
		cv.remove("NowLogin_ID");
		context.getContentResolver().update(QGProvider.uriNowLoginUser, cv, where, whereArgs);
	}
	/**
	 * Joins the current-login row to its Settings row on NAS name, IP and user id, and returns the
	 * Settings columns plus four login columns under FIELD_ keys. If either row is missing, the
	 * map is empty. A null NowLogin_NasName throws in sqliteEscape, while null IP or user id
	 * become the text "null".
	 */
	public static HashMap<String, String> getNowLoginUser(Context context)
	{
		HashMap<String, String> item = new HashMap<String, String> ();
		Cursor cur = context.getContentResolver().query(QGProvider.uriNowLoginUser, null, null, null, null);
		if (cur != null && cur.getCount() > 0)
		{
			cur.moveToFirst();
			
			String nasName = cur.getString(cur.getColumnIndex("NowLogin_NasName"));
			String IP = cur.getString(cur.getColumnIndex("NowLogin_IP"));
			String userID = cur.getString(cur.getColumnIndex("NowLogin_UserID"));
			String hgIsReady = cur.getString(cur.getColumnIndex("NowLogin_HGisReady"));
			String allCookies = cur.getString(cur.getColumnIndex("NowLogin_AllCookies"));
			String phpSessionID = cur.getString(cur.getColumnIndex("NowLogin_PhpSessionID"));
			String hg2 = cur.getString(cur.getColumnIndex("NowLogin_HG2"));
			IP = sqliteEscape(String.valueOf(IP));
			userID = sqliteEscape(String.valueOf(userID));
			nasName = sqliteEscape(nasName); 
			String where = "Settings_NAS_Name" + " = " + "'" + nasName + "'" + " and "
	                   + "Settings_IP" + " = " + "'" + IP + "'" +  " and "
	                   + "Settings_UserID" + " = " + "'" + userID + "' ";
			Cursor c = context.getContentResolver().query(QGProvider.uriSettings, null, where, null, null);
			if (c != null && c.getCount() != 0)
			{
				c.moveToFirst();
				item.put("FIELD_SETTINGS_NAS_Name", c.getString(c.getColumnIndex("Settings_NAS_Name")));
				item.put("FIELD_SETTINGS_IP", c.getString(c.getColumnIndex("Settings_IP")));
				item.put("FIELD_SETTINGS_UserID", c.getString(c.getColumnIndex("Settings_UserID")));
				item.put("FIELD_SETTINGS_PWD", c.getString(c.getColumnIndex("Settings_PWD")));
				item.put("FIELD_SETTINGS_PORT", c.getString(c.getColumnIndex("Settings_PORT")));
				item.put("FIELD_SETTINGS_HG_PLAYLIST", c.getString(c.getColumnIndex("Settings_HG_PLAYLIST")));
				item.put("FIELD_SETTINGS_ServerID", c.getString(c.getColumnIndex("Settings_ServerID")));
				item.put("FIELD_SETTINGS_SSL", c.getString(c.getColumnIndex("Settings_SSL")));
				item.put("FIELD_SETTINGS_WebDavPort", c.getString(c.getColumnIndex("Settings_WebDavPort")));
				item.put("FIELD_SETTINGS_RememberPwd", c.getString(c.getColumnIndex("Settings_RememberPwd")));
				item.put("FIELD_SETTINGS_AuthSid", c.getString(c.getColumnIndex("Settings_AuthSid")));
				item.put("FIELD_SETTINGS_HGVersion", c.getString(c.getColumnIndex("Settings_HappyGetVersion")));
				item.put("FIELD_SETTINGS_DSVersion", c.getString(c.getColumnIndex("Settings_DownloadStationVersion")));
				item.put("FIELD_SETTINGS_NasAuthSid", c.getString(c.getColumnIndex("Settings_NasAuthSid")));
				item.put("FIELD_SETTINGS_LoginMethod", c.getString(c.getColumnIndex("Settings_LoginMethod")));
				item.put("FIELD_SETTINGS_Local_IP", c.getString(c.getColumnIndex("Settings_Local_IP")));
				item.put("FIELD_SETTINGS_DDNS", c.getString(c.getColumnIndex("Settings_DDNS")));
				item.put("FIELD_SETTINGS_MyCloudNas", c.getString(c.getColumnIndex("Settings_MyCloudNas")));
				item.put("FIELD_SETTINGS_External_IP", c.getString(c.getColumnIndex("Settings_External_IP")));
				item.put("FIELD_SETTINGS_LoginUseHost", c.getString(c.getColumnIndex("Settings_LoginUseHost")));
				item.put("FIELD_SETTINGS_LoginFirst", c.getString(c.getColumnIndex("Settings_LoginFirst")));
				item.put("FIELD_SETTINGS_RememberLoginFirst", c.getString(c.getColumnIndex("Settings_RememberLoginFirst")));
				item.put("FIELD_SETTINGS_LastConnectType", c.getString(c.getColumnIndex("Settings_LastConnectType")));
				item.put("FIELD_SETTINGS_PORT_KeyInByUser", c.getString(c.getColumnIndex("Settings_PORT_KeyInByUser")));
				item.put("FIELD_NowLogin_HGisReady", hgIsReady);
				item.put("FIELD_NowLogin_AllCookies", allCookies);
				item.put("FIELD_NowLogin_PhpSessionID", phpSessionID);
				item.put("FIELD_NowLogin_HG2", hg2);
			}
			c.close();
		}
		cur.close();		
		return item;
	}
	/**
	 * Returns true when the task table has no rows.
	 */
	public static Boolean isTaskInfoTableClean(Context context)
	{
		Boolean isTableClean = false;
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriTaskInfo, null, null, null, null);
		if (c.getCount() == 0)
		{
			isTableClean = true;
			c.close();
		}
		else
		{
			isTableClean = false;
			c.close();
		}
		return isTableClean;
	}
	/**
	 * Returns true when the HG task table has no rows.
	 */
	public static Boolean isHGTaskInfoClean(Context context)
	{
		Boolean isHGTableClean = false;
		Cursor c;
		c = context.getContentResolver().query(QGProvider.uriHGTaskInfo, null, null, null, null);
		if (c.getCount() == 0)
		{
			isHGTableClean = true;
			c.close();
		}
		else
		{
			isHGTableClean = false;
			c.close();
		}
		return isHGTableClean;
	}
	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	public static String sqliteEscape(String keyWord)
	{
		return keyWord.replace("'", "''");
	}
	/**
	 * where is used as raw SQL with no arguments, so callers must escape any literals in it; the
	 * caller closes the returned cursor.
	 */
	public static Cursor getDsTaskInfoData(Context context, String where)
	{
		return context.getContentResolver().query(QGProvider.uriTaskInfo, null, where, null, null);
	}
	
	/**
	 * Writes hgVersion into the Settings row found by name, host and user id. The arguments come
	 * in the order nasName, nasHost, userName, unlike updateSettings and getSettings.
	 */
	public static void updateSettingsHGVersion(Context context, String nasName, String nasHost, String userName, String hgVersion)
	{
		nasHost = sqliteEscape(String.valueOf(nasHost));
		userName = sqliteEscape(String.valueOf(userName));
		String selection = "Settings_NAS_Name"
				+ " = " + "'" + DBUtilityAP.sqliteEscape(nasName) + "'" + " and "
				+ "Settings_IP" + " = " + "'" + nasHost + "'" + " and " 
				+ "Settings_UserID" + " = " + "'" + userName + "'";

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_HappyGetVersion", hgVersion);
		context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, null);

		Cursor cur = context.getContentResolver().query(QGProvider.uriSettings, null, selection, null, null);
		if (cur != null)
		{
			if (cur.getCount() != 0)
				cur.moveToFirst();
		}
		cur.close();
	}
	
	/**
	 * Same as updateSettingsHGVersion but writes Settings_DownloadStationVersion.
	 */
	public static void updateSettingsDSVersion(Context context, String nasName, String nasHost, String userName, String dsVersion)
	{
		nasHost = sqliteEscape(String.valueOf(nasHost));
		userName = sqliteEscape(String.valueOf(userName));
		String selection = "Settings_NAS_Name"
				+ " = " + "'" + DBUtilityAP.sqliteEscape(nasName) + "'" + " and "
				+ "Settings_IP" + " = " + "'" + nasHost + "'" + " and "
			    + "Settings_UserID" + " = " + "'" + userName + "'";

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_DownloadStationVersion", dsVersion);
		context.getContentResolver().update(QGProvider.uriSettings, settingsCV, selection, null);

		Cursor cur = context.getContentResolver().query(QGProvider.uriSettings, null, selection, null, null);
		if (cur != null)
		{
			if (cur.getCount() != 0)
				cur.moveToFirst();
		}
		cur.close();
	}
	/**
	 * Takes its arguments in the order nasUrl, userName, nasName. Each is escaped without
	 * String.valueOf, so any null argument throws NullPointerException.
	 */
	public static void updateSettings(Context context, String nasUrl, String userName, String nasName, ContentValues cv)
	{
		nasName = sqliteEscape(nasName);
		nasUrl = sqliteEscape(nasUrl);
		userName = sqliteEscape(userName);
		String selection = "Settings_NAS_Name" +" = " + "'" + nasName + "'" + " and "
		+ "Settings_IP" + " = " + "'" + nasUrl + "'" + " and "
		+ "Settings_UserID" + " = " + "'" + userName + "'";
		context.getContentResolver().update(QGProvider.uriSettings, cv, selection, null);
	}

	/**
	 * Same selection as updateSettings; it returns the open cursor, which the caller must close.
	 */
	public static Cursor getSettings(Context context, String nasUrl, String userName, String nasName)
	{
		nasName = sqliteEscape(nasName);
		nasUrl = sqliteEscape(nasUrl);
		userName = sqliteEscape(userName);
		String selection = "Settings_NAS_Name" +" = " + "'" + nasName + "'" + " and "
				+ "Settings_IP" + " = " + "'" + nasUrl + "'" + " and "
				+ "Settings_UserID" + " = " + "'" + userName + "'";
		return context.getContentResolver().query(QGProvider.uriSettings, null, selection, null, null);
	}

	/**
	 * Inserts one file or folder entry; the provider's result URI is discarded.
	 */
	public static void insertBtFilesFolderInfo(Context context,FileInfo fileInfo){
		ContentValues cv = new ContentValues();
		cv.put("BT_FileFolder_Name",fileInfo.getName());
		cv.put("BT_FileFolder_Path",fileInfo.getPath());
		cv.put("BT_FileFolder_Size",fileInfo.getSize());
		cv.put("BT_FileFolder_Time",fileInfo.getTime());
		cv.put("BT_FileFolder_Category",fileInfo.getCategory());
		context.getContentResolver().insert(QGProvider.uriBtFileFolderInfo, cv);
	}

	/**
	 * Returns the entries ordered by BT_FileFolder_Time, largest value first, as stored. The
	 * do-while reads the first row before advancing; a null or empty cursor gives an empty list.
	 */
	public static ArrayList<FileInfo> getBtFileFolderInfoBySort(Context context){
		ArrayList<FileInfo> mArrayList = new ArrayList<FileInfo>();
		String orderby =  "BT_FileFolder_Time" + " DESC";
		Cursor cur = context.getContentResolver().query(QGProvider.uriBtFileFolderInfo, null, null, null, orderby);

		if (cur != null && cur.getCount() > 0){
			cur.moveToFirst();
			do {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setName(cur.getString(cur.getColumnIndex("BT_FileFolder_Name")));
				fileInfo.setPath(cur.getString(cur.getColumnIndex("BT_FileFolder_Path")));
				fileInfo.setSize(cur.getString(cur.getColumnIndex("BT_FileFolder_Size")));
				fileInfo.setTime(cur.getString(cur.getColumnIndex("BT_FileFolder_Time")));
				fileInfo.setCategory(cur.getString(cur.getColumnIndex("BT_FileFolder_Category")));
				mArrayList.add(fileInfo);
			}while(cur.moveToNext());

		}
		return mArrayList;
	}

	/**
	 * Deletes every file and folder entry and returns the count.
	 */
	public static int deleteBtFileFolderInfo(Context context){
		return context.getContentResolver().delete(QGProvider.uriBtFileFolderInfo, null, null);
	}

}
