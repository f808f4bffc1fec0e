/*
 * Shows the settings menu as a fixed five-entry list and hands the tapped index to the host
 * activity. The host must implement SettingsListListener, enforced by the cast in onAttach, and
 * reads the index by the order of listTitles.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.kantech2in1.utils.ListAdapter;

public class SettingsListFragment extends Fragment {

	public interface SettingsListListener {
        public void onSettingsItemSelected(int position);
    }
	
	SettingsListListener mSettingsListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mContentView = inflater.inflate(R.layout.settings_view, null);
		Resources r = getResources();
		
		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.tab_4));
		
		// Order sets the index passed on: 0 server and user configuration, 1 gesture, 2 access
		// level, 3 schedule, 4 logout; the handling activity must use the same order.
		String[] listTitles = { r.getString(R.string.config_server_user)
								,r.getString(R.string.modify_gesture)
								,r.getString(R.string.accesslevel)
								,r.getString(R.string.schedule)
								,r.getString(R.string.logout)};
		
		ListView listView =(ListView) mContentView.findViewById(R.id.lv_settings);
		listView.setAdapter(new ListAdapter(getActivity(), listTitles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				  mSettingsListener.onSettingsItemSelected(position);				
			}
		});

		return mContentView;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here on attach rather than on the first tap.
			mSettingsListener = (SettingsListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SettingsListListener!");
		}
	}

}
