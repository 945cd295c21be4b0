/*
 * Keeps task information refreshing for the download view through chained requests rather than a
 * timer. onCreate builds two handlers in init. Each start command fires one HappyGet task request
 * bound to hgHandler and one task list request bound to dsHandler. When a request reports back,
 * its handler starts the next request of the same kind with the handler field attached, so both
 * chains keep running. The task list chain stops on a logout reply, and each start command opens a
 * further pair of chains.
 */
package com.zendavel.com.qgetpro;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.TaskListExHttpGETAsyncTask;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.LogoutDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceNotifyForDLView extends Service {
	
	TimerTask tTask;
	long timeInterval = 1000 * 10;
	Timer timer;
	boolean isStop = true;	
	
	private final String LOG_TAG = "ServiceNotifyForDLView";
	private LocalBinder mLocBin = new LocalBinder();
	
	TaskListExHttpGETAsyncTask task;
	GlobalSettingsApplication settings = null;
	HGGetTaskAsync httpGet;
	
	int num = 0;
	Handler dsHandler = null;
	Handler hgHandler = null;	
	
    private int m_delayTime = 10000;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		timer = new Timer();
		
		settings = (GlobalSettingsApplication) getApplication();
		// init has to run before onStartCommand, which hands these handlers to the first requests.
		init();
	}
	
	private void init(){
		// each finished task list request schedules the next one through this handler
		dsHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				Bundle bundle = msg.getData();
				// A logout reply shows the dialog and ends this chain, because no further request
				// is issued.
				if(bundle != null && bundle.getBoolean(Parameter.LOGOUT))
				{
					LogoutDialog.show(ServiceNotifyForDLView.this);
				}
				else
				{
					if(settings.getNasName()==null)
						settings.setVideoApplicationFromDB();
					// The dsHandler field is passed here rather than this handler, so once
					// onDestroy has cleared the field, the new request gets null.
					task = new TaskListExHttpGETAsyncTask(ServiceNotifyForDLView.this,
							settings.getDSRequestUrl(),settings,dsHandler,m_delayTime,null);
					int TasklistGetDataLength = 6;
					PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];
					PostDataType subfun = new PostDataType("subfun", "task");
					PostDataType operation = new PostDataType("operation", "getTaskListEx");
					PostDataType status = new PostDataType("status", "all");
					PostDataType type = new PostDataType("type", "all");
					PostDataType ver = new PostDataType("ver", "3.0");
					PostDataType sid = new PostDataType("sid", Parameter.authSid+"");

					paramAry[0] = subfun;
					paramAry[1] = operation;
					paramAry[2] = status;
					paramAry[3] = type;
					paramAry[4] = ver;
					paramAry[5] = sid;
					task.execute(paramAry);
				}
			}
		};
		
		// Unlike dsHandler, it ignores the message content: any message, logout or not, starts
		// another HappyGet request whose only parameter is PostDataType("1","1").
		hgHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(settings.getNasName()==null)
					settings.setVideoApplicationFromDB();
				httpGet = new HGGetTaskAsync(ServiceNotifyForDLView.this,settings.gethappyGetGettaskUrl(),settings,hgHandler,null);
				PostDataType pdata = new PostDataType("1","1");

				httpGet.execute(pdata);
			}
		};
	}

	@Override
	public void onDestroy() {
		// Clearing the fields does not stop requests in flight. Their replies still reach the old
		// handlers, which then pass the now-null fields to the next request.
		dsHandler = null;
		hgHandler = null;		
		timer.cancel();
		super.onDestroy();
		
		DebugLog.log("onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.log("onStartCommand");
		super.onStart(intent, startId);
		
		if(settings.getNasName()==null)
			settings.setVideoApplicationFromDB();
		// This first HappyGet request is started directly; every later one comes from hgHandler.
		httpGet = new HGGetTaskAsync(this,settings.gethappyGetGettaskUrl(),settings,hgHandler,null);
		PostDataType pdata = new PostDataType("1","1");

		httpGet.execute(pdata);

		task = new TaskListExHttpGETAsyncTask(this,
				settings.getDSRequestUrl(),settings,dsHandler,m_delayTime,null);
		int TasklistGetDataLength = 6;
		PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];
		PostDataType subfun = new PostDataType("subfun", "task");
		PostDataType operation = new PostDataType("operation", "getTaskListEx");
		PostDataType status = new PostDataType("status", "all");
		PostDataType type = new PostDataType("type", "all");
		PostDataType ver = new PostDataType("ver", "3.0");
		PostDataType sid = new PostDataType("sid", Parameter.authSid+"");

		paramAry[0] = subfun;
		paramAry[1] = operation;
		paramAry[2] = status;
		paramAry[3] = type;
		paramAry[4] = ver;
		paramAry[5] = sid;
		task.execute(paramAry);		
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mLocBin;
	}
	
	/**
	 * Clients that bind in the same process get this binder from onBind and call getService to
	 * reach the running instance.
	 */
	public class LocalBinder extends Binder {
		ServiceNotifyForDLView getService() {			
			return ServiceNotifyForDLView.this;
		}
	}

}
