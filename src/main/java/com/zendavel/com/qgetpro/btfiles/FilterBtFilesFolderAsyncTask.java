/*
 * Rebuilds the stored list of a directory's subfolders and torrent files in the background,
 * showing a progress bar meanwhile. doInBackground first deletes the stored entries. It then
 * inserts each non-hidden subfolder as a "folder" row, followed by each non-hidden non-directory
 * entry whose name passes the torrent filter as a "file" row. When it finishes, the progress bar
 * is hidden and an empty message is sent to the handler so the caller can reload.
 */
package com.zendavel.com.qgetpro.btfiles;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.datatype.PostDataType;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class FilterBtFilesFolderAsyncTask extends AsyncTask<PostDataType, Integer, String> 
{
	private Context 					    m_context 		= null;
	/**
	 * Lets onPreExecute skip showing the bar when the activity is gone or finishing.
	 */
	private	WeakReference<Activity> 		m_weakRef 		= null;
	private File                            m_directory     = null;
	private FilenameFilter                  mNamefilter     = null;
	private ProgressBar                     mProgressBar    = null;
	private Handler                         mHandler        = null; 
	private static final String             FOLDER          = "folder";
	private static final String             FILE            = "file";

    public FilterBtFilesFolderAsyncTask(Context context, File directory, Handler handler, ProgressBar progressBar) 
    {
		this.m_context 		= context;
		this.m_weakRef      = new WeakReference<Activity>((Activity)this.m_context);
		this.m_directory    = directory;
		this.mHandler       = handler;
		setFileNameFilter();
		this.mProgressBar   = progressBar;
	}
    
    /**
     * Matches any name containing "torrent" anywhere, case-sensitively, not only as an extension:
     * "a.torrent" and "torrent_notes.txt" pass, "A.TORRENT" does not.
     */
    private void setFileNameFilter() {
		this.mNamefilter = new FilenameFilter() {
			private String[] filter = {"torrent"};
	        @Override
	        public boolean accept(File dir, String filename) {
	        	boolean contains = false;
	        	for(int i=0; i<filter.length; i++) {
	        		if(filename.indexOf(filter[i]) != -1) {
	        			contains = true;
	        			break;
	        		}
	        	}
	            return contains;
	        }
	    };
	}

    /**
     * Runs after doInBackground whether or not the listing succeeded, so the handler always gets
     * its message.
     */
    @Override
    protected void onPostExecute(String result) 
    {
    	super.onPostExecute(result);
    	mProgressBar.setVisibility(View.GONE);
    	Message msg = new Message();
		mHandler.sendMessage(msg);
	}

    @Override
	protected void onPreExecute() 
    {
    	super.onPreExecute();
		// The bar may stay hidden here, and onPostExecute hides it either way.
		if( m_weakRef.get()!=null && !m_weakRef.get().isFinishing() )
		{
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(PostDataType... param) 
	{
		// The delete comes first, so a missing directory or a failed listing leaves the stored
		// list empty.
		DBUtilityAP.deleteBtFileFolderInfo(m_context);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		try
		{
	        if (this.m_directory.exists())
	        {
	            // listFiles returns null when the path is not a directory or cannot be read, and
	            // both loops are then skipped.
	            File[] allFileList = m_directory.listFiles();
	            if( allFileList != null)
	            {
	                for (int i = 0; i < allFileList.length; i++)
	                {
	                  if(!allFileList[i].isHidden() && allFileList[i].isDirectory())
	                  {
	                      FileInfo fileInfo = new FileInfo();
	                      fileInfo.setName(allFileList[i].getName());
	                      fileInfo.setPath(allFileList[i].getAbsolutePath());
	                      fileInfo.setSize(String.valueOf(allFileList[i].length()));
	                      // The time is stored as epoch milliseconds in string form.
	                      fileInfo.setTime(String.valueOf(allFileList[i].lastModified()));
	                      fileInfo.setCategory(FOLDER);
	                      DBUtilityAP.insertBtFilesFolderInfo(m_context, fileInfo);
	                  }
	                }
	                
	                // The directory is listed a second time, this time through the name filter.
	                File[] torrentFileList = m_directory.listFiles(mNamefilter);
	                if( torrentFileList != null) {
	                	for (int i = 0; i < torrentFileList.length; i++) {
	                		// Folders were listed above, whatever their name.
	                		if(!torrentFileList[i].isHidden() && !torrentFileList[i].isDirectory()) {
		                      FileInfo fileInfo = new FileInfo();
		                      fileInfo.setName(torrentFileList[i].getName());
		                      fileInfo.setPath(torrentFileList[i].getAbsolutePath());
		                      fileInfo.setSize(String.valueOf(torrentFileList[i].length()));
		                      fileInfo.setTime(String.valueOf(torrentFileList[i].lastModified()));
		                      fileInfo.setCategory(FILE);
		                      DBUtilityAP.insertBtFilesFolderInfo(m_context, fileInfo);
	                		}
	            		}
	                }
	            }
			}
		}catch(Exception e)
		{
		}
		// Nothing is returned; completion is signalled only by the handler message.
		return null;
	}
}
