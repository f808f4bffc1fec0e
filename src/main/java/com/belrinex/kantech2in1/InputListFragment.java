/*
 * Shows the inputs of one chosen site in a list, lets the user filter them by name, and lets the
 * user pick the site from a spinner, fetching each input's live state before the list is drawn.
 * The host activity must implement InputListListener. It supplies sites through refreshSites and
 * inputs through refreshInputs(ArrayList), and is asked for new data when a site is picked. Each
 * new input list starts one state request per input, and the two request callbacks count them down
 * so that the list is redrawn and the progress dialog dismissed after the last answer. The chosen
 * site is kept per user in the SiteChoice table. curListInput is the single list shared by the
 * fragment, the search and the inner adapter.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTInput;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.ComponentStateRequestTask;
import com.belrinex.kantech2in1.utils.DBAdapter;
import com.belrinex.kantech2in1.xml.ComponentStateXmlHandler;

import java.util.ArrayList;
import java.util.List;

public class InputListFragment extends Fragment implements ComponentStateRequestTask.ComponentStateRequestListener {

	/**
	 * Callbacks the host activity must provide; onAttach throws ClassCastException when the
	 * activity does not implement them.
	 */
	public interface InputListListener {
		public void OnInputItemClicked(KTInput aInput);
		public void refreshInputList();
		public void refreshInputList(String idSite);
		public void refreshSiteList();
		public void showDash();
	}

	ListView list;
	InputsAdapter adapter;

	View mContentView;
	InputListListener mListener;

	Spinner sp;

	/**
	 * The list currently shown. The adapter reads this field directly, so assigning a new list
	 * here changes the rows after the next notify.
	 */
	ArrayList<KTInput> curListInput;
	ArrayList<KTSite> listSites;

	/**
	 * Unfiltered list to return to when search is closed; it is set when inputs arrive and when
	 * the search bar opens.
	 */
	ArrayList<KTInput> backUpListInput;

	/**
	 * Number of state requests of the current refresh that have not yet answered.
	 */
	private int compteurTasks;
	protected ProgressDialog progressDialog;
	// The state requests of the last refresh; those of an earlier one are detached when it starts.
	private ArrayList<ComponentStateRequestTask> stateTasks = new ArrayList<ComponentStateRequestTask>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast is the only check that the activity implements the interface, and it sets
			// mListener before any view callback can use it.
			mListener = (InputListListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		curListInput = new ArrayList<KTInput>();
		listSites = new ArrayList<KTSite>();
	}

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.operations_objectslist_view, null);

		Resources r = getResources();
		TextView title = (TextView) mContentView.findViewById(R.id.tv_navbar);
		title.setText(r.getString(R.string.input));

		// Picks the search icon set below; it becomes true only when the left button is found.
		boolean isTab = false;

		// The left navbar button only exists in the tablet layout
		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_left);
		if (btn != null) {
			isTab = true;
			btn.setBackgroundResource(R.drawable.ic_dash_tab);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.showDash();
				}
			});
		}

		btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		if (isTab)
			btn.setBackgroundResource(R.drawable.ic_search_tab);
		else
			btn.setBackgroundResource(R.drawable.ic_search);

		final EditText edit = (EditText) mContentView.findViewById(R.id.et_searchview);
		final LinearLayout layoutSearch = (LinearLayout) mContentView.findViewById(R.id.ll_obj_search);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a reference to the current list is kept here, and the new ArrayList below
				// is discarded. This still works because doSearch builds a new list and never
				// changes the original one. While the search bar is open the list may already be
				// filtered, so the backup is kept.
				if (layoutSearch.getVisibility() != View.VISIBLE) {
					backUpListInput = new ArrayList<KTInput>();
					backUpListInput = curListInput;
				}
				layoutSearch.setVisibility(View.VISIBLE);
				edit.performClick();
			}
		});

		ImageButton imgB = (ImageButton) mContentView.findViewById(R.id.iv_searchview_back);
		imgB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layoutSearch.setVisibility(View.GONE);
				// Going back from search restores the list saved when it arrived or search was
				// opened. It stays null if neither happened, and then the filtered list is kept.
				if (backUpListInput != null)
					curListInput = backUpListInput;
				adapter.refreshData(curListInput);
				refreshInputs();
			}
		});

		btn = (Button) mContentView.findViewById(R.id.btn_searchview_go);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is closed through the field's window token, then the typed text is
				// used as the filter.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				performSearch();
			}
		});

		sp = (Spinner)mContentView.findViewById(R.id.sp_obj_gatesite);

		list = (ListView) mContentView.findViewById(R.id.lv_obj);

		adapter = new InputsAdapter(inflater);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index curListInput, the same list the adapter draws, so a click maps
				// to the row shown even while the list is filtered. Inputs whose isExist is false
				// are drawn as disconnected, and clicks on them are ignored.
				KTInput aInput = curListInput.get(position);
				if (aInput.isExist())
					mListener.OnInputItemClicked(curListInput.get(position));
			}
		});

		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores the chosen site id for the logged-in user in SiteChoice. It looks for that user's
	 * input row, inserts one if none exists and updates it otherwise. Returns true when the insert
	 * gives a row id other than -1 or when updateEntry reports success. Single quotes in the
	 * username are doubled so that it stays one SQL string literal; for example, ab'c becomes
	 * ab''c.
	 */
	public boolean saveSelectedSite(String index) {
		String username = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE).getString("username", "");
		String safeUsername = username.replace("'", "''");
		boolean result = false;
		boolean ifInsert = true;

		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(1);
		Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] {"siteIndex"}, 
				"username = '" + safeUsername + "' AND " +
						"type = '" + "input" +"'", null, null, null, null, null);

		if (cTemp.getCount() != 0)
			ifInsert = false;

		cTemp.close();

		ContentValues value = new ContentValues();

		if (ifInsert) {
			value.put("username", username);
			value.put("type", "input");
			value.put("siteIndex", index);
			if (db.insertEntry("SiteChoice", value) != -1) {
				result = true;
			}
		}
		else {
			value.put("siteIndex", index);
			result = db.updateEntry("SiteChoice", value, 
					"username = '" + safeUsername + "' AND " +
							"type = '" + "input" +"'"); 	
		}

		db.close();
		return result;
	}

	/**
	 * Reads back the site id saved by saveSelectedSite for the current user, or null when no row
	 * exists. On null, refreshSites opens the spinner instead of restoring a choice.
	 */
	public String retrieveSelectedSite() {
		String index = null;
		String username = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE).getString("username", "");
		DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
		db.open(0);
		Cursor cTemp = db.searchEntry(true, "SiteChoice", new String[] {"siteIndex"}, 
				"username = '" + username.replace("'", "''") + "' AND " +
						"type = '" + "input" +"'", null, null, null, null, null);

		if (cTemp.getCount() != 0) {
			index = cTemp.getString(0);
		}
		db.close();
		cTemp.close();
		return index;
	}

	public void performSearch() {
		EditText edit = (EditText) mContentView.findViewById(R.id.et_searchview);
		String keyword = edit.getText().toString();
		doSearch(keyword);
	}

	/**
	 * Keeps the inputs whose name contains the keyword, ignoring case. With the keyword "door",
	 * the names "Front Door" and "DOORWAY" stay and "Gate 1" is dropped. It filters curListInput
	 * itself, so a second search narrows the first result, and an empty keyword keeps every input.
	 * Only the adapter is notified; no new state requests are sent.
	 */
	public void doSearch(String keyword) {
		ArrayList<KTInput> arr = new ArrayList<KTInput>();

		for (int i = 0; i < curListInput.size(); i++) {
			if (curListInput.get(i).getName().toUpperCase().contains(keyword.toUpperCase()))
				arr.add(curListInput.get(i));
		}
		curListInput = arr;
		refreshInputs();
	}

	/**
	 * Asks the host for a fresh site list, which is expected back through refreshSites.
	 */
	public void updateData() {
		mListener.refreshSiteList();
	}

	public void refreshInputs() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Entry point for a new input list from the host. The same list becomes both the shown list
	 * and the search backup, and its states are then fetched before the list is redrawn.
	 */
	public void refreshInputs(ArrayList<KTInput> array) {
		curListInput = array;
		backUpListInput = array;
		refreshStates();
	}

	// Starts one state request per input; the dialog is dismissed once every request has answered
	private void refreshStates(){
		if (progressDialog != null)
			progressDialog.dismiss();
		// A new dialog is made for every refresh, and any earlier one is dismissed first so only
		// one is on screen.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("");
		progressDialog.setMessage(getActivity().getResources().getString(R.string.msg_load));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE , getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		progressDialog.show();

		// The counter is set before any task starts, so no early callback can reach zero while
		// later tasks are still being started. With an empty list no task runs, and the else
		// branch has to dismiss the dialog itself. Requests of an earlier refresh still running no
		// longer call back.
		for (ComponentStateRequestTask task : stateTasks)
			task.setListener(null);
		stateTasks.clear();
		compteurTasks = curListInput.size();
		if (compteurTasks > 0) {
			for (int i = 0; i < curListInput.size(); i++) {
				KTInput aInput = curListInput.get(i);
				// Each request asks the ComponentsStates service about a single id, with the
				// session key, by GET; for example, id 12 sends type=&ids=12&sdKey= followed by
				// the key.
				String path = StaticDatas.WebServiceUrl + "ComponentsStates";
				String contents = "type=&ids=" + aInput.getId() + "&sdKey=" + StaticDatas.SessionKey;
				String[] params = new String[3];
				params[0] = path;
				params[1] = contents;
				params[2] = "GET";

				// The handler is built around this input, and the fragment is the listener, so the
				// answer arrives through onComponentStateRequestFinished or
				// onComponentStateRequestFailed.
				ComponentStateRequestTask task = new ComponentStateRequestTask(ComponentStateRequestTask.ObjectType.INPUT, new ComponentStateXmlHandler("Input", aInput), this);
				stateTasks.add(task);
				task.execute(params);
			}
		}
		else {
			// There is nothing to fetch, so the list is redrawn at once.
			adapter.refreshData(curListInput);
			refreshInputs();

			progressDialog.dismiss();
		}
	}

	/**
	 * Fills the site spinner from the host's sites and restores the saved choice. The sites are
	 * copied into a new list, so later changes to the caller's list do not alter the list the
	 * spinner positions index.
	 */
	public void refreshSites(ArrayList<KTSite> array) {
		listSites = new ArrayList<KTSite>();
		listSites.addAll(array);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < listSites.size(); i++)
			list.add(listSites.get(i).getName());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview_center, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(dataAdapter);
		// Picking a site saves it for this user and asks the host to refresh the input list for
		// that site id.
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				saveSelectedSite(listSites.get(position).getId());
				mListener.refreshInputList(listSites.get(position).getId());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// A saved id that is not among the sites leaves index at 0, so the first site is selected.
		// With no saved choice, the dropdown is opened for the user to pick one.
		String pos = retrieveSelectedSite();
		if (pos != null) {
			int index = 0;

			for (int i = 0; i < listSites.size(); i++) {
				if (listSites.get(i).getId().equals(pos)) {
					index = i;
					break;
				}
			}

			sp.setSelection(index);
		}
		else {
			sp.performClick();
		}
	}

	/**
	 * Draws the fragment's curListInput directly rather than a copy, so both refreshData and the
	 * fragment's own assignments change its rows.
	 */
	private class InputsAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public InputsAdapter(LayoutInflater inflator) {
			mInflater = inflator;
		}

		public void refreshData(ArrayList<KTInput> array) {
			curListInput = array;
		}

		@Override
		public int getCount() {
			return curListInput.size();
		}

		@Override
		public Object getItem(int position) {
			return curListInput.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, since rows carry no other id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are inflated once and reused, and the holder stored in the tag spares repeated
			// view lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.favorite_cell, null);

				holder = new ViewHolder();
				holder.symbol = (ImageView) convertView.findViewById(R.id.iv_fav_symbol);
				holder.title = (TextView) convertView.findViewById(R.id.tv_fav_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.tv_fav_subtitle);
				holder.description = (TextView) convertView.findViewById(R.id.tv_fav_description);

				holder.imgTitle = (ImageView) convertView.findViewById(R.id.iv_fav_title);
				holder.imgSubtitle = (ImageView) convertView.findViewById(R.id.iv_fav_subtitle);
				holder.imgDescription = (ImageView) convertView.findViewById(R.id.iv_fav_description);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			KTInput aInput = curListInput.get(position);

			holder.title.setText(aInput.getName());

			// A stored row for this input marks it as a favorite
			DBAdapter db = DBAdapter.getInstance(getActivity().getApplicationContext());
			db.open(0);
			// One database query runs per drawn row. The user name has its quotes doubled, and the
			// input id is written unquoted as a number.
			Cursor cTemp = db.searchEntry(true, "Inputs", new String[] {"_id"}, 
					"_id" + "=" + aInput.getId() + " AND " + "username" + " = '" + String.valueOf(StaticDatas.curUser).replace("'", "''") + "'", null, null, null, null, null);
			db.close();
			int length = cTemp.getCount();
			cTemp.close();

			if (length > 0)
				holder.imgTitle.setImageResource(R.drawable.ic_star_blue);
			else
				holder.imgTitle.setImageResource(R.drawable.ic_star_grey);

			// Icons follow the state. Supervision NONE gives a closed symbol and a red ball.
			// Otherwise the state picks the ball colour: blue for the ACTIVATE forms, red for the
			// ALARM forms, and green for NORMALNOTSUPERVISED and any unlisted state. The
			// NOTSUPERVISED forms are labelled not supervised, except NORMALNOTSUPERVISED, which
			// is labelled normal.
			Resources r = getResources();
			if (aInput.isExist()) {
				if (aInput.getSupervision().equalsIgnoreCase("NONE")) {
					holder.description.setText(r.getString(R.string.not_supervised));
					holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
					holder.symbol.setImageResource(R.drawable.ic_input_close);
				}
				else {
					if (aInput.getState().equalsIgnoreCase("NORMALNOTSUPERVISED")) {
						holder.description.setText(r.getString(R.string.normal));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
					else if (aInput.getState().equalsIgnoreCase("ACTIVATENOTSUPERVISED")) {
						holder.description.setText(r.getString(R.string.not_supervised));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_blue);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
					else if (aInput.getState().equalsIgnoreCase("ALARMNOTSUPERVISED")) {
						holder.description.setText(r.getString(R.string.not_supervised));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
					else if (aInput.getState().equalsIgnoreCase("ALARM")) {
						holder.description.setText(r.getString(R.string.supervised));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_red);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
					else if (aInput.getState().equalsIgnoreCase("ACTIVATE")) {
						holder.description.setText(r.getString(R.string.supervised));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_blue);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
					else {
						holder.description.setText(r.getString(R.string.supervised));
						holder.imgDescription.setImageResource(R.drawable.ic_ball_green);
						holder.symbol.setImageResource(R.drawable.ic_input_open);
					}
				}
			}
			else {
				// A missing input clears the text and the ball and shows the disconnect symbol,
				// because a reused row may still hold an earlier input's values.
				holder.description.setText("");
				holder.imgDescription.setImageBitmap(null);
				holder.symbol.setImageResource(R.drawable.ic_input_disconnect);
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView imgTitle;
			ImageView imgSubtitle;
			ImageView imgDescription;

			ImageView symbol;
			TextView title;
			TextView subtitle;
			TextView description;

		}
	}

	@Override
	public void onComponentStateRequestFinished(
			ComponentStateXmlHandler handler) {
		// Every state request reports back exactly once, by success or by failure, and the count
		// only drops to zero after the last answer. The dialog is then dismissed and the list
		// redrawn once, not after each reply. If a second refresh starts before the first batch
		// finishes, the first batch's requests are detached and count nothing down.
		compteurTasks--;
		if (compteurTasks == 0) {
			progressDialog.dismiss();

			if (curListInput != null) {
				adapter.refreshData(curListInput);
				refreshInputs();
			}
		}
	}

	@Override
	public void onComponentStateRequestFailed() {
		// A failed request counts down exactly like a finished one, so a failure cannot keep the
		// dialog open. The list is then drawn with whatever states the inputs hold.
		compteurTasks--;
		if (compteurTasks == 0) {
			progressDialog.dismiss();

			if (curListInput != null) {
				adapter.refreshData(curListInput);
				refreshInputs();
			}
		}
	}

}
