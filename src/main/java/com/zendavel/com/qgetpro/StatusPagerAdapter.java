package com.zendavel.com.qgetpro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the download status screen: page 0 is Download Station, page 1 HappyGet. The tab host
 * and the pager follow each other, and each page shows its own toolbar. The constructor wires
 * itself into the pager and the tab host.
 */
public class StatusPagerAdapter extends PagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private Context m_context = null;
	private List<View> mPages = null;
	private ArrayList<String> mTitles = null;
	private TabHost mTabHost = null;
	private ViewPager mViewPager = null;
	private RelativeLayout mDsToolBar = null;
	private RelativeLayout mHgToolBar = null;

	public StatusPagerAdapter(Context context, List<View> pages, ArrayList<String> titles, TabHost tabHost, ViewPager viewPager, RelativeLayout dsToolBar, RelativeLayout hgToolBar) {
		m_context = context;
		mPages = pages;
		mTitles = titles;
		mTabHost = tabHost;
		mViewPager = viewPager;
		mDsToolBar = dsToolBar;
		mHgToolBar = hgToolBar;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
		showToolBar(mViewPager.getCurrentItem());
	}

	/**
	 * The specs carry only an indicator; the pager shows the pages, so each tab gets an empty
	 * content view.
	 */
	public void addTab(TabHost.TabSpec tabSpec) {
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View v = new View(m_context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		mTabHost.addTab(tabSpec);
	}

	private void showToolBar(int position) {
		if (position == 0) {
			mDsToolBar.setVisibility(View.VISIBLE);
			mHgToolBar.setVisibility(View.GONE);
		} else {
			mDsToolBar.setVisibility(View.GONE);
			mHgToolBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles.get(position);
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab must not move focus to the tab strip while the user swipes.
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		showToolBar(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
