/*
 * Turns a list of discovered servers into AutoScanListItem rows for a list view. getView reuses or
 * inflates a row, fills in its name, host and model icon, and passes it the click handler set
 * through setClickItemNotifyHandler. Set the handler before the list draws, or rows already built
 * will not report clicks.
 */
package com.zendavel.login.mediacenter.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoScanAdapter extends BaseAdapter {
	private Context context;

	private ArrayList<HashMap<String, Object>> serverlist;
	
	private LayoutInflater mInflater;
	
	private Handler mClickItemNotifyHandler;

	public AutoScanAdapter(Context context,
			ArrayList<HashMap<String, Object>> _serverlist, int resource,
			String[] from, int[] to) {
		this.context = context;
		this.serverlist = _serverlist;
		mInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoScanListItem item = null;
		if(convertView == null)
		{
			// The layout's root element must be an AutoScanListItem, or this cast fails.
			item = (AutoScanListItem)mInflater.inflate(R.layout.qnap_login_listview_item_autoscan, null);
		}else{
			item = (AutoScanListItem)convertView;
		}
		if(item != null){
			// The position is stored so that a click reports the tapped list index as the
			// message's arg1.
			item.setPosition(position);
			// Each map must hold non-null ItemTitle, ItemHost and ItemModel values, or toString
			// throws here.
			item.setServerName(serverlist.get(position).get("ItemTitle").toString());
			item.setServerHost(serverlist.get(position).get("ItemHost").toString());
			item.setServerIcon(serverlist.get(position).get("ItemModel").toString());
			item.setClickItemNotifyHandler(mClickItemNotifyHandler);
		}
		return item;
	}

	@Override
	public int getCount() {
		return serverlist.size();
	}

	@Override
	public Object getItem(int position) {
		return serverlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void setClickItemNotifyHandler(Handler clickItemNotifyHandler){
		this.mClickItemNotifyHandler = clickItemNotifyHandler;
	}
}
