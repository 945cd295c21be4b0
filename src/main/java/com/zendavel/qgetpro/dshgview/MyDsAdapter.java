/*
 * Binds download-task rows from a cursor, showing name, transferred and total size, percent, a
 * status text and a status button, or a checkbox in edit mode. The hosting screen sets inProgress
 * and inEditStatus and reads two id lists: nowCheckedIdList holds ids selected in edit mode, and
 * the static nowInProgressIdList holds ids whose stop or resume request was sent. bindView stores
 * a MyDsViewTag on each row, and the two listeners read it. The status listener posts a stop or
 * resume through PostMachine. The checkbox listener edits the checked list and calls
 * notifyDataSetChanged, which rebinds rows and refreshes the select-all toggle and edit buttons.
 */
package com.zendavel.qgetpro.dshgview;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;

public class MyDsAdapter extends CursorAdapter {

	/**
	 * When true, every row shows its spinner instead of the button or checkbox.
	 */
	public boolean inProgress = false;
	public boolean inEditStatus = false;
	/**
	 * Task ids checked in edit mode; its size is compared with getCount() to drive the select-all
	 * toggle.
	 */
	public ArrayList<String> nowCheckedIdList = null;
    /**
     * Static, so it is shared by every instance; the constructor replaces it, dropping ids
     * recorded by an earlier adapter.
     */
    public static ArrayList<String> nowInProgressIdList = null;
	/**
	 * Passed to PostMachine with each stop or resume request.
	 */
	public Handler m_dsStatusImgItemHandler = null;
	/**
	 * These four widgets belong to the hosting screen; bindView updates them on every row bind.
	 */
	private ToggleButton m_dsEditCheckBtn = null;
	private RelativeLayout m_dsEditStartBtn = null;
	private RelativeLayout m_dsEditStopBtn = null;
	private RelativeLayout m_dsEditDelBtn = null;

	/**
	 * Values of the Task_IsPaused column.
	 */
	private final static int NOT_PAUSED = 0;
	private final static int IS_PAUSED = 1;
	private GlobalSettingsApplication m_setting;
	private Context m_context;
	private View itemView;
	public MyDsAdapter(Context context, Cursor c, GlobalSettingsApplication setting, 
					    Handler dsStatusImgItemHandler, ToggleButton dsEditCheckBtn, RelativeLayout dsEditStartBtn,
						RelativeLayout dsEditStopBtn, RelativeLayout dsEditDelBtn) {
		super(context, c);
		m_setting = setting;
		m_context = context;
		nowInProgressIdList = new ArrayList<String>();
		nowCheckedIdList = new ArrayList<String>();
		m_dsStatusImgItemHandler = dsStatusImgItemHandler;
		m_dsEditCheckBtn = dsEditCheckBtn;
		m_dsEditStartBtn = dsEditStartBtn;
		m_dsEditStopBtn = dsEditStopBtn;
		m_dsEditDelBtn = dsEditDelBtn;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Numeric columns are read as strings and parsed later with Integer.valueOf or
		// Long.valueOf, so a null or non-numeric Task_Size, Task_Status or Task_IsPaused throws
		// NumberFormatException.
		String finishTime = cursor.getString(cursor
				.getColumnIndex("Task_FinishTime"));
		String TaskName = cursor.getString(cursor
				.getColumnIndex("Task_Name"));
		String taskSize = cursor.getString(cursor
				.getColumnIndex("Task_Size"));
		String taskStatus = cursor.getString(cursor
				.getColumnIndex("Task_Status"));
		int progressDegree = cursor.getInt(cursor.getColumnIndex("Task_Progress"));
		String Owner = cursor.getString(cursor.getColumnIndex("Task_User"));
		String taskId = cursor.getString(cursor.getColumnIndex("Task_Id"));
		String taskType = cursor.getString(cursor.getColumnIndex("Task_Type"));

		TextView taskName = (TextView) view.findViewById(R.id.downloadtitle);
		TextView taskSizeVal = (TextView) view.findViewById(R.id.sizetext);
		TextView percent = (TextView) view.findViewById(R.id.ds_percent);
		TextView statusVal = (TextView) view.findViewById(R.id.ds_statustext);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progress_bar);
		ImageButton statusBtn = (ImageButton) view.findViewById(R.id.ds_status_btn);
		
		statusBtn.setClickable(true);
		ProgressBar statusProgress = (ProgressBar) view.findViewById(R.id.ds_status_progress);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.ds_status_checkbox);
		// New listeners on each bind hold the row view, not the position, so a click reads
		// whatever tag the recycled row holds at that moment.
		checkBox.setOnClickListener(new checkBoxListener(view));
		int pos = cursor.getPosition();
		statusBtn.setOnClickListener(new StatusButtonListener(view));
		
		taskSize = cursor.getString(cursor
				.getColumnIndex("Task_Size"));
		// The downloaded amount is estimated as total times percent: Task_Size 2000000 at 25 gives
		// 500000, shown as getSizeStr(500000) / getSizeStr(2000000); the product is computed in
		// float before truncation to long.
		taskSizeVal.setText(new StringBuilder().append(
				DownloadStatusView
						.getSizeStr((long) (Long.valueOf(taskSize)
								.longValue() * ((float) progressDegree / 100))))
				.append(" / ")
				.append(DownloadStatusView.getSizeStr(Long.valueOf(taskSize)
						.longValue())));
		taskName.setText(TaskName);
		taskName.getPaint().setFakeBoldText(true); 
		// progressBar
		progressBar.setMax(100);
		progressBar.setProgress(progressDegree);
		// percent
		percent.setText(new StringBuilder().append(progressDegree).append(" ")
				.append("%"));
		// status: 5 is finished, 6 seeding, 9 error
		switch (Integer.valueOf(taskStatus)) {
			case 0:
				statusVal.setText(R.string.ds_status_unknow);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 1:
				statusVal.setText(R.string.ds_status_queuedForChecking);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 2:
				statusVal.setText(R.string.ds_status_checkingFiles);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 3:
				statusVal.setText(R.string.downloading);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 4: 
				statusVal.setText(R.string.downloading);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 5:
				statusVal.setText(R.string.done);
				statusBtn.setBackgroundResource(R.drawable.download_ok);
				statusBtn.setClickable(false);
				break;
			case 6:
				statusVal.setText(R.string.ds_status_seeding);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 7:
				statusVal.setText(R.string.ds_status_allocating);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 8:
				statusVal.setText(R.string.waiting);
				statusBtn.setBackgroundResource(R.drawable.btn_download_pause);
				break;
			case 9:
				statusVal.setText(R.string.download_fail);
				statusBtn.setBackgroundResource(R.drawable.btn_download_start);
				break;
		}
        
		String isPaused = cursor.getString(cursor
				.getColumnIndex("Task_IsPaused"));
		// Pause overrides the status text unless the task is done (5) or failed (9): a paused
		// status 3 shows the pause text and the start icon.
		if(Integer.valueOf(isPaused) == IS_PAUSED){
			if(Integer.valueOf(taskStatus) != 5 && Integer.valueOf(taskStatus) != 9){
				statusVal.setText(R.string.ds_status_pause);
				statusBtn.setBackgroundResource(R.drawable.btn_download_start);
			}
		}

		// BT status "0": unfinished tasks are shown as stopped
		String btStatus = DBUtilityAP.getDSEnvironmentBTStatus(context);
		// Checked after the pause test, so it wins: a paused status 3 ends up shown as stopped.
		if(btStatus.equals("0")){
			switch(Integer.valueOf(taskStatus)){
				case 6:
					statusVal.setText(R.string.done);
					statusBtn.setBackgroundResource(R.drawable.download_ok);
					break;
				case 9:
				case 5:
					break;
				default:
					statusVal.setText(R.string.ds_status_stop);
					statusBtn.setBackgroundResource(R.drawable.btn_download_start);
					break;
			}
		}
		
		// Priority is the global inProgress flag, then edit mode, then the normal button; the
		// per-task list below can still force a spinner.
		if(inProgress){
			statusBtn.setVisibility(View.GONE);
			checkBox.setVisibility(View.GONE);
			statusProgress.setVisibility(View.VISIBLE);
		}else{
			if(inEditStatus){
				checkBox.setVisibility(View.VISIBLE);
				Boolean isChecked = false;
				// A linear search; a repeated id does no harm because it only sets the flag again.
				for(int i=0;i<nowCheckedIdList.size();i++){
					if(nowCheckedIdList.get(i).equals(taskId)){
						isChecked = true;
					}
				}
				if(!isChecked){
					checkBox.setChecked(false);
				}else{
					checkBox.setChecked(true);
				}
				statusBtn.setVisibility(View.GONE);
				statusProgress.setVisibility(View.GONE);
			}else{
				checkBox.setVisibility(View.GONE);
				statusBtn.setVisibility(View.VISIBLE);
				statusProgress.setVisibility(View.GONE);
			}
		}

		if (nowInProgressIdList != null && nowInProgressIdList.size() != 0) {
			for(int i=0;i<nowInProgressIdList.size();i++){
				if(nowInProgressIdList.get(i).equals(taskId)){
					checkBox.setVisibility(View.GONE);
					statusBtn.setVisibility(View.GONE);
					statusProgress.setVisibility(View.VISIBLE);
				}
			}
		}

	    // Recomputed on each row bind: with 4 rows and 4 checked ids the select-all toggle is
	    // checked, with 3 it is not.
	    if(getCount() == nowCheckedIdList.size()){
             m_dsEditCheckBtn.setChecked(true);
	    }else{ 
             m_dsEditCheckBtn.setChecked(false);
	    }
	    // Start, stop and delete are enabled only while at least one task is checked.
	    if(nowCheckedIdList.size() > 0){
	    	m_dsEditStartBtn.setEnabled(true);
	    	m_dsEditStopBtn.setEnabled(true);
	    	m_dsEditDelBtn.setEnabled(true);
	    }else{
	    	m_dsEditStartBtn.setEnabled(false);
	    	m_dsEditStopBtn.setEnabled(false);
	    	m_dsEditDelBtn.setEnabled(false);
	    }
		// The tag is rebuilt on every bind, so listeners always see the values of the row's
		// current cursor position.
		MyDsViewTag viewTag = new MyDsViewTag();
		viewTag.taskName = taskName;
		viewTag.taskSize = taskSizeVal;
		viewTag.statusText = statusVal;
		viewTag.progressBar = progressBar;
		viewTag.percentVal = percent;
		viewTag.statusBtn = statusBtn;
		viewTag.statusProgress = statusProgress;
		viewTag.checkBox = checkBox;

		viewTag.taskStatus = Integer.valueOf(taskStatus);
		viewTag.Owner = Owner;
		viewTag.taskId = taskId;
		viewTag.taskType = taskType;
		viewTag.finishTime = finishTime;
		viewTag.isPaused = Integer.valueOf(isPaused);
		viewTag.position = pos;

		
	    view.setTag(viewTag);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// itemView is overwritten by each call and holds only the most recently inflated row.
		itemView = LayoutInflater.from(context).inflate(
				R.layout.ds_list_item, parent, false);
		
		return itemView;
	}
	
	/**
	 * Swaps the clicked button for a spinner, records the task id, then sends one stop or resume
	 * request.
	 */
	class StatusButtonListener implements View.OnClickListener{

		private View parentView = null;
		public StatusButtonListener(View view){
			parentView = view;
		}
		@Override
		public void onClick(View v) {
			if(parentView != null){
				MyDsViewTag viewTag = (MyDsViewTag) parentView.getTag();
				if(viewTag != null){
					v.setVisibility(View.GONE);
					ProgressBar statusProgress = (ProgressBar) parentView.findViewById(R.id.ds_status_progress);
					statusProgress.setVisibility(View.VISIBLE);
                    // Recorded before the request, so a rebind before the reply still shows the
                    // spinner for this row.
                    nowInProgressIdList.add(viewTag.taskId);
                    ArrayList<String> idList = new ArrayList<String>();
                    idList.add(viewTag.taskId);
					// Decision order: with BT status "0", any task not done, failed or seeding is
					// resumed; a paused task not done or failed is resumed; a running status is
					// stopped and a failed one resumed. Example: status 3, not paused, BT "1"
					// gives stop; status 5 sends nothing.
					if(DBUtilityAP.getDSEnvironmentBTStatus(m_context).equals("0") && 
							(viewTag.taskStatus != 5) &&
								viewTag.taskStatus != 9 &&
									viewTag.taskStatus != 6){
						PostMachine.resumeDsTask(idList, viewTag.taskType, 
			    				m_dsStatusImgItemHandler, m_setting);
					}else if(viewTag.isPaused == IS_PAUSED && 
							viewTag.taskStatus != 5 && 
								viewTag.taskStatus != 9){
						PostMachine.resumeDsTask(idList, viewTag.taskType, 
			    				m_dsStatusImgItemHandler, m_setting);
					}else{
						switch(viewTag.taskStatus){
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
						case 8:			
							PostMachine.stopDsTask(idList, viewTag.taskType, 
				    				m_dsStatusImgItemHandler, m_setting);
							break;
		      
						case 9:
							PostMachine.resumeDsTask(idList, viewTag.taskType, 
				    				m_dsStatusImgItemHandler, m_setting);
							break;
						}
					 
					}
				}
			}
		}
		
	}
	
	/**
	 * Keeps nowCheckedIdList in step with the row's checkbox, then rebinds the list.
	 */
	class checkBoxListener implements View.OnClickListener{
		
		private View parentView = null;
		public checkBoxListener(View view){
			parentView = view;
		}
		@Override
		public void onClick(View v) {
			if(parentView != null){
				MyDsViewTag viewTag = (MyDsViewTag) parentView.getTag();
				if(viewTag != null){
					CheckBox cb = (CheckBox) v.findViewById(R.id.ds_status_checkbox);
					if(cb.isChecked()){
						Boolean inList = false;
						for(int i=0;i<nowCheckedIdList.size();i++){
							if(nowCheckedIdList.get(i).equals(viewTag.taskId)){
								inList = true;
							}
						}
						// Adding only when absent keeps each id at most once, so the removal
						// branch finds a single match.
						if(!inList){
							nowCheckedIdList.add(viewTag.taskId);
						}
					}else{
						for(int i=0;i<nowCheckedIdList.size();i++){
							if(nowCheckedIdList.get(i).equals(viewTag.taskId)){
								nowCheckedIdList.remove(i);
							}
						}
					}
					// Rebinding lets bindView update the select-all toggle and the start, stop and
					// delete buttons.
					MyDsAdapter.this.notifyDataSetChanged();
				}
			}
		}
		
	}

}
