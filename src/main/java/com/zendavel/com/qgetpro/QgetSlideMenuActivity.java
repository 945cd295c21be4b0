package com.zendavel.com.qgetpro;

import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.com.qgetpro.utility.SlideMenuView;
import com.zendavel.com.qgetprotablet.R;

/**
 * Base of the screens with the slide menu. Subclasses call super.onCreate first, then
 * setContentView and setSlideMenu with their slide button (or setBehindContentView and toggle()
 * themselves).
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

	/**
	 * Puts the slide menu behind the content; the button opens and closes it.
	 */
	protected void setSlideMenu(int slideButtonId) {
		findViewById(slideButtonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		setBehindContentView(new SlideMenuView(this).getView());
	}
}
