package com.zendavel.qgetpro.dshgview;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller for the status pager (set into ViewPager's mScroller by DownloadStatusView): every
 * scroll takes mDuration ms, whatever duration the pager asks for.
 */
public class FixedSpeedScroller extends Scroller {
	private int mDuration = 500;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	public void setmDuration(int time) {
		mDuration = time;
	}
}
