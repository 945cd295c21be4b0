/*
 * Fires batches of NAS polling requests, each as fresh async tasks. get and getDs wait delaytime
 * milliseconds on a new java.util.Timer thread, then start a getDSStatus request and a
 * getTaskListEx request, both with subfun task, ver 3.0 and the sid that Parameter.authSid holds
 * at that moment. get also asks HappyGet for its task status and routes the task-list reply to
 * dsHandler, while getDs routes it to the caller's handler along with the caller's id list. getHg
 * starts a HappyGet task fetch at once, and every call schedules exactly one run, so repeated
 * polling needs repeated calls.
 */
package com.zendavel.com.qgetpro.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HGGetTaskAsync;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.DSStatusHttpGETAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.TaskListExHttpGETAsyncTask;
import com.zendavel.loginagain.LogoutDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GetHgDsDataToDB {
    private Context m_context = null;
    private GlobalSettingsApplication settings = null;
    /**
     * Milliseconds the Timer waits before a get or getDs batch; the 2000 default is replaced by
     * the constructor argument.
     */
    private int delaytime = 2000;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * handleMessage runs on that thread, and building the object on a thread without a Looper
     * throws.
     */
    Handler dsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // A message without the LOGOUT key reads as false, so only an explicit true opens
                // the logout dialog.
                boolean isLogout = bundle.getBoolean(Parameter.LOGOUT);
                if (isLogout && m_context != null) {
                    LogoutDialog.show(m_context);
                }
            }
        }

    };

    public GetHgDsDataToDB(Context context, GlobalSettingsApplication s, int delay){
        m_context = context;
        settings = s;
        delaytime = delay;
    }
    public void get(){
        // Each call makes its own Timer, so two quick calls give two independent batches.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
               final DSStatusHttpGETAsyncTask dsEnvironment = new DSStatusHttpGETAsyncTask(m_context, settings.getDSRequestUrl(), settings);
                final int DSGetDataLength =5;
                final PostDataType[] mArray = new PostDataType[DSGetDataLength];

                final PostDataType mSubfun =    new PostDataType("subfun","task");
                final PostDataType mOperation = new PostDataType("operation","getDSStatus");
                final PostDataType mType =      new PostDataType("type","all");
                // authSid is read when the timer fires, not when get is called, so a sid stored
                // during the delay is used; if it is still null, the "" + concatenation sends the
                // text "null".
                final PostDataType mSid =       new PostDataType("sid",""+Parameter.authSid);
                final PostDataType mVer =       new PostDataType("ver", "3.0");

                mArray[0] = mSubfun;
                mArray[1] = mOperation;
                mArray[2] = mType;
                mArray[3] = mSid;
                mArray[4] = mVer;

                // The status and task-list requests start back to back and may finish in either
                // order; nothing here waits for them.
                dsEnvironment.execute(mArray);

                // No handler is passed for this HappyGet status fetch, so this class routes its
                // reply to no view.
                HappyGetMachine mHappyGet = new HappyGetMachine(m_context, settings);
                mHappyGet.getTaskStatus();


                // Replies reach dsHandler, whose code here reacts only to the LOGOUT flag; no id
                // list is passed.
                TaskListExHttpGETAsyncTask task1 = new TaskListExHttpGETAsyncTask(
                        m_context, settings.getDSRequestUrl(), settings, dsHandler, 0, null);
                final int TasklistGetDataLength = 6;
                PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];

                final PostDataType subfun = new PostDataType("subfun", "task");
                final PostDataType operation = new PostDataType("operation",
                        "getTaskListEx");
                final PostDataType status = new PostDataType("status", "all");
                final PostDataType type = new PostDataType("type", "all");
                final PostDataType ver = new PostDataType("ver", "3.0");
                final PostDataType sid = new PostDataType("sid", "" + Parameter.authSid);

                paramAry[0] = subfun;
                paramAry[1] = operation;
                paramAry[2] = status;
                paramAry[3] = type;
                paramAry[4] = ver;
                paramAry[5] = sid;

                task1.execute(paramAry);

            }
        };
        // One-shot schedule: the batch runs once, delaytime ms after the call.
        timer.schedule(task, delaytime);
    }

    /**
     * Same DS status and task-list pair as get, without the HappyGet call; the task list goes to
     * dsRefreshViewHandler with idList, so this class's own logout handler is not involved.
     */
    public void getDs(final Handler dsRefreshViewHandler, final ArrayList<String> idList){

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                DSStatusHttpGETAsyncTask dsEnvironment = new DSStatusHttpGETAsyncTask(m_context, settings.getDSRequestUrl(), settings);
                final int DSGetDataLength =5;
                final PostDataType[] mArray = new PostDataType[DSGetDataLength];

                final PostDataType mSubfun =    new PostDataType("subfun","task");
                final PostDataType mOperation = new PostDataType("operation","getDSStatus");
                final PostDataType mType =      new PostDataType("type","all");
                final PostDataType mSid =       new PostDataType("sid",""+Parameter.authSid);
                final PostDataType mVer =       new PostDataType("ver", "3.0");

                mArray[0] = mSubfun;
                mArray[1] = mOperation;
                mArray[2] = mType;
                mArray[3] = mSid;
                mArray[4] = mVer;

                dsEnvironment.execute(mArray);

                TaskListExHttpGETAsyncTask task2 = new TaskListExHttpGETAsyncTask(
                        m_context, settings.getDSRequestUrl(), settings, dsRefreshViewHandler, 0, idList);
                final int TasklistGetDataLength = 6;
                PostDataType[] paramAry = new PostDataType[TasklistGetDataLength];

                final PostDataType subfun = new PostDataType("subfun", "task");
                final PostDataType operation = new PostDataType("operation",
                        "getTaskListEx");
                final PostDataType status = new PostDataType("status", "all");
                final PostDataType type = new PostDataType("type", "all");
                final PostDataType ver = new PostDataType("ver", "3.0");
                final PostDataType sid = new PostDataType("sid", "" + Parameter.authSid);

                paramAry[0] = subfun;
                paramAry[1] = operation;
                paramAry[2] = status;
                paramAry[3] = type;
                paramAry[4] = ver;
                paramAry[5] = sid;

                task2.execute(paramAry);



            }
        };
        timer.schedule(task, delaytime);
    }

    /**
     * No timer and no delay: the HappyGet task fetch starts immediately with an empty parameter
     * array, and its reply goes to hgRefreshViewHandler with idList.
     */
    public void getHg(final Handler hgRefreshViewHandler, final ArrayList<String> idList){
        HGGetTaskAsync httpGet = new HGGetTaskAsync(m_context, settings.gethappyGetGettaskUrl(), settings, hgRefreshViewHandler, idList);
        httpGet.execute(new PostDataType[0]);
    }

}
