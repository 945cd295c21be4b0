/*
 * Shows a five-page swipeable introduction inside a slide-menu screen, with a row of dots under
 * the pager marking the current page. findViews wires the pager, adapter, page listener and menu
 * button, then initViews builds one dot per page; indicatorViews is filled by initViews and
 * recolored by the page listener.
 */
package com.zendavel.com.qgetpro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendavel.com.qgetpro.utility.SlideMenuView;
import com.zendavel.com.qgetprotablet.R;

public class TeachActivity extends QgetSlideMenuActivity 
{
	private Context m_context = null;
	private ViewPager myPager;
	private ViewPagerAdapter adapter;
	private ImageView indicatorView;
	private ViewGroup indicatorViewGroup;
	private ImageView[] indicatorViews;
	/**
	 * Kept equal to page.length, so each page position has a dot for onPageSelected to mark.
	 */
	private static final int NUM = 5;
	private DisplayMetrics metrics;
	private View slideMenuLayout = null;
	private LinearLayout slide_btn = null;
	GlobalSettingsApplication settings = null;
	private int[] page = {R.layout.about_intro_page1,R.layout.about_intro_page2,R.layout.about_intro_page3,R.layout.about_intro_page4,R.layout.about_intro_page5};
	private LayoutInflater mInflater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teach_layout);
		m_context = this;
		
		mInflater = getLayoutInflater();
		
		// findViews must run first, because initViews uses myPager and indicatorViewGroup, which
		// it assigns.
		findViews();
		initViews();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		DBUtilityAP.getNowLoginUser(m_context);
	}
	
	private void findViews() {
		settings = (GlobalSettingsApplication) ((Activity) m_context)
				.getApplication();
		// Built here but attached by setBehindContentView only at the end of this method.
		slideMenuLayout = new SlideMenuView(this).getView();
		slide_btn = (LinearLayout)findViewById(R.id.teach_slide_btn);
		myPager = (ViewPager) findViewById(R.id.image_slide_page);
		adapter = new ViewPagerAdapter(this, page);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(viewPagerListener);

		indicatorViewGroup = (ViewGroup) findViewById(R.id.mybottomviewgroup);

		slide_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggle();
			}
		});
		setBehindContentView(slideMenuLayout);

	}
	 
	private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

		// Highlights only the dot at position: selecting page 2 of 5 sets btn_s on dot 2 and btn_n
		// on dots 0, 1, 3 and 4.
		public void onPageSelected(int position) {
			for (int i = 0; i < indicatorViews.length; i++) {
				if (i == position) {
					indicatorViews[i].setBackgroundResource(R.drawable.btn_s);
				} else {
					indicatorViews[i].setBackgroundResource(R.drawable.btn_n);
				}
			}

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageScrollStateChanged(int state) {

		}

	};

	private void initViews() {
		// Dot 0 is marked selected by the loop below, matching this starting page without relying
		// on the listener.
		myPager.setCurrentItem(0);
		indicatorViews = new ImageView[NUM];
		metrics = getResources().getDisplayMetrics();
		// Scales 14 px at 320 dpi to the screen: 160 dpi gives 7, 480 dpi gives 21, and the cast
		// truncates, so 120 dpi gives 5 from 5.25.
		int padRate = (int)(14 * (metrics.densityDpi / 320.0f));
		for (int i = 0; i < indicatorViews.length; i++) {
			indicatorView = new ImageView(this);
			indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			indicatorViews[i] = indicatorView;
			if (i == 0) {
				indicatorView.setBackgroundResource(R.drawable.btn_s);
			} else {
				indicatorView.setBackgroundResource(R.drawable.btn_n);
			}
			// padRate serves as both width and height, so each dot is square.
			indicatorViewGroup.addView(getLinearLayout(indicatorViews[i], padRate, padRate));
		}
	}

	/**
	 * Wraps one view in its own weighted LinearLayout, with right padding as the gap to the next
	 * dot. metrics must already be set, which initViews does before calling this.
	 */
	public View getLinearLayout(View view, int width, int height) {

		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				width, height, 1);
		// The gap scales the same way: 20 px at 320 dpi, 10 px at 160 dpi.
		int padRate = (int)(20 * (metrics.densityDpi / 320.0f));
		linearLayout.setPadding(0, 0, padRate, 0);
		linearLayout.addView(view, linearLayoutParams);
		return linearLayout;
	}
	/**
	 * Each page view is its own key object, so isViewFromObject is a reference check.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		int[] imageArray;
		Activity activity;

		public ViewPagerAdapter(Activity activity, int[] imageArray) {

			this.imageArray = imageArray;
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return imageArray.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Reads page, the same array passed in as imageArray, so this lookup and getCount
			// agree; with a null root the pager gives the view its layout params when it is added.
			View view=mInflater.inflate(page[position], null);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			// Null tells the pager there is no adapter state to save or restore.
			return null;
		}

	}
}
