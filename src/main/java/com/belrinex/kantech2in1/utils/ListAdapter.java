/*
 * Adapts a fixed String array to a list with one row per element; getItem returns the title and
 * getItemId returns its position.
 */
package com.belrinex.kantech2in1.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.kantech2in1.R;

/**
 * One settings_cell row per title.
 */
public class ListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] titles;

	public ListAdapter(Context ctx, String[] titles) {
		mInflater = LayoutInflater.from(ctx);
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its text is reset, so every row needs the
		// tv_listcell1_01 TextView; inflating with a null parent drops the root's layout params.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.settings_cell, null);
		}
		((TextView) convertView.findViewById(R.id.tv_listcell1_01)).setText(titles[position]);
		return convertView;
	}
}
