/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library (an
 * Android library project that no package registry serves). Only what the app uses is here: the
 * menu ("behind") view sits left of the content and is shown or hidden at once; there is no slide
 * animation and no swipe gesture.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	private final FrameLayout mBehind;
	private final View mShadow;
	private final FrameLayout mAbove;
	private int mBehindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		mBehind = new FrameLayout(context);
		mShadow = new View(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		showContent();
	}

	/** Inflated with the content frame as parent, so the root's layout attributes are kept. */
	public void setContent(int res) {
		setContent(LayoutInflater.from(getContext()).inflate(res, mAbove, false));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		mShadow.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		mShadow.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void setShadowWidthRes(int resId) {
		mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
		mShadow.requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/** Width of the content left visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** The library fades the menu only while it slides; this stand-in does not slide. */
	public void setFadeDegree(float degree) {
	}

	/** The library's swipe-to-open modes; this stand-in has no swipe, as with TOUCHMODE_NONE (2). */
	public void setTouchModeAbove(int mode) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The open menu takes the whole width but the behind offset (and the shadow).
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int shadow = mShadow.getLayoutParams().width;
			mBehind.getLayoutParams().width = Math.max(0, width - mBehindOffset - shadow);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
