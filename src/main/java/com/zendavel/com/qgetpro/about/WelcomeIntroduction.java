/*
 * Runs a five-page swipeable introduction with a row of dot indicators and a done control that
 * shows only on the last page. onCreate stores the inflater, then findViews wires the pager, its
 * adapter and the done layout. initViews then builds the dots, and it must run after findViews
 * because it fills indicatorViewGroup. Each page change repaints the dots so that only the current
 * one uses the selected drawable. Tapping done starts LoginActivity with ACTION_START_LOCAL_SEARCH
 * and no animation, then finishes this screen.
 */
package com.zendavel.com.qgetpro.about;

import android.app.Activity;
import android.content.Intent;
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

import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;

public class WelcomeIntroduction extends CommonActivity {
	/**
	 * Number of indicator dots. It matches the five layouts in page, and onPageSelected treats
	 * index 4 as the last page.
	 */
	private static final int NUM = 5;

	private ViewPager myPager;
	private ViewPagerAdapter adapter;
	/**
	 * Action placed on the intent sent to LoginActivity when the user taps done.
	 */
	public static final String ACTION_START_LOCAL_SEARCH = "com.zendavel.com.qget.startlocalsearch";
	/**
	 * Layouts inflated by the adapter, one per page, in swipe order.
	 */
	private int[] page = {
			R.layout.about_intro_page1,
			R.layout.about_intro_page2,
			R.layout.about_intro_page3,
			R.layout.about_intro_page4,
			R.layout.about_intro_page5, };

	private ViewGroup indicatorViewGroup;
	private ImageView[] indicatorViews;
	private ImageView indicatorView;
	private DisplayMetrics metrics;
	private LayoutInflater mInflater = null;
	private LinearLayout doneLinearLayout = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_intro);
		mInflater = getLayoutInflater();
		findViews();
		initViews();
	}	
	private void findViews() {
		myPager = (ViewPager) findViewById(R.id.image_slide_page);
		adapter = new ViewPagerAdapter(this, page);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(viewPagerListener);
		indicatorViewGroup = (ViewGroup)findViewById(R.id.mybottomviewgroup);
		doneLinearLayout = (LinearLayout)findViewById(R.id.done_layout);
		// Hidden at start because the pager opens on page 0; onPageSelected makes it visible only
		// on the last page.
		doneLinearLayout.setVisibility(View.INVISIBLE);
		doneLinearLayout.setOnClickListener(autoSearchServerEvent);
	}
	private void initViews() {
		myPager.setCurrentItem(0);
		indicatorViews = new ImageView[NUM];
		metrics = getResources().getDisplayMetrics();
		// Scales a 14-pixel dot from a 320 dpi baseline: at 320 dpi it is 14 px, at 160 dpi 7 px,
		// and at 480 dpi 21 px.
		int dotSize = (int) (14 * (metrics.densityDpi / 320f));
		for (int i = 0; i < indicatorViews.length; i++) {
			indicatorView = new ImageView(this);
			indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
			indicatorViews[i] = indicatorView;
			// Page 0 is shown first, so only the first dot starts with the selected drawable.
			if (i == 0) {
				indicatorView.setBackgroundResource(R.drawable.btn_s);
			} else {
				indicatorView.setBackgroundResource(R.drawable.btn_n);
			}
			indicatorViewGroup.addView(getLinearLayout(indicatorViews[i], dotSize, dotSize));
		}
	}

	private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Repaints every dot on each selection: the dot at position gets btn_s and all others
			// get btn_n.
			for (int i = 0; i < indicatorViews.length; i++) {
				if (i == position) {
					indicatorViews[i].setBackgroundResource(R.drawable.btn_s);
				} else {
					indicatorViews[i].setBackgroundResource(R.drawable.btn_n);
				}
				// Position 4 is the fifth and last page, the only one where the done layout is
				// shown.
				if(position==4)
				{
					doneLinearLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					doneLinearLayout.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * The adapter's count comes from the array passed in. Its pages are inflated from the outer
	 * page array with mInflater, so onCreate must set mInflater before the pager asks for its
	 * first page.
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
		public Object instantiateItem(View container, int position) {
			// The view is inflated with no parent and added to the pager by hand. The view itself
			// is returned as the key that isViewFromObject compares against.
			View view = mInflater.inflate(page[position], null);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state.
			return null;
		}
	}
	
    public View getLinearLayout(View view, int width, int height) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height, 1.0f);
        // Right padding scales from 20 px at 320 dpi, giving 10 px at 160 dpi. The dot sits inside
        // this wrapper with weight 1 at its fixed size.
        int rightMargin = (int) (20 * (metrics.densityDpi / 320f));
        linearLayout.setPadding(0, 0, rightMargin, 0);
        linearLayout.addView(view, linearLayoutParams);
        return linearLayout;
    }

    private View.OnClickListener autoSearchServerEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	Intent indexPage = new Intent();
        	indexPage.setClass(WelcomeIntroduction.this, LoginActivity.class);
        	// Calling finish after startActivity drops the intro from the back stack, so Back from
        	// the login screen does not return here.
        	indexPage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	indexPage.setAction(ACTION_START_LOCAL_SEARCH);
        	startActivity(indexPage);
        	finish();
        }
    };
}
