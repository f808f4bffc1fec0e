/*
 * Shows the saved servers as a list of names and passes user actions to the host activity, which
 * must implement ServerListFragmentListener. initServers reads every Servers row into listServers;
 * the inner adapter renders that list, and the item-click handler looks servers up in it by
 * position. updateData reloads and then notifies, which keeps list and adapter aligned. In demo
 * mode the list is neither loaded nor given an adapter. Adding a server and choosing one both
 * clear StaticDatas.isSecondLogin before calling the listener.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTServer;
import com.belrinex.kantech2in1.utils.DBAdapter;

import java.util.ArrayList;

public class ServerListFragment extends Fragment {

	View mContentView;

	public interface ServerListFragmentListener {
		public void OnServerItemClicked(KTServer pServer);
		public void backPage();
		public void addNewServer();
	}

	ServerListFragmentListener mListener;

	/**
	 * Rebuilt from scratch by each initServers call; the adapter and click handler read it
	 * directly.
	 */
	ArrayList<KTServer> listServers;
	ServersAdapter adapter;
	ListView list;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast throws for a host that does not implement the interface, so attaching fails
			// before any click can reach mListener.
			mListener = (ServerListFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!" );
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);
		Resources r = getResources();

		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.more_servers));

		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		btn.setBackgroundResource(R.drawable.ic_add);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing it makes ServerDetailFragment.editView show the default-server row for
				// a new entry.
				StaticDatas.isSecondLogin = false;
				mListener.addNewServer();
			}
		});	

		btn = (Button) mContentView.findViewById(R.id.btn_navbar_left);
		btn.setBackgroundResource(R.drawable.ic_backfleche);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.backPage();
			}
		});

		LinearLayout sp = (LinearLayout) mContentView.findViewById(R.id.ll_obj_gatesite);
		sp.setVisibility(View.GONE);

		View v = mContentView.findViewById(R.id.v_separation);
		v.setVisibility(View.GONE);

		if(!StaticDatas.isDemoMode){
			initServers();
			adapter = new ServersAdapter(inflater);
			list = (ListView) mContentView.findViewById(R.id.lv_obj);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					StaticDatas.isSecondLogin = false;
					mListener.OnServerItemClicked(listServers.get(position));
				}
			});
		}
		return mContentView;
	}

	/**
	 * Queries every Servers row and maps columns by position: 0 name, 1 URL, 2 default flag, 3
	 * user name, 4 password. Each row is read before the cursor moves, so the loop relies on
	 * searchEntry returning a cursor already on its first row.
	 */
	public void initServers(){
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);		

		Cursor cTemp = db.searchEntry(true,"Servers", null,
				null, null, null, null, null, null);
		KTServer srv;
		listServers = new ArrayList<KTServer>();
		for (int i = 0; i < cTemp.getCount(); i++)
		{
			srv = new KTServer();

			srv.setServerName(cTemp.getString(0));
			srv.setUrl(cTemp.getString(1));
			srv.setIsDefault(cTemp.getInt(2));
			srv.setUserName(cTemp.getString(3));
			srv.setPassWord(cTemp.getString(4));

			listServers.add(srv);
			cTemp.moveToNext();
		}

		db.close();
		cTemp.close();
	}

	private class ServersAdapter  extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public ServersAdapter(LayoutInflater inflater)
		{
			mInflater = inflater;
		}
		@Override
		public int getCount() {
			return listServers.size();
		}

		@Override
		public Object getItem(int position) {
			return listServers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id; the click handler also looks servers up by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_cell, null);
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.tv_simplelistcell_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			holder.title.setText(listServers.get(position).getServerName());

			return convertView;
		}

		private class ViewHolder {
			TextView title;
		}
	}

	/**
	 * Reloads the table and tells the adapter, which then reads the new list on its next layout
	 * pass.
	 */
	public void updateData(){
		initServers();
		adapter.notifyDataSetChanged();
	}

}
