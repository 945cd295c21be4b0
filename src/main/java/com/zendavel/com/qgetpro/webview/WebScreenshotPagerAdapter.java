/*
 * Supplies the tab switcher's pages, one per entry of the tab list shared with TabView, each with
 * a thumbnail and a delete button. Tapping a thumbnail sends the handler an openOldTab message
 * with that tab's id. Deleting removes the entry by id, rebuilds every page by setting the adapter
 * again, and calls TabView.setTabCount so the label and add buttons follow; when the last tab
 * goes, it asks the handler for a blank page.
 */
package com.zendavel.com.qgetpro.webview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.com.qgetpro.webview.TabView.ImageViewTag;
import com.zendavel.com.qgetpro.webview.TabView.TabImage;
import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;

public class WebScreenshotPagerAdapter extends PagerAdapter {
	ArrayList<TabImage> mListTab = null;
	LayoutInflater mInflater = null;
	TextView mTabCount = null;
	/**
	 * Lets DeleteListener re-attach this adapter to the pager.
	 */
	PagerAdapter adapter = this;
	ViewPager m_pagerListView = null;
	private Context mContext = null;
	private static String TAB = "tab";
	private static String OPEN_OLD_TAB = "openOldTab";
	private static String OPEN_NEW_TAB = "openNewTab";
	private static String SHOW_BROWSER = "showBrowser";
	private static String SHOW_ABOUTBLANK = "aboutblank";
	/**
	 * Static, so every instance sends to the handler given to the newest adapter.
	 */
	private static Handler mTabHandler = null;
	private static String ID = "id";
	
	public WebScreenshotPagerAdapter(ArrayList<TabImage> listTab, LayoutInflater inflater, TextView tabCount, Handler handler, ViewPager pagerListView , Context c){
		mListTab = listTab;
		mInflater = inflater;
		mTabCount = tabCount;
		mTabHandler = handler;
		m_pagerListView = pagerListView;
		mContext = c;
	}
	
    /**
     * Sizes each page at 535 screen pixels instead of the full pager width, assuming the pager
     * spans the display. Example: on a 1280 px wide display the factor is 535/1280, about 0.42, so
     * about two and a half pages fit.
     */
    @Override
    public float getPageWidth(int position) {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wManager.getDefaultDisplay().getMetrics(displaymetrics);
		float result = 535f/(float) displaymetrics.widthPixels;
        return super.getPageWidth(position)*result;
    }
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);		
	}
	
	@Override
	public Object instantiateItem (ViewGroup container, int position){
		RelativeLayout convertView = (RelativeLayout)mInflater.inflate(R.layout.tab_image, null);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
		ImageButton deleteBtn = (ImageButton)convertView.findViewById(R.id.deleteTabBtn);
		
		convertView.setGravity(Gravity.CENTER);
		convertView.setClipChildren(false);
		
		image.setImageBitmap(mListTab.get(position).thumbnail);
		// The tag on the root layout carries the tab id, so listeners read the id from the view at
		// click time rather than keeping a list index.
		TabView.ImageViewTag i_viewTag = new TabView.ImageViewTag();
        i_viewTag.imageView = image;
        i_viewTag.deleteBtn = deleteBtn;
        i_viewTag.imageView.setImageBitmap(mListTab.get(position).thumbnail);
        i_viewTag.id = mListTab.get(position).getId();
        i_viewTag.webView = mListTab.get(position).webView;        	        
    	i_viewTag.bitmap = mListTab.get(position).thumbnail;
    	convertView.setTag(i_viewTag);
                
    	i_viewTag.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if(v != null){					
					// Walking up two parents assumes the ImageView sits in a FrameLayout that is a
					// direct child of the inflated RelativeLayout.
					ImageViewTag viewtag = (ImageViewTag)((RelativeLayout)((FrameLayout)v.getParent()).getParent()).getTag();										
					Bundle bundle = new Bundle();					
					bundle.putString(TAB, OPEN_OLD_TAB);
					bundle.putInt(ID, viewtag.id);	
					Message msg = new Message();
					msg.setData(bundle);							
					mTabHandler.sendMessage(msg);					
				}				
			}			
		});
    	
    	deleteBtn.setOnClickListener(new DeleteListener(convertView, container, position));
		
		container.setClipChildren(false);
		((ViewPager)container).addView(convertView);		
    	return convertView;    	
	}

	@Override
	public int getCount() {	
		return mListTab.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {		
		return view == obj;
	}
	
	@Override
	public Parcelable saveState(){
		return super.saveState();
	}
	
	// every page is rebuilt on notifyDataSetChanged
	@Override
	public int getItemPosition(Object object){	
		return POSITION_NONE;
	}
	
	class DeleteListener implements View.OnClickListener{
		private View m_convertView = null;
		ViewGroup m_container = null;
		int m_position = -1;
		
		public DeleteListener(View view, ViewGroup container, int position){
			m_convertView = view;
			m_container = container;
			m_position = position;
		}
		
		@Override
		public void onClick(View v) {
			if(m_convertView != null){
				ImageViewTag viewTag = (ImageViewTag)m_convertView.getTag();
				if(viewTag != null){					
					int id = viewTag.id;
					
					deleteListTabItemBy(mListTab, id);
										
					// Setting null, then this adapter again, makes the pager rebuild every page
					// from the shortened list and return to page 0.
					m_pagerListView.setAdapter(null);
					m_pagerListView.setAdapter(adapter);
		            
					// Deleting the page at position 3 moves to page 2; deleting position 0 or 1
					// leaves the pager on page 0.
					if(m_position > 1)
						m_pagerListView.setCurrentItem(m_position - 1); //refresh with new index
					
					if(mListTab.size() <= 0){
						Bundle bundle = new Bundle();
						bundle.putString(TAB, SHOW_ABOUTBLANK);	
						Message msg = new Message();
						msg.setData(bundle);							
						mTabHandler.sendMessage(msg);
					}					
					
					TabView.setTabCount(mListTab.size());	
				}				
			}			
		}
		
		/**
		 * Ids come from TabView's counter and are unique, so at most one entry matches.
		 */
		private void deleteListTabItemBy(ArrayList<TabImage> mListTab, int m_id){			
			for(int i = 0; i < mListTab.size(); i++){
				TabImage tabImage = mListTab.get(i);				
				if(m_id == tabImage.getId()){
					mListTab.remove(i);
				}
			}			
		}		
	}
}
