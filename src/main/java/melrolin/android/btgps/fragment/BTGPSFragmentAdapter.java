/*
 * Builds pager pages from a list of entries, each holding a title, a fragment class and optional
 * arguments. addFragment appends an entry and notifies the pager, so positions follow insertion
 * order. getItem creates a new fragment from the stored class name and arguments, and getPageTitle
 * returns the stored title for the same position.
 */
package melrolin.android.btgps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class BTGPSFragmentAdapter extends FragmentPagerAdapter {
	private Context context;

	private ArrayList<FragmentInfo> fragments;

	public BTGPSFragmentAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		context = activity;
		fragments = new ArrayList<FragmentInfo>();
	}

	@Override
	public Fragment getItem(int pos) {
		FragmentInfo fi = fragments.get(pos);
		// Fragment.instantiate makes a new instance each call; FragmentPagerAdapter asks for one
		// only when its manager holds no fragment for that position.
		return fi != null ? Fragment.instantiate(context, fi.clazz.getName(), fi.args) : null;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		FragmentInfo fi = fragments.get(pos);
		return fi != null ? fi.title : null;
	}

	public void addFragment(String title, Class<? extends Fragment> fragmentClazz) {
		// No arguments are attached, so the fragment is instantiated with a null bundle.
		addFragment(title, fragmentClazz, null);
	}

	public void addFragment(String title, Class<? extends Fragment> fragmentClazz, Bundle args) {
		fragments.add(new FragmentInfo(title, fragmentClazz, args));
		notifyDataSetChanged();
	}

	private class FragmentInfo {
		Class<? extends Fragment> clazz;
		String title;
		Bundle args;

		FragmentInfo(String title, Class<? extends Fragment> clazz, Bundle args) {
			this.title = title;
			this.clazz = clazz;
			this.args = args;
		}
	}
}
