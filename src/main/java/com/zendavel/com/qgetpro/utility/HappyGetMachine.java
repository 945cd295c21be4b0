/*
 * Starts single HappyGet requests as async tasks: getTaskStatus fetches task status with no
 * handler or id list, and deleteTask sends a delete whose URL is built from the task id, each
 * posting one form pair named "1" with value "1".
 */
package com.zendavel.com.qgetpro.utility;

import android.content.Context;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.HGGetTaskAsync;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.hghttputi.DeleteHGTaskAsyncTask;

public class HappyGetMachine {
	Context context=null;
	GlobalSettingsApplication m_settings = null;
	
	public HappyGetMachine(Context ct, GlobalSettingsApplication settings){
		 context = ct;
		 m_settings = settings;
	}
	
	public void addTask(){

	}
	
	public void getTaskStatus(){
		// A new task is created on each call, since an AsyncTask can execute only once.
		HGGetTaskAsync httpGet = new HGGetTaskAsync(context, m_settings.gethappyGetGettaskUrl(),m_settings, null, null);
		PostDataType pdata = new PostDataType("1", "1");
		httpGet.execute(pdata);
	}
	public void deleteTask(String taskId){

		DeleteHGTaskAsyncTask httpGet = new DeleteHGTaskAsyncTask(context, m_settings.getHappygetDeleteTaskUrl(taskId),m_settings);
		PostDataType pdata = new PostDataType("1", "1");
		httpGet.execute(pdata);
	}
}
