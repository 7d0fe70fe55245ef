/*
 * Supplies a two-page tab pager whose first page is the VIALIDAD grid and second the DENUNCIAS
 * grid, with getItem and getPageTitle using the same position order.
 */
package com.bralanex.topaapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bralanex.topaapp.fragments.DenunciasFragment1;
import com.bralanex.topaapp.fragments.DenunciasFragment2;

public class ViewPagerDenunciasAdapter extends FragmentStatePagerAdapter {

	/**
	 * Must match the number of cases in getItem and getPageTitle.
	 */
	private static int TAB_COUNT = 2;
	private Context mContext;

	public ViewPagerDenunciasAdapter(FragmentManager fm, Context context)
	{
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 and 1 give null; getCount keeps the pager from asking for them.
		switch (position) {
			case 0: // Fragment de vialidad
				return DenunciasFragment2.newInstance(mContext);
			case 1: // Fragment de denuncias
				return DenunciasFragment1.newInstance(mContext);
		}
		return null;
	}

	@Override
	public int getCount() {
		return TAB_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch(position) {
			case 0:
				return DenunciasFragment2.TITLE;
			case 1:
				return DenunciasFragment1.TITLE;
		}
		return super.getPageTitle(position);
	}
}
