/*
 * Handles the outcome of a NAS login on the UI thread. It first asks the server-list handler to
 * refresh. On success it checks that the session is an administrator and starts
 * HttpAdminLoginAsyncTask, or shows an alert if not; on failure it shows a toast. isSameNas tells
 * that task whether the last stored login matches the current NAS and account.
 */
package com.zendavel.login.onlyappmaintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.admin.HttpAdminLoginAsyncTask;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.AfterLoginNasInterface;

import java.util.HashMap;

public class AfterLoginNasMachine implements AfterLoginNasInterface {
	private Context m_context;
	private GlobalSettingsApplication settings;
	private Handler refreshServerListHandler;
	/**
	 * The context must be an Activity, because the callbacks cast it to reach its UI thread and to
	 * start the admin login.
	 */
	public AfterLoginNasMachine(Context context, GlobalSettingsApplication setting, Handler handler){
		m_context = context;
		settings = setting;
		refreshServerListHandler = handler;
	}

	@Override
	public void processAfterLoginNas(final int event, final Session session) {
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Message 0 is sent for every event before the result is examined, so the list
				// refreshes on success and on failure alike.
				refreshServerListHandler.sendEmptyMessage(0);
				// 50: login succeeded, 51: login failed
				if(event == 50){
					// Only an administrator session goes on to the admin login; any other session
					// gets an alert and stops here.
					if(session.isAdmin() == false) {
						showMessageAlarm(null, m_context.getResources().getString(R.string.notAdmin));
						return;
					}
					(new HttpAdminLoginAsyncTask(m_context, settings, isSameNas(), (Activity)m_context)).execute(new PostDataType[0]);
				}else if(event == 51){
					showToast(m_context.getResources().getString(R.string.str_connection_failed));
				}
			}
		});
	}
	
	public Boolean isSameNas(){
		Boolean isSameNas = false;
		// An empty map means no user is recorded, and the result stays false. If the stored name,
		// IP and user all equal the settings, the result is true; if any one differs, it is false.
		HashMap<String, String> lastLoginUser = DBUtilityAP.getNowLoginUser(m_context);
		if(lastLoginUser.size() != 0){
			if(lastLoginUser.get("FIELD_SETTINGS_NAS_Name").equals(settings.getNasName()) == true
					&& lastLoginUser.get("FIELD_SETTINGS_IP").equals(settings.getNasIP()) == true
					&& lastLoginUser.get("FIELD_SETTINGS_UserID").equals(settings.getUserName()) == true){
				isSameNas = true;
			}
		}
		DebugLog.log("isSameNas:"+isSameNas);
		return isSameNas;
	}
	
	private void showMessageAlarm(String title, String message){
		new AlertDialog.Builder(m_context)
		.setCancelable(false)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(m_context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		})
		.create().show();
	}
	
	public void showToast(final String message){
		((Activity)m_context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(m_context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
