/*
 * Starts package-info lookups for two NAS apps and drives a capped retry of the Download Station
 * login. enableLoginHG and enableLoginDS each launch a GetQpkgInfoTask with the matching stored
 * package info. loginDS keeps its try count in the shared settings object: it posts a single
 * admin=1 field to the login URL on tries one to three and shows a logout dialog on the fourth.
 */
package com.zendavel.com.qgetpro.httputil.admin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.HttpInitialLoginDownloadStation;
import com.zendavel.com.qgetpro.httputil.qpkgenable.GetQpkgInfoTask;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.loginagain.LogoutDialog;

import java.lang.ref.WeakReference;

public class EnableLoginMachine {
	private Context m_context = null;
	private GlobalSettingsApplication m_settings = null;
	public EnableLoginMachine(Context context, GlobalSettingsApplication settings){
		m_context = context;
		m_settings = settings;
	}
	public void enableLoginHG(){
		new GetQpkgInfoTask(m_context, m_settings.getHappyGetQpkgInfo(), m_settings, Parameter.INNER_HAPPYGET2, null).execute();
	}
	public void enableLoginDS(){
		new GetQpkgInfoTask(m_context, m_settings.getDownloadStationQpkgInfo(), m_settings, Parameter.INNER_DOWNLOADSTATION, null).execute();	
	}
	
	public void loginDS(Handler handler){
		m_settings.addServiceTryLoginDsTimes();
		// The counter is raised before this check, so the first call sees 1; calls 1, 2 and 3
		// post, and call 4 falls to the dialog.
		if (m_settings.getServiceTryLoginDsTimes() < 4){
			PostDataType postparamA = new PostDataType("admin", "1");
			PostDataType[] paramAry = {postparamA};
			
			// The cast requires the context given to the constructor to be an Activity; any other
			// Context throws ClassCastException here.
			WeakReference<Activity> loginActivityWeakRef = new WeakReference<Activity>((Activity)m_context);
			new HttpInitialLoginDownloadStation(m_context, m_settings.getQdownloadLoginURl(), m_settings, loginActivityWeakRef, Parameter.INNER_DOWNLOADSTATION_OTHER, handler).execute(paramAry);
		}
		else if (m_settings.getServiceTryLoginDsTimes() == 4)
		{
			LogoutDialog.show(m_context);
		}
		else
		{
			m_settings.getServiceTryLoginDsTimes();
		}
	}
}
