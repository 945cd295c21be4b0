/*
 * Adds and looks up member rows through the content resolver, using QGDB column names and the
 * QGProvider member URI; both methods need context set beforehand.
 */
package com.zendavel.com.qgetpro.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.w3c.dom.Document;

public class InforGroupMember 
{
	Context context;
	public int userId;
	public void setUserId(int id)
	{
		this.userId=id;
	}
	Document document =null;
	/**
	 * Puts the four member columns into one ContentValues and inserts it; SU_Id is left out, as
	 * the Member schema makes it an autoincrement key.
	 */
	public void insertMember(int UserId,String Gmail,String UName ,String phoneNumber)
	{
		ContentValues cv = new ContentValues();
		if (cv != null) 
		{
			cv.put(QGDB.FIELD_U_Id, UserId);
			cv.put(QGDB.FIELD_Gmail, Gmail);
			cv.put(QGDB.FIELD_U_Name, UName);
			cv.put(QGDB.FIELD_PhoneNum, phoneNumber);			
			context.getContentResolver().insert(QGProvider.uriMember, cv);
		}
	}
	/**
	 * Returns true when some row has U_Id equal to id; newMemberSuid stays -1 if the cursor is
	 * null or empty or anything throws.
	 */
	public boolean checkMemberById(int id)
	{
		Cursor cur = null;
		int newMemberSuid = -1;			
		try {
			String[] projection = { QGDB.FIELD_SU_Id };
			String selection = QGDB.FIELD_U_Id + "=?";
			String[] selectionArgs = { id + "" };
			cur = context.getContentResolver().query(
					QGProvider.uriMember, projection, selection, selectionArgs, null);
			if (cur != null) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					newMemberSuid = (cur.getInt(cur
							.getColumnIndex(QGDB.FIELD_SU_Id)));
					cur.moveToNext();
				}
			}
		} catch (Exception ex) {
		} finally {
			if (cur != null)
				cur.close();
		}					
		return (newMemberSuid != -1) ? true:false;
	}
}
