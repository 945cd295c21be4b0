/*
 * Lists one folder at a time, starting at the external storage root: browse records the target in
 * scanDir and starts FilterBtFilesFolderAsyncTask, whose message makes listHandler adopt that
 * folder and reload the rows from the database. Tapping a file row toggles it in selectedFiles,
 * which persists across folder changes, and the upload button hands a copy of the selection to
 * BtUploadAsyncTask. That task reports through uploadHandler: login problems go to
 * EnableLoginMachine; otherwise "Show" opens a progress dialog and each "Refresh" adds one result
 * line until all files are done.
 */
package com.zendavel.com.qgetpro.btfiles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetpro.QgetSlideMenuActivity;
import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.httputil.admin.EnableLoginMachine;
import com.zendavel.com.qgetprotablet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Browses the device's folders from the external storage root, lets the user tick torrent files
 * (kept across folders) and uploads them to Download Station.
 */
public class BtUploadActivity extends QgetSlideMenuActivity {

	private GlobalSettingsApplication settings = null;
	private Context m_context = null;
	/**
	 * rootDir never changes; currentDir is the folder on screen; scanDir is the folder whose
	 * listing is in progress.
	 */
	private File rootDir = null;
	private File currentDir = null;
	private File scanDir = null;
	private TextView pathTextView = null;
	private ProgressBar progressBar = null;
	private ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
	// Ticked files by path.
	private LinkedHashMap<String, FileInfo> selectedFiles = new LinkedHashMap<String, FileInfo>();
	private FileAdapter adapter = null;
	private ProgressDialog uploadDialog = null;
	/**
	 * Collects one line per file between the "Show" message and completion.
	 */
	private StringBuilder uploadResults = null;

	// FilterBtFilesFolderAsyncTask has filled BT_FileFolderInfo for scanDir.
	private Handler listHandler = new Handler(){
		public void handleMessage(Message msg){
			// currentDir changes only when the listing arrives, so the up row and Back keep
			// referring to the folder on screen while a scan runs.
			currentDir = scanDir;
			// The whole list is replaced with the sorted table contents; the adapter reads
			// fileList directly.
			fileList = DBUtilityAP.getBtFileFolderInfoBySort(m_context);
			pathTextView.setText(currentDir.getAbsolutePath());
			adapter.notifyDataSetChanged();
		}
	};

	private Handler uploadHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle = msg.getData();
			boolean IsDsEnable = bundle.getBoolean("IsDsEnable");
			boolean IsDsAuthIdValid = bundle.getBoolean("IsDsAuthIdValid");

			// A disabled DS is enabled first and an invalid login leads to a login; in both cases
			// this message starts no upload.
			if(!IsDsEnable){
				EnableLoginMachine machine = new EnableLoginMachine(m_context, settings);
				machine.enableLoginDS();
				return;
			}
			if(!IsDsAuthIdValid){
				EnableLoginMachine machine = new EnableLoginMachine(m_context, settings);
				machine.loginDS(null);
				return;
			}

			String dialog = bundle.getString("Dialog");
			if("Show".equals(dialog)){
				uploadResults = new StringBuilder();
				uploadDialog = new ProgressDialog(m_context);
				uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				uploadDialog.setMessage(getResources().getString(R.string.Progressing));
				// Max is the selection size at this moment; the task holds its own copy, so later
				// ticks do not change its count.
				uploadDialog.setMax(selectedFiles.size());
				uploadDialog.setCancelable(false);
				uploadDialog.show();
			}
			else if("Refresh".equals(dialog)){
				String result = bundle.getString("Result");
				// Any result other than success or duplicate, including a missing one, shows the
				// failure text.
				int resId = R.string.bt_upload_result_fail;
				if("success".equals(result))
					resId = R.string.bt_upload_result_success;
				else if("duplicate".equals(result))
					resId = R.string.bt_upload_result_duplicate;
				String line = bundle.getString("FileName") + ": " + getResources().getString(resId);
				uploadResults.append(line).append("\n");
				uploadDialog.setMessage(line);
				uploadDialog.setProgress(bundle.getInt("CompleteCount"));

				// For example, with 3 files the third Refresh carries CompleteCount 3, which
				// closes the progress dialog and shows the summary; its OK button finishes the
				// activity.
				if(bundle.getInt("CompleteCount") == bundle.getInt("AllCount")){
					uploadDialog.dismiss();
					AlertDialog.Builder done = new AlertDialog.Builder(m_context);
					done.setCancelable(false).setTitle(R.string.bt_upload_done_title).setMessage(uploadResults.toString());
					done.setNeutralButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							finish();
						}
					});
					done.show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_upload_layout);

		settings = (GlobalSettingsApplication) getApplication();
		m_context = this;

		pathTextView = (TextView)findViewById(R.id.bt_upload_path);
		progressBar = (ProgressBar)findViewById(R.id.bt_upload_progress);
		ListView listView = (ListView)findViewById(R.id.bt_upload_list);
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo info = (FileInfo)adapter.getItem(position);
				// A null item is the up row.
				if(info == null)
					browse(currentDir.getParentFile());
				else if(info.getCategory().equals("folder"))
					browse(new File(info.getPath()));
				else{
					// The toggle is keyed by path, so a file reached again after changing folders
					// keeps its tick.
					if(selectedFiles.containsKey(info.getPath()))
						selectedFiles.remove(info.getPath());
					else
						selectedFiles.put(info.getPath(), info);
					adapter.notifyDataSetChanged();
				}
			}
		});

		((Button)findViewById(R.id.bt_upload_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedFiles.isEmpty()){
					Toast.makeText(m_context, R.string.bt_upload_none_selected, Toast.LENGTH_SHORT).show();
					return;
				}
				// LinkedHashMap keeps insertion order, so files upload in the order they were
				// ticked.
				new BtUploadAsyncTask(m_context, settings.getUploadBtFileUrl(), settings,
						new ArrayList<FileInfo>(selectedFiles.values()), uploadHandler).execute();
			}
		});
		setSlideMenu(R.id.bt_upload_slide_btn);

		// Until the first listing arrives, currentDir is null and the list has no rows.
		rootDir = Environment.getExternalStorageDirectory();
		browse(rootDir);
	}

	private void browse(File dir){
		scanDir = dir;
		new FilterBtFilesFolderAsyncTask(m_context, dir, listHandler, progressBar).execute();
	}

	private boolean isAtRoot(){
		// Also true before any listing and at the top of the filesystem, so the up row and Back
		// never climb above the start folder.
		return currentDir == null || currentDir.equals(rootDir) || currentDir.getParentFile() == null;
	}

	@Override
	public void onBackPressed() {
		// Back climbs one folder at a time and leaves the screen only at the start folder.
		if(isAtRoot())
			super.onBackPressed();
		else
			browse(currentDir.getParentFile());
	}

	/**
	 * Row 0 is the "up" entry (item null) below the start folder; the rest are the folder's rows.
	 */
	private class FileAdapter extends BaseAdapter {
		private int upRows(){
			// In a subfolder with 5 rows, getCount is 6 and position 0 maps to index -1, which is
			// the up row.
			return isAtRoot() ? 0 : 1;
		}

		@Override
		public int getCount() {
			return currentDir == null ? 0 : fileList.size() + upRows();
		}

		@Override
		public Object getItem(int position) {
			int index = position - upRows();
			return index < 0 ? null : fileList.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets both the name and the checkbox
			// visibility.
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.bt_upload_item, parent, false);
			TextView name = (TextView)convertView.findViewById(R.id.bt_upload_item_name);
			CheckBox check = (CheckBox)convertView.findViewById(R.id.bt_upload_item_check);
			FileInfo info = (FileInfo)getItem(position);
			if(info == null){
				name.setText(R.string.bt_upload_up);
				check.setVisibility(View.GONE);
			}
			else if(info.getCategory().equals("folder")){
				name.setText(info.getName() + "/");
				check.setVisibility(View.GONE);
			}
			else{
				name.setText(info.getName());
				check.setVisibility(View.VISIBLE);
				// The tick is read from selectedFiles on every bind, not from the recycled
				// checkbox.
				check.setChecked(selectedFiles.containsKey(info.getPath()));
			}
			return convertView;
		}
	}
}
