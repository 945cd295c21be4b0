/*
 * Polls the download station in the background while the service runs. Each start command
 * schedules a repeating timer task on the timer made in onCreate. The task first runs after 6
 * seconds and then every 300000 ms (1000 * 60 * 5). A tick with no NAS name only reloads settings
 * from the database. Later ticks send a status request, ask HappyGetMachine for task status and
 * send a task list request whose replies reach dsHandler. onDestroy cancels the timer, which stops
 * every scheduled tick.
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
import com.zendavel.com.qgetpro.httputil.dshttputil.DSStatusHttpGETAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.TaskListExHttpGETAsyncTask;
import com.zendavel.com.qgetpro.utility.HappyGetMachine;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.common.debug.DebugLog;
import com.zendavel.loginagain.LogoutDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceNotify extends Service {

    TimerTask tTask;
    long timeInterval = 1000 * 60 *5;
    Timer timer;
    boolean isStop = true;

    private final String LOG_TAG = "ServiceNotify";
    private LocalBinder mLocBin = new LocalBinder();

    GlobalSettingsApplication settings = null;
    int num = 0;
    private int m_delayTime = 10000;

    @Override
    public void onCreate() {
        super.onCreate();

        // One timer per service instance; every task scheduled on it runs on the timer's single
        // background thread, one after another.
        timer = new Timer();

        // The application object serves as the shared settings store, read on each tick for the
        // NAS name and the request URLs.
        settings = (GlobalSettingsApplication) getApplication();
    }

    @Override
    public void onDestroy() {
        tTask=null;
        // Cancelling discards all tasks on this timer, including those added by earlier start
        // commands, and the timer accepts no new tasks afterwards.
        timer.cancel();
        super.onDestroy();

        DebugLog.log("onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log("onStartCommand");
        super.onStart(intent, startId);

        // Each start command builds and schedules another task on the same timer, so two starts
        // give two repeating tasks.
        tTask= new TimerTask(){
            @Override
            public void run() {
                // When no NAS name is set, this tick only loads settings from the database, and
                // the requests wait for a later tick at least five minutes on.
                if(settings.getNasName()==null) {
                    settings.setVideoApplicationFromDB();
                } else {
                    DSStatusHttpGETAsyncTask dsEnviroment = new DSStatusHttpGETAsyncTask(ServiceNotify.this,settings.getDSRequestUrl(),settings);
                    int DSGetDataLength = 5;
                    // Parameters go out in this array order; the sid is turned into text with +""
                    // on every tick, so the current value of Parameter.authSid is read each time.
                    PostDataType[] mArray = new PostDataType[DSGetDataLength];
                    PostDataType mSubfun = new PostDataType("subfun", "task");
                    PostDataType mOperation = new PostDataType("operation", "getDSStatus");
                    PostDataType mType = new PostDataType("type", "all");
                    PostDataType mSid = new PostDataType("sid", Parameter.authSid+"");
                    PostDataType mVer = new PostDataType("ver", "3.0");
                    mArray[0] = mSubfun;
                    mArray[1] = mOperation;
                    mArray[2] = mType;
                    mArray[3] = mSid;
                    mArray[4] = mVer;

                    dsEnviroment.execute(mArray);

                    HappyGetMachine happyGetMachine = new HappyGetMachine(ServiceNotify.this, settings);
                    happyGetMachine.getTaskStatus();

                    // Only this request is given dsHandler, so a logout flag can come back only
                    // from the task list reply; the status request and HappyGetMachine get no
                    // handler here.
                    TaskListExHttpGETAsyncTask task = new TaskListExHttpGETAsyncTask(ServiceNotify.this,
                            settings.getDSRequestUrl(),settings,dsHandler,m_delayTime,null);
                    int TasklistGetDataLength = 6;
                    PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];
                    PostDataType subfun = new PostDataType("subfun", "task");
                    PostDataType operation = new PostDataType("operation", "getTaskListEx");
                    PostDataType status = new PostDataType("status", "all");
                    PostDataType type = new PostDataType("type", "all");
                    PostDataType ver = new PostDataType("ver", "3.0");
                    PostDataType sid = new PostDataType("sid", Parameter.authSid+"");

                    PostDataType from = new PostDataType("from", "0");
                    PostDataType to = new PostDataType("to", "50");

                    paramAry[0] = subfun;
                    paramAry[1] = operation;
                    paramAry[2] = status;
                    paramAry[3] = type;
                    paramAry[4] = ver;
                    paramAry[5] = sid;
                    task.execute(paramAry);
                }

            }};

        // first run after 6 seconds, then repeat every timeInterval
        timer.schedule(tTask, 6000,timeInterval);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created during construction, so it handles messages on the thread that built the service. A
     * message whose bundle has Parameter.LOGOUT set to true opens the logout dialog; any other
     * message is ignored.
     */
    Handler dsHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            if(bundle != null && bundle.getBoolean(Parameter.LOGOUT))
            {
                LogoutDialog.show(ServiceNotify.this);
            }
        }
    };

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
        ServiceNotify getService() {
            return ServiceNotify.this;
        }
    }

}
