/*
 * Supplies one row view for each Server in a list and passes the click handlers into each row. The
 * constructor copies the references into its own list, so later adds or removes on the caller's
 * list do not appear. In MODE_EDIT, the default, rows show the edit button and get the long-click
 * and more-edit handlers. In MODE_NORMAL they get only the click handler.
 */
package com.zendavel.login.servermanager;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.vo.Server;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	private ArrayList<Server> arrayListServerData = new ArrayList<Server>();
	private int mMode = MODE_EDIT;

    private Context context;
    private Handler mServerMoreEditNotifyHandler; 
    private Handler mClickItemNotifyHandler; 
    private Handler mLongClickItemNotifyHandler; 
    
    public ServerListAdapter(Context context, ArrayList<Server> arrayServerData) {
        
	    this.context = context;
	    for(int i=0;i<arrayServerData.size();i++){
	    	Server server = arrayServerData.get(i);
	    	arrayListServerData.add(server);
	    }	
    }   
   
    /**
     * Applies only to rows built after the call; it does not call notifyDataSetChanged itself.
     */
    public void setMode(int mode){
    	mMode = mode;
    }
    
    public void setServerMoreEditNotifyHandler(Handler handler){
    	mServerMoreEditNotifyHandler = handler;
    }
    
    public void setClickItemNotifyHandler(Handler handler){
    	mClickItemNotifyHandler = handler;
    }
    
    public void setLongClickItemNotifyHandler(Handler handler){
    	mLongClickItemNotifyHandler = handler;
    }
    
	@Override
	public int getCount() {
		return arrayListServerData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListServerData.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Server serverData = arrayListServerData.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call and convertView is not used. The row stores its
		// position, which its click reports can use.
		ServerListItem serverItem = (ServerListItem) inflater.inflate(R.layout.qnap_login_widget_server_item, null, false);
		serverItem.position = position;
		serverItem.setServerData(serverData);
		serverItem.setServerName(serverData.getName());
		serverItem.setServerHostIP(serverData.getHost());
		serverItem.setServerUsername(serverData.getUsername());
		serverItem.setClickItemNotifyHandler(mClickItemNotifyHandler);
		serverItem.setServerModelIcon(serverData.getModelName());
				
		if( mMode == MODE_EDIT ){			
			serverItem.showEditButton(true);
			serverItem.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
			serverItem.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
		}else{
			serverItem.showEditButton(false);
		}
		return serverItem;
	}



}
