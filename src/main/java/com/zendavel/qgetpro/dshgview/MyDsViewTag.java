/*
 * Holds a row's widgets and its task values from bindView; attached by setTag so the click
 * listeners can read id, status, pause state and type.
 */
package com.zendavel.qgetpro.dshgview;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MyDsViewTag {
	TextView taskName;
	TextView taskSize;
	TextView statusText;
	ProgressBar progressBar;
	TextView percentVal;
	ImageButton statusBtn;
	ProgressBar statusProgress;
	CheckBox checkBox;

	int taskStatus;
	String Owner;
	String taskId;
	String taskType;
	String finishTime;
	int isPaused;
	int position;
}
