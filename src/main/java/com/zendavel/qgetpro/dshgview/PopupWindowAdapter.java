/*
 * Supplies popup menu rows, one TextView per string in the given list, and reuses views through a
 * PopWindowViewTag holder. The type string chosen at construction sets the text colour of every
 * row.
 */
package com.zendavel.qgetpro.dshgview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;

public class PopupWindowAdapter extends BaseAdapter {

	private ArrayList<String> mList = new ArrayList<String>();
	private Context mContext;
	private String mType = null;

	public PopupWindowAdapter(Context context,ArrayList<String> list,String type) {
		mContext = context;
		mList = list;
		mType = type;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	     PopWindowViewTag viewTag = null;
	        
	     if (convertView == null) {
	    	// A view is inflated only when none is recycled; its TextView is looked up once and
	    	// kept in the tag.
	    	convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_window_function_ele, null);
	        viewTag = new PopWindowViewTag();
	        convertView.setTag(viewTag);
	        viewTag.item = (TextView) convertView.findViewById(R.id.content_textview);
	     } else {
	           viewTag = (PopWindowViewTag) convertView.getTag();
	     }      

	     viewTag.item.setText(mList.get(position));
		 // Black by default, white for the two single-item popup types; the colour is set on each
		 // call because recycled views keep the old one.
		 viewTag.item.setTextColor(Color.BLACK);
		 if(mType.equals(DownloadStatusView.TYPE_DS_SINGLE_ITEM) || mType.equals(DownloadStatusView.TYPE_HG_SINGLE_ITEM))
			viewTag.item.setTextColor(Color.WHITE);
	     
	     return convertView;
	}
	
	public static class PopWindowViewTag{
	     TextView item;
	}
}
