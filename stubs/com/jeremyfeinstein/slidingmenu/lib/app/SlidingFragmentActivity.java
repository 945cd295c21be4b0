/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity of the SlidingMenu
 * library (an Android library project that no package registry serves). The activity's content
 * and the menu view set with setBehindContentView live side by side in one SlidingMenu;
 * toggle() shows or hides the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mContentSet = false;
	private boolean mBehindSet = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	/** As in the library, both views must be set in onCreate. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!mContentSet || !mBehindSet) {
			throw new IllegalStateException("Both setBehindContentView must be called in onCreate in addition to setContentView.");
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(layoutResID);
		mContentSet = true;
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
		mContentSet = true;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mSlidingMenu.setContent(view, params);
		mContentSet = true;
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(layoutResID);
		mBehindSet = true;
	}

	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
		mBehindSet = true;
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}
}
