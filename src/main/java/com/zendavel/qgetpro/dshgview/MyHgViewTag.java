/*
 * Holds the views and task values of one task row; MyHgAdapter.bindView sets it as the row view's
 * tag and its click listeners read it back.
 */
package com.zendavel.qgetpro.dshgview;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MyHgViewTag {
	TextView taskName;
	TextView taskSize;
	TextView percentVal;
	TextView statusText;
	ImageButton statusBtn;
	CheckBox checkBox;
	ProgressBar statusProgress;
	ProgressBar progressBar;
	String taskId;
	String taskQuality;
	String playlist;
	String finishTime;
	int taskStatus;
	int progressDegree;
	String SrcType;
	String Owner;
}
