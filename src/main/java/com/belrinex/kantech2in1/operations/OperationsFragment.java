/*
 * Shows the operations menu: a nav bar with a favourites button and a grid of four icon cells
 * titled door, relay, elevator and input. The hosting activity must implement
 * OnOperationItemSelectedListener, which onAttach enforces. A click on a grid icon passes the
 * cell's index to onOperationItemSelected, and the nav bar button calls onFavBtnClicked.
 * GridAdapter draws cells from two parallel arrays, drawable ids and titles, and reuses cell views
 * through a ViewHolder.
 */
package com.belrinex.kantech2in1.operations;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrinex.kantech2in1.R;

public class OperationsFragment extends Fragment {

	// Callback
	public interface OnOperationItemSelectedListener {
		/**
		 * index is the grid position, 0 to 3, in the order of the ids array built in onCreateView,
		 * so 0 is the door cell.
		 */
		public void onOperationItemSelected(int index);

		public void onFavBtnClicked();
	}

	OnOperationItemSelectedListener mOperationListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the callback fails here with a ClassCastException
			// carrying the activity's name, not later on the first click.
			mOperationListener = (OnOperationItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the root layout parameters of operations_view are not
		// applied against the container.
		View mContentView = inflater.inflate(R.layout.operations_view, null);

		// Get NavBar Elements
		Resources r = getResources();
		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.tab_0));

		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setBackgroundResource(R.drawable.ic_favbtn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOperationListener.onFavBtnClicked();
			}
		});

		GridView gridV = (GridView) mContentView.findViewById(R.id.grid_operation);
	
		// ids and titles are parallel: position i shows ids[i] with titles[i]. getCount uses the
		// length of ids, so the two arrays must keep the same length and order.
		int[] ids = { R.drawable.ic_door, R.drawable.ic_relay,
				R.drawable.ic_elevator, R.drawable.ic_input
		};

		String[] titles = { r.getString(R.string.door),
				r.getString(R.string.relay), r.getString(R.string.elevator),
				r.getString(R.string.input)
		};

		GridAdapter adapter = new GridAdapter(inflater, ids, titles);
		gridV.setAdapter(adapter);
		return mContentView;

	}

	private class GridAdapter extends BaseAdapter {

		int[] imgIds;
		String[] imgTitles;
		private LayoutInflater mInflater;

		public GridAdapter(LayoutInflater inflater, int[] ids, String[] titles) {
			this.imgIds = ids;
			this.imgTitles = titles;
			this.mInflater = inflater;
		}

		public int getCount() {
			// The cell count comes only from the icon array.
			return this.imgIds.length;
		}

		public Object getItem(int position) {
			// The item is the position itself. Cells carry no other data object.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int pos, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = this.mInflater.inflate(R.layout.gridcell, null);
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.tv_gridcell);
				holder.icon = (ImageButton) v.findViewById(R.id.iv_gridcell);

				// The click listener is bound only when a cell is first inflated, so it reads the
				// position from the icon's tag, which each getView sets for the cell's current
				// position, e.g. a recycled cell shown at position 2 reports 2.
				holder.icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOperationListener.onOperationItemSelected((Integer) v.getTag());

					}
				});
				// The holder goes on the cell view's tag, and the position goes on the icon's tag.
				// The two tags belong to different views, so neither overwrites the other.
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.icon.setImageResource(imgIds[pos]);
			// Set on every call, including for recycled cells, so the click listener always reads
			// the cell's current position.
			holder.icon.setTag(pos);
			holder.text.setText(imgTitles[pos]);

			return v;
		}

		private class ViewHolder {

			ImageButton icon;
			TextView text;
		}
	}

}
