/*
 * Manages a tab switcher with one thumbnail page per open WebView in a paging strip, plus buttons
 * to add a tab or go back to the browser. The constructor inflates the layout and stores the
 * pager, adapter, count label, list and handler in static fields that the static methods and the
 * adapter also use, so it must run before any other call. createNewTab and refreshTabImage put a
 * white placeholder in the shared list at once, and TabCapture swaps in a scaled snapshot when it
 * finishes. User actions go out as handler messages whose bundle holds a "tab" command string.
 */
package com.zendavel.com.qgetpro.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.com.qgetprotablet.R;

import java.util.ArrayList;

public class TabView {
	private RelativeLayout tabviewLayout = null;
	private ImageButton backTabBtn = null;
	private static CustomViewPager viewPager = null;
	private static ImageButton addNewTabBtn = null;
	private static TextView tabCount = null;
	private static WebScreenshotPagerAdapter adapter = null;
	private static Context m_context = null;
	private static Handler mTabHandler = null;
	
	/**
	 * At this many entries both add-tab buttons are disabled; setTabCount enables them again once
	 * the list drops below it.
	 */
	private static final int MAX_TAB_COUNT  = 8;
	
		
	/**
	 * Bundle key and command values for handler messages; the adapter keeps its own copies, which
	 * must stay equal to these.
	 */
	private static String TAB = "tab";
	private static String OPEN_OLD_TAB = "openOldTab";
	private static String OPEN_NEW_TAB = "openNewTab";
	private static String SHOW_BROWSER = "showBrowser";
	private static String SHOW_ABOUTBLANK = "aboutblank";
	private static String ID = "id";
	private static String TAB_COUNT = "tab_count";
	public static ArrayList<TabImage> tabImageArrayList = null;
	private static LayoutInflater mInflater = null;
	/**
	 * Next tab id; createNewTab increments it after each tab, so ids stay unique and are not
	 * reused after a delete until the constructor resets it to zero.
	 */
	public static int webViewCount = 0;
	/**
	 * Pixel size of placeholder bitmaps; width is also the width a captured snapshot is scaled to.
	 */
	private static int height = 515;
	private static int width = 435;
	private static Button mWebView_addTabButton = null;


	public TabView(){
		
	}
	/**
	 * Resets the shared list and id counter, so a second instance replaces the state of the first
	 * for all static users. context must be an Activity, since its layout inflater is taken by
	 * cast.
	 */
	public TabView(Context context, Handler h, Button webView_addTabButton){
		m_context = context;
		mTabHandler = h;
		
		tabImageArrayList = new ArrayList<TabImage>();	
		webViewCount = 0;
		
		mInflater = ((Activity)m_context).getLayoutInflater();
		tabviewLayout = (RelativeLayout)mInflater.inflate(R.layout.tabview, null);
		
		addNewTabBtn = (ImageButton)tabviewLayout.findViewById(R.id.addTab);
		addNewTabBtn.setOnClickListener(addNewTabListener);
		
		backTabBtn = (ImageButton)tabviewLayout.findViewById(R.id.backTab);
		backTabBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(TAB, SHOW_BROWSER);	
				Message msg = new Message();
				msg.setData(bundle);							
				mTabHandler.sendMessage(msg);				
			}	
		});
		
		tabCount = (TextView)tabviewLayout.findViewById(R.id.backTabCount);
		viewPager = (CustomViewPager)tabviewLayout.findViewById(R.id.listview);
		
		mWebView_addTabButton = webView_addTabButton;

		// The adapter gets this same list object, so entries added here appear there after
		// notifyDataSetChanged, and its deletions shrink this list.
		adapter = new WebScreenshotPagerAdapter(tabImageArrayList, mInflater, tabCount, mTabHandler, viewPager, context);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {}
	
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {		
				// Clipping is turned off below, so the layout is redrawn while swiping to repaint
				// pages drawn outside the pager's bounds.
				if(tabviewLayout != null)
             		tabviewLayout.invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {}		
		});
		// With the eight-tab limit, five pages kept on each side means most pages stay built while
		// swiping.
		viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);
        viewPager.setClipChildren(false);
        viewPager.setPageMargin(m_context.getResources().getDimensionPixelOffset(R.dimen.viewpager_margin));
	}	
	
	 /**
	  * Holder the adapter attaches to each page's root view, so click listeners can get back to
	  * that page's tab id.
	  */
	 public static class ImageViewTag{
		 public ImageView imageView;
		 public ImageButton deleteBtn;
		 public int id;
		 public WebView webView;
		 public Bitmap bitmap;
		 public boolean isClickDelete;
	 }
	 

		/**
		 * Entries are replaced, never changed in place, when a new thumbnail arrives; id equals
		 * the id in the WebView's tag.
		 */
		public static class TabImage{
			Bitmap thumbnail;
			WebView webView;
			int id;
			public int getId(){
				return id;
			}
			
			public WebView getWebview(){
				return webView;
			}
			
			public TabImage(Bitmap b, WebView w, int i){
				thumbnail = b;
				webView = w;
				id = i;
			}
		}
		
		/**
		 * A 435x515 ARGB_8888 bitmap, all opaque white.
		 */
		public static Bitmap createWhiteBitmap(){
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
			bmp.eraseColor(Color.WHITE);		
			return bmp;
		}
		
		public static class WebViweTag{			
			public int id;
		}
		
		/**
		 * The tag, list entry and capture task all use webViewCount before it is incremented, so
		 * the snapshot lands in the entry just added. The pager jumps to the new last page,
		 * showing the placeholder. Example: with 7 tabs open, adding one makes 8, which disables
		 * both add buttons and shows the limit toast.
		 */
		public void createNewTab(WebView w){
			WebViweTag tag = new WebViweTag();
			tag.id = webViewCount;
			w.setTag(tag);
			
			Bitmap  bitmap = createWhiteBitmap();
			tabImageArrayList.add(new TabImage(bitmap, w,webViewCount));				
			adapter.notifyDataSetChanged();			
			setPagerPosition(tabImageArrayList.size() -1);

            new TabCapture(w, webViewCount).execute();
			
			tabCount.setText(String.valueOf(tabImageArrayList.size()));
			webViewCount ++;
			
			if(tabImageArrayList.size() >= MAX_TAB_COUNT){
				addNewTabBtn.setEnabled(false);
				Toast.makeText(m_context,  m_context.getResources().getString(R.string.tab_limit), Toast.LENGTH_SHORT).show();
				
				mWebView_addTabButton.setEnabled(false);
			}
		}
		
		/**
		 * Called by the adapter after a delete; it only enables the add buttons, since a delete
		 * can only lower the count.
		 */
		public static void setTabCount(int num){
			tabCount.setText(String.valueOf(num));
			
			if(tabImageArrayList.size() < MAX_TAB_COUNT){
				addNewTabBtn.setEnabled(true);
				
				mWebView_addTabButton.setEnabled(true);
			}
		}
		
		/**
		 * w must already carry a WebViweTag from createNewTab, since its id is read by cast. If no
		 * entry matches, the list is unchanged and the pager moves to page 0.
		 */
		public void refreshTabImage(WebView w){
			Bitmap  bitmap = createWhiteBitmap();
			WebViweTag webViewTag = (WebViweTag)w.getTag();
			int id = webViewTag.id;
			int position = 0;
			for(int i = 0; i < tabImageArrayList.size(); i++){
				TabImage entry = tabImageArrayList.get(i);
				if(entry.getId() == id){
					TabImage tabImage = new TabImage(bitmap, w, id);
					tabImageArrayList.set(i, tabImage);
					position = i;
					break;
				} 
			}			

            new TabCapture(w, id).execute();
			tabCount.setText(String.valueOf(tabImageArrayList.size()));
			adapter.notifyDataSetChanged();
			setPagerPosition(position);
			
			// The list size does not change here, so at eight tabs every refresh shows the toast
			// again.
			if(tabImageArrayList.size() >= MAX_TAB_COUNT){
				addNewTabBtn.setEnabled(false);
				Toast.makeText(m_context,  m_context.getResources().getString(R.string.tab_limit), Toast.LENGTH_SHORT).show();
				
				mWebView_addTabButton.setEnabled(false);
			}
	
		}
		
		public void setPagerPosition(int position){
			viewPager.setCurrentItem(position);
		}
		
		public int getPagerPosition(){			
			return viewPager.getCurrentItem();
		}
		
		public View getView(){
			return tabviewLayout;
		}
		
		public View.OnClickListener addNewTabListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(TAB, OPEN_NEW_TAB);
				Message msg = new Message();
				msg.setData(bundle);
				mTabHandler.sendMessage(msg);
			}
		};
		
		public void notifyTabViewAdapter(){
			adapter.notifyDataSetChanged();
		}

		/**
		 * onPreExecute captures the picture, doInBackground renders and scales it, and
		 * onPostExecute stores it; the entry is found by id because the list may change while the
		 * task runs.
		 */
		public class TabCapture extends AsyncTask<Integer, Integer, Integer> {
            private WebView mWebView = null;
            private Bitmap thumbnail = null;
            private int mWebViewId = 0;
            private Picture snapShot = null;
			
			public TabCapture(WebView w, int id){								
				mWebView = w;
                mWebViewId = id;
			}
			
            @Override
    		protected void onPostExecute(Integer result) {
    			super.onPostExecute(result);
    			
    			// If the tab was deleted before the task finished, no entry matches and position
    			// stays 0, so the pager moves to the first page.
    			int position = 0;
    			for (int i = 0; i < tabImageArrayList.size(); i++) {
                    TabImage tabImage = tabImageArrayList.get(i);
    				if (tabImage.id == mWebViewId) {                                                                           
                        TabImage newTabImage = new TabImage(thumbnail, mWebView, tabImage.id);
    					tabImageArrayList.set(i, newTabImage);
    					position = i;
    					break;
    				}
    			}
    			
    			adapter.notifyDataSetChanged();
    			setPagerPosition(position);
    		}

            // A WebView may only be called on the UI thread, so the picture is taken here and
            // drawn in doInBackground.
            @Override
            protected void onPreExecute() {
                snapShot = mWebView.capturePicture();
            }

            @Override
    		protected Integer doInBackground(Integer... params) {
                
                // Only the top of the page is kept, in a bitmap 1.2 times as tall as it is wide,
                // then both axes are scaled to a 435 px width. Example: a 1080 px wide picture
                // gives a 1080x1296 bitmap, a factor of about 0.403 and a thumbnail of about
                // 435x522.
                if (snapShot != null && snapShot.getWidth() > 0) {
                    Bitmap bMap = Bitmap.createBitmap(snapShot.getWidth(), (int)(snapShot.getWidth() * 1.2), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bMap);
                    snapShot.draw(canvas);
                    
                    float scaleY = (float)width / snapShot.getWidth();

                    Matrix m = new Matrix();
                    m.postScale(scaleY, scaleY);
                    
                    thumbnail = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), m, true);
                } else {
                    // blank white placeholder when nothing could be captured
                    thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    thumbnail.eraseColor(Color.WHITE);
                }
                
                // onPostExecute does not read the result; the thumbnail travels through the field.
                return null;
            }
        }
                
}
