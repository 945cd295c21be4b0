package com.zendavel.com.qgetpro;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.com.qgetprotablet.R;

/**
 * Base of the screens with the slide menu. Subclasses call super.onCreate first, then
 * setContentView and setBehindContentView(new SlideMenuView(this).getView()), and toggle() from
 * their slide button.
 */
public class QgetSlideMenuActivity extends SlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same look as AddTaskUrlActivity; the menu opens only through toggle().
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(2);
	}
}
