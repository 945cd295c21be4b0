/*
 * Prepares for an admin login and then starts the HappyGet2 package-info lookup. When the NAS
 * differs from the previous one, the background step wipes two local task tables before anything
 * else runs. On the UI thread it dismisses the progress dialog and only then starts
 * GetQpkgInfoTask with Parameter.HAPPYGET2. The dialog appears only while the activity is alive,
 * and cancelling it cancels the task, so onPostExecute and the lookup do not run.
 */
package com.zendavel.com.qgetpro.httputil.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.qpkgenable.GetQpkgInfoTask;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;

import java.lang.ref.WeakReference;

public class HttpAdminLoginAsyncTask extends AsyncTask<PostDataType, Integer, String> implements DialogInterface.OnCancelListener{
	// progress dialog
	private ProgressDialog m_progressDialog = null;
	/**
	 * Static, so every new instance overwrites the settings seen by all instances.
	 */
	static GlobalSettingsApplication m_settings;
	private Context m_context;
	String TAG_NAME = "HttpAdminLoginAsyncTask";
	private Boolean m_isSameNas = false;
	
	
	/**
	 * Weak, so the task does not keep the activity alive; each dialog is shown only after checking
	 * it is still present and not finishing.
	 */
	private WeakReference<Activity> loginActivityWeakRef = null;
	public HttpAdminLoginAsyncTask(Context ct, GlobalSettingsApplication settings, Boolean isSameNas, Activity activity){
		m_context = ct;
		m_settings = settings;
		m_isSameNas = isSameNas;
		loginActivityWeakRef = new WeakReference<Activity>(activity);
	
	}
	@Override                     
	protected void onPreExecute() {
		super.onPreExecute();
		// display progress dialog
		if(loginActivityWeakRef.get()!=null && !loginActivityWeakRef.get().isFinishing())
		{
			m_progressDialog = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.Progressing), true);
			m_progressDialog.setCancelable(true);
			m_progressDialog.setOnCancelListener(this);
		}
	}
	@Override 
	protected void onPostExecute(String result)
	{
		try{
			if(m_progressDialog != null){
				m_progressDialog.dismiss();
			}
		}catch(IllegalArgumentException ex)
		{
			if(loginActivityWeakRef.get()!=null && !loginActivityWeakRef.get().isFinishing())
			{
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setMessage(m_context.getResources().getString(R.string.re_connect));
				dialog.setNeutralButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						cancel(false);
					}
				});
				dialog.show();
			}
			return;
		}
		

		 // Reached only when dismissal succeeded; the background result is always null, so it
		 // plays no part in this choice.
		 new GetQpkgInfoTask(m_context, m_settings.getHappyGetQpkgInfo(), m_settings, Parameter.HAPPYGET2, null).execute();	
	}
	@Override
	protected String doInBackground(PostDataType... params) {
		// a different NAS: clear the task tables until they are empty
		if(!m_isSameNas)
		{
			DBUtilityAP.deleteTaskInfoTable(m_context);
			DBUtilityAP.deleteHGTaskInfoTable(m_context);
			// Polls once per second with no retry limit, deleting again each time, until both
			// tables report clean.
			while(!DBUtilityAP.isTaskInfoTableClean(m_context) || !DBUtilityAP.isHGTaskInfoClean(m_context))
			{
				try { Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace(); }
				DBUtilityAP.deleteTaskInfoTable(m_context);
				DBUtilityAP.deleteHGTaskInfoTable(m_context);
			}
			return null;
		}else
			return null;
		
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) may interrupt the sleeping loop; that interrupt is caught and polling
		// continues.
		HttpAdminLoginAsyncTask.this.cancel(true);
	}
	
}
