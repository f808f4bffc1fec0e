/*
 * Feeds a ViewPager from a changeable fragment list, and beside it keeps a separate stack of
 * fragments for each tab, which no pager method reads. Adding, deleting or replacing a page calls
 * notifyDataSetChanged. Together with getItemPosition, that makes the pager drop any page whose
 * fragment has left the list. The stack map starts with empty vectors for tabs 0 to 4, and the
 * stack methods look up the tab with get. A push that matches an existing entry's concrete class
 * removes that older entry and appends the new one on top.
 */
package com.belrinex.kantech2in1.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The index here is the page position; getCount and getItem read it directly.
	 */
	private List<Fragment> fragments;
	private Map<Integer, Vector<Fragment>> stackView;
	private static final String TAG = "PAGERADAPTER";

	public PagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragments = new Vector<Fragment>();
		this.stackView = new Hashtable<Integer, Vector<Fragment>>();
		// Only tabs 0 to 4 get a stack here. For any other tab, unless setStackView supplied one,
		// get returns null and the stack methods throw a NullPointerException.
		for (int i = 0; i < 5; i++) {
			this.stackView.put(i, new Vector<Fragment>());
		}
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	/**
	 * A page that the FragmentManager restored, after the activity was recreated, takes the place
	 * of the listed fragment, so the list always holds the fragments on screen.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment frag = (Fragment) super.instantiateItem(container, position);
		// set needs an existing entry at this position; a position at or past the list size
		// throws.
		this.fragments.set(position, frag);
		return frag;
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	public List<Fragment> getFragments() {
		return fragments;
	}

	/**
	 * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged
	 * for the pager to see the new pages.
	 */
	public void setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
	}

	/**
	 * A page no longer in the list, replaced or deleted, is dropped so the pager shows what is
	 * there now; the others keep their place.
	 */
	@Override
	public int getItemPosition(Object object) {
		int position = this.fragments.indexOf(object);
		return position == -1 ? POSITION_NONE : position;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void addFragment(Fragment frag) {
		this.fragments.add(frag);
		notifyDataSetChanged();
	}

	/**
	 * Removal shifts the later pages down: deleting 1 from [A,B,C] leaves [A,C], and
	 * getItemPosition then reports C at 1 instead of 2.
	 */
	public void deleteFragment(int position) {
		this.fragments.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Replaces rather than inserts, so the size stays the same. The old fragment is no longer in
	 * the list, getItemPosition answers POSITION_NONE for it, and the pager rebuilds that page
	 * from frag.
	 */
	public void addFragment(int tabPosition, Fragment frag) {
		this.fragments.set(tabPosition, frag);
		notifyDataSetChanged();
	}

	// ************************** stackView
	// *******************************************
	public Map<Integer, Vector<Fragment>> getStackView() {
		return stackView;
	}

	public void setStackView(Map<Integer, Vector<Fragment>> stackView) {
		this.stackView = stackView;
	}

	public void addToStackView(int tabPosition, Fragment frag) {
		// Matching is by class, not by instance, so a new fragment of the same class replaces the
		// stacked one and moves to the top.
		Object[] tabInf = fragStackViewExists(tabPosition, frag.getClass());
		boolean exist = (Boolean) tabInf[0];
		if (exist) {
			Log.d(TAG, "this fragmet exists in stack!");
			int pos = (Integer) tabInf[1];
			this.stackView.get(tabPosition).remove(pos);
		}
		this.stackView.get(tabPosition).add(frag);
	}

	/**
	 * A negative location is ignored; a location at or past the stack size throws
	 * ArrayIndexOutOfBoundsException from Vector.remove.
	 */
	public void delFromStackView(int tabPosition, int location) {
		if (location >= 0) {
			this.stackView.get(tabPosition).remove(location);
		}
	}

	public void delLastFragStackView(int tabPosition) {
		int size = this.stackView.get(tabPosition).size();
		if (size > 0) {
			this.delFromStackView(tabPosition, size - 1);
		}
	}

	/**
	 * Reads the top entry without removing it; an empty stack gives null.
	 */
	public Fragment getLastFragStackView(int tabPosition) {
		Fragment fragment;
		int size = this.stackView.get(tabPosition).size();
		if (size > 0) {
			fragment = this.stackView.get(tabPosition).elementAt(size - 1);
		} else {
			fragment = null;
		}

		return fragment;
	}

	/**
	 * Returns {found, index} for the first fragment whose class string matches, or {false, -1}
	 * when none does. In a stack filled only through addToStackView there is at most one match.
	 */
	private Object[] fragStackViewExists(int tabPosition, Class<?> fragClass) {
		Object[] tabInf = { false, -1 };
		List<Fragment> listFrag = this.stackView.get(tabPosition);
		int i = 0;
		Iterator<Fragment> itr = listFrag.iterator();
		while (itr.hasNext()) {
			Fragment frag = itr.next();
			if (frag.getClass().toString().equals(fragClass.toString())) {
				tabInf[0] = true;
				tabInf[1] = i;
				break;
			}
			i++;
		}
		return tabInf;
	}

}
