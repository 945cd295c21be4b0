/*
 * Binds rows of a download-task cursor to list items that show the name, transferred and total
 * size, percent, status text and a status button, and drives an edit mode with checkboxes.
 * bindView and the two click listeners share state kept in the adapter: the static in-progress id
 * list, the checked id list and the inProgress and inEditStatus flags. A status-button click hides
 * the button, shows a spinner and posts a reload or cancel through PostMachine with the refresh
 * handler. A checkbox click edits the checked list and calls notifyDataSetChanged, so rows and the
 * outside edit controls are bound again.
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

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.PostMachine;
import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;

public class MyHgAdapter extends CursorAdapter {
	
	private GlobalSettingsApplication m_setting = null;	
	private Context m_context = null;
	/**
	 * When true, every row hides its button and checkbox and shows the spinner; it is tested
	 * before inEditStatus, so it wins when both are set.
	 */
	public boolean inProgress = false;
	public boolean inEditStatus = false;
	/**
	 * Static, so it is shared by all adapter instances and their listeners; each constructor call
	 * replaces it with an empty list. Rows whose task id is listed show the spinner whatever the
	 * flags say.
	 */
	public static ArrayList<String> nowInProgressIdList = null;
	/**
	 * Task ids ticked in edit mode; bindView sets the select-all toggle and the enabled state of
	 * the start, stop and delete controls from its size.
	 */
	public ArrayList<String> nowCheckedIdList = null;
	/**
	 * Passed to PostMachine with every reload or cancel request.
	 */
	public Handler m_hgRefreshViewHandler = null;
	private ToggleButton m_hgEditCheckBtn = null;
	private RelativeLayout m_hgEditStartBtn = null;
	private RelativeLayout m_hgEditStopBtn = null;
	private RelativeLayout m_hgEditDelBtn = null;

	public MyHgAdapter(Context context, Cursor c, GlobalSettingsApplication setting, Handler hgRefreshViewHandler, ToggleButton hgEditCheckBtn, RelativeLayout hgEditStartBtn, RelativeLayout hgEditStopBtn, RelativeLayout hgEditDelBtn) {
		super(context, c);
		m_setting = setting;
		m_context = context;
		nowInProgressIdList = new ArrayList<String>();
		nowCheckedIdList = new ArrayList<String>();
		m_hgRefreshViewHandler = hgRefreshViewHandler;
		m_hgEditCheckBtn = hgEditCheckBtn;
		m_hgEditStartBtn = hgEditStartBtn;
		m_hgEditStopBtn = hgEditStopBtn;
		m_hgEditDelBtn = hgEditDelBtn;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Columns are looked up by name on each bind; HGTask_size and HGTask_status must parse as
		// numbers, or Long.valueOf and Integer.valueOf below throw NumberFormatException.
		String TaskName = cursor.getString(cursor.getColumnIndex("HGTask_name"));
		String taskSize = cursor.getString(cursor.getColumnIndex("HGTask_size"));
		String finishTime = cursor.getString(cursor.getColumnIndex("HGTask_time"));
		String SrcType = cursor.getString(cursor.getColumnIndex("HGTask_srcType"));
		String Owner = cursor.getString(cursor.getColumnIndex("HGTask_owner"));
		String taskStatus = cursor.getString(cursor.getColumnIndex("HGTask_status"));
		int progressDegree = cursor.getInt(cursor.getColumnIndex("HGTask_percent"));
		String taskId = String.valueOf(cursor.getInt(cursor.getColumnIndex("HGTask_tid")));
		String taskQuality = String.valueOf(cursor.getString(cursor.getColumnIndex("HGTask_quality")));
		String playlist = String.valueOf(cursor.getString(cursor.getColumnIndex("HGTask_playlist")));

		TextView tvTaskSize = (TextView) view.findViewById(R.id.hgsizetext);
		TextView tvPercent = (TextView) view.findViewById(R.id.hg_percent);
		TextView tvTaskName = (TextView) view.findViewById(R.id.hgdownloadtitle);
		TextView statusText = (TextView) view.findViewById(R.id.statustext);
		ProgressBar downloadProgressBar = (ProgressBar) view.findViewById(R.id.hgprogress_bar);
		ImageButton statusBtn = (ImageButton) view.findViewById(R.id.hg_status_btn);
		statusBtn.setClickable(true);
		ProgressBar statusBtnProgressBar = (ProgressBar) view.findViewById(R.id.hg_status_progress);
		CheckBox statusCheckbox = (CheckBox) view.findViewById(R.id.hg_status_checkbox);
		// Listeners are created on each bind and hold the row view, not the cursor position; they
		// read the tag set at the end of this method when clicked, so a recycled view acts on the
		// task bound last.
		statusCheckbox.setOnClickListener(new checkBoxListener(view));
		int viewPos = cursor.getPosition();
		statusBtn.setOnClickListener(new StatusButtonListener(view));

		String sizeStr = cursor.getString(cursor.getColumnIndex("HGTask_size"));
		// Downloaded size is the total times percent/100, truncated to a long: for HGTask_size
		// 1000 and HGTask_percent 50 the text is getSizeStr(500) + " / " + getSizeStr(1000).
		tvTaskSize.setText(DownloadStatusView.getSizeStr((long)(Long.valueOf(taskSize).longValue() * ((float)progressDegree/100))) + " / " + DownloadStatusView.getSizeStr(Long.valueOf(taskSize).longValue()));
		tvTaskName.setText(TaskName);	
		tvTaskName.getPaint().setFakeBoldText(true);
		downloadProgressBar.setMax(100);
		downloadProgressBar.setProgress(progressDegree);		
		tvPercent.setText(progressDegree + " %");
		// Status codes are 0 reload, 1 stopped, 2 waiting, 3 downloading, 4 done and 5 failed;
		// only 4 makes the button unclickable, and any other value leaves the text and background
		// as the recycled view had them.
		switch(Integer.valueOf(taskStatus)) {
		case 0:
			statusText.setText(R.string.hg_status_reload);
			statusBtn.setBackgroundResource(R.drawable.btn_download_start);
			break;
		case 1:
			statusText.setText(R.string.stopped);
			statusBtn.setBackgroundResource(R.drawable.btn_download_start);
			break;
		case 2:
			statusText.setText(R.string.waiting);
			statusBtn.setBackgroundResource(R.drawable.btn_download_stop);
			break;
		case 3:
			statusText.setText(R.string.downloading);
			statusBtn.setBackgroundResource(R.drawable.btn_download_stop);
			break;
		case 4:
			statusText.setText(R.string.done);
			statusBtn.setBackgroundResource(R.drawable.download_ok);
			statusBtn.setClickable(false);
			break;
		case 5:
			statusText.setText(R.string.download_fail);
			statusBtn.setBackgroundResource(R.drawable.btn_download_start);
			break;
		default:
			break;
		}			

		if (inProgress) {
			statusBtn.setVisibility(View.GONE);
			statusCheckbox.setVisibility(View.GONE);
			statusBtnProgressBar.setVisibility(View.VISIBLE);
		} else if (inEditStatus) {
			statusCheckbox.setVisibility(View.VISIBLE);
			Boolean isChecked = false;
			// Linear search of the checked ids decides the tick; setChecked runs in both cases so
			// a recycled view does not keep the previous row's tick.
			for (int i=0; i<nowCheckedIdList.size(); i++) {
				if (nowCheckedIdList.get(i).equals(taskId)) {
					isChecked = true;
				}
			}
			if (!isChecked) {
				statusCheckbox.setChecked(false);
			} else {
				statusCheckbox.setChecked(true);
			}
			statusBtn.setVisibility(View.GONE);
			statusBtnProgressBar.setVisibility(View.GONE);
		} else {
			statusCheckbox.setVisibility(View.GONE);
			statusBtn.setVisibility(View.VISIBLE);
			statusBtnProgressBar.setVisibility(View.GONE);
		}

		// Applied after the mode branch, so a task with a pending request shows its spinner in
		// edit or normal mode too.
		if(nowInProgressIdList != null && nowInProgressIdList.size() != 0) {
			for(int i=0; i<nowInProgressIdList.size(); i++) {
				if (nowInProgressIdList.get(i).equals(taskId)) {
					statusCheckbox.setVisibility(View.GONE);
					statusBtn.setVisibility(View.GONE);
					statusBtnProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
		// The select-all toggle is on only when the checked count equals the row count; with an
		// empty cursor and no checked ids both are 0, so it turns on.
		if (getCount() == nowCheckedIdList.size()) {
			m_hgEditCheckBtn.setChecked(true);
		} else {
			m_hgEditCheckBtn.setChecked(false);
		}
		if (nowCheckedIdList.size() > 0) {
			m_hgEditStartBtn.setEnabled(true);
			m_hgEditStopBtn.setEnabled(true);
			m_hgEditDelBtn.setEnabled(true);
		} else {
			m_hgEditStartBtn.setEnabled(false);
			m_hgEditStopBtn.setEnabled(false);
			m_hgEditDelBtn.setEnabled(false);
		}

		// A fresh tag on each bind stores the views and task fields that the click listeners read
		// back.
		MyHgViewTag view_tag = new MyHgViewTag();
		view_tag.taskName = tvTaskName;
		view_tag.taskSize = tvTaskSize;
		view_tag.percentVal = tvPercent;
		view_tag.statusBtn = statusBtn;
		view_tag.statusProgress = statusBtnProgressBar;
		view_tag.checkBox = statusCheckbox;
		view_tag.taskId = taskId;
		view_tag.taskStatus = Integer.valueOf(taskStatus);
		view_tag.taskQuality = taskQuality;
		view_tag.playlist = playlist;
		view_tag.finishTime = finishTime;
		view_tag.progressDegree = progressDegree;
		view_tag.SrcType = SrcType;
		view_tag.Owner = Owner;
        view.setTag(view_tag);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates without attaching to the parent; all data and listeners are applied in
		// bindView, which CursorAdapter calls after this.
		LayoutInflater inflater = LayoutInflater.from(context);
		//inflate the layout 
		return inflater.inflate(R.layout.hg_list_item, parent, false);
	}

	class StatusButtonListener implements View.OnClickListener {

		private View parentView = null;
		public StatusButtonListener(View parentView) {
			this.parentView = parentView;
		}
		@Override
		public void onClick(View v) {
			if (parentView != null) {
				MyHgViewTag viewTag = (MyHgViewTag) parentView.getTag();
				if (viewTag != null) {					
					// The button is swapped for the spinner at once and the id is recorded in the
					// shared list, so later binds keep showing the spinner while the id stays
					// there.
					v.setVisibility(View.GONE);
					parentView.findViewById(R.id.hg_status_progress).setVisibility(View.VISIBLE);
					nowInProgressIdList.add(viewTag.taskId); 
					ArrayList<String> idList = new ArrayList<String>();
					idList.add(viewTag.taskId);
					// Stopped, failed and reload-state tasks are reloaded, waiting and downloading
					// tasks are cancelled, and each request carries a one-element id list.
					switch (viewTag.taskStatus) {
					case 0: // reload
					case 1: // stopped
					case 5: // failed
						PostMachine.reloadHGTask(idList, m_hgRefreshViewHandler, m_setting);
						break;
					case 2: // waiting
					case 3: // downloading
						PostMachine.cancelHGTask(idList, m_hgRefreshViewHandler, m_setting);
						break;
					}				
				}
			}
		}
	}
	
	class checkBoxListener implements View.OnClickListener {
		
		private View parentView = null;
		public checkBoxListener(View parentView) {
			this.parentView = parentView;
		}
		@Override
		public void onClick(View v) {
			if (parentView != null) {
				MyHgViewTag viewTag = (MyHgViewTag) parentView.getTag();
				if (viewTag != null) {
					// v is the clicked checkbox itself, and View.findViewById returns the view
					// itself when its own id matches.
					CheckBox statusCheckbox = (CheckBox) v.findViewById(R.id.hg_status_checkbox);
					if (statusCheckbox.isChecked()) {
						// Ticking adds the id only if absent, keeping duplicates out so the list
						// size can be compared with getCount.
						Boolean inList = false;
						for (int i=0; i<nowCheckedIdList.size(); i++) {
							if (nowCheckedIdList.get(i).equals(viewTag.taskId)) {
								inList = true;
							}
						}
						if (!inList) {
							nowCheckedIdList.add(viewTag.taskId);
						}
					} else {
						for (int i=0; i<nowCheckedIdList.size(); i++) {
							if (nowCheckedIdList.get(i).equals(viewTag.taskId)) {
								nowCheckedIdList.remove(i);
							}
						}
					}
					// Binds the visible rows again, which refreshes the select-all toggle and the
					// edit buttons from the new list size.
					notifyDataSetChanged();
				}
			}
		}
		
	}
}
