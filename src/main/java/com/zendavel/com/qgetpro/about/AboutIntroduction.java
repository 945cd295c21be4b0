/*
 * Shows a five-page swipeable introduction with a row of dots marking the current page, plus a
 * background area that closes the screen and a feedback button that composes an issue-report
 * email. findViews binds both click listeners, the pager with its adapter and page listener, and
 * the dot container; initViews then builds one dot per page. indicatorViews is filled by initViews
 * and recolored by the page listener on every page change.
 */
package com.zendavel.com.qgetpro.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.common.CommonActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutIntroduction extends CommonActivity 
{
	private RelativeLayout aboutLayout;
	private Button feedBackBtn;
	private ViewPager myPager;
	private ViewPagerAdapter adapter;
	private ImageView indicatorView;
	private ViewGroup indicatorViewGroup;
	private ImageView[] indicatorViews;
	private DisplayMetrics metrics;
	/**
	 * Must match page.length so each pager position has exactly one dot.
	 */
	private static final int NUM = 5;
	
	/**
	 * Page layouts in swipe order; their count is the adapter's count.
	 */
	private int[] page = {R.layout.about_intro_page1,R.layout.about_intro_page2,R.layout.about_intro_page3,R.layout.about_intro_page4,R.layout.about_intro_page5};
	
	private LayoutInflater mInflater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_intro);
		
		mInflater = getLayoutInflater();
		
		// findViews must run first, because initViews uses myPager and indicatorViewGroup, which
		// it assigns.
		findViews();
		initViews();
	}
	
	private void findViews() {
		aboutLayout = (RelativeLayout)findViewById(R.id.about_layout);
		aboutLayout.setOnClickListener(backEvent);
		
		feedBackBtn = (Button)findViewById(R.id.btn_feedback);
		feedBackBtn.setOnClickListener(sendReportEvent);
		
		myPager = (ViewPager) findViewById(R.id.image_slide_page);
		adapter = new ViewPagerAdapter(this, page);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(viewPagerListener);

		indicatorViewGroup = (ViewGroup) findViewById(R.id.mybottomviewgroup);
	}

	private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

		// Resets every dot to btn_n except the one at position: moving to page 4 leaves dots 0 to
		// 3 plain and dot 4 highlighted.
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
		myPager.setCurrentItem(0);
		indicatorViews = new ImageView[NUM];
		metrics = getResources().getDisplayMetrics();
		// Dot edge in pixels scaled from 14 at 320 dpi: 240 dpi gives 10 (14 × 0.75 = 10.5,
		// truncated), 640 dpi gives 28.
		int dotSize = (int)(14 * (metrics.densityDpi / 320.0f));
		for (int i = 0; i < indicatorViews.length; i++) {
			indicatorView = new ImageView(this);
			indicatorView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			indicatorViews[i] = indicatorView;
			if (i == 0) {
				// Only the first dot starts highlighted, matching the pager's start at page 0.
				indicatorView.setBackgroundResource(R.drawable.btn_s);
			} else {
				indicatorView.setBackgroundResource(R.drawable.btn_n);
			}
			indicatorViewGroup.addView(getLinearLayout(indicatorViews[i], dotSize, dotSize));
		}
	}

	/**
	 * Gives each dot its own weighted LinearLayout, with right padding as the gap to the next dot.
	 * This depends on metrics, which initViews sets before calling it.
	 */
	public View getLinearLayout(View view, int width, int height) {

		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				width, height, 1);
		// Right gap scaled from 20 at 320 dpi, so at 240 dpi a 10 px dot is followed by a 15 px
		// gap.
		int padRate = (int)(20 * (metrics.densityDpi / 320.0f));
		linearLayout.setPadding(0, 0, padRate, 0);
		linearLayout.addView(view, linearLayoutParams);
		return linearLayout;
	}
	/**
	 * Serves one inflated layout per page and keeps each page view as its key object.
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
			// The cast does not change the comparison; it is still a reference check against the
			// object instantiateItem returned.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Looks up the layout in the enclosing page array, the same array given as imageArray,
			// so positions from 0 to getCount() - 1 are valid.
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
			// Returning null means the pager saves no adapter state.
			return null;
		}

	}
	
	private View.OnClickListener backEvent = new View.OnClickListener(){
		public void onClick(View view){
			finish();
		}
	};
	private Button.OnClickListener sendReportEvent = new Button.OnClickListener(){
        public void onClick(View view) {
        	PackageInfo pInfo;
            try
            {
                // If the app's own package lookup throws, the catch only prints a stack trace and
                // no email is started.
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The bracket characters are literal text in the pattern, and the time uses the
                // default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]"); 
                String stringDateFormat = dateFormat.format(new Date());
                String subject = "Qget Tablet issue report " + stringDateFormat;
            
                // Leading blank lines give the user room to type above the prompt and the
                // bracketed version, device and Android release lines.
                String contents     = "\n\n\n";
                contents += getString(R.string.str_please_provide_detail_information);
                contents += "\n\n[Qget Tablet Version: " + pInfo.versionName + "]\n";
                contents += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
                contents += "[Android version: " + Build.VERSION.RELEASE + "]\n";
                sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contents);
            
                String[] emailTo = {"feedback@vendor.example"};
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                // message/rfc822 narrows the picker to email-capable apps; createChooser with a
                // null title uses the system's default title.
                sendEmailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendEmailIntent, null));
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
     };

}
