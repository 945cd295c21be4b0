package com.zendavel.com.qgetpro.webview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab switcher's pager (R.id.listview in the tabview layout); TabView and
 * WebScreenshotPagerAdapter use only the ViewPager API.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
