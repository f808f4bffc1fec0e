/*
 * Edits one access level of a site: its primary and secondary names plus a table pairing each door
 * with a schedule and a floor group, saved as XML through the host activity. Data arrives through
 * a fixed chain of host callbacks: setContent asks for schedules and floor groups, the second of
 * those replies asks for doors, and refreshDoors makes a blank item per door. For a new level
 * refreshDoors draws the table at once; otherwise it asks for the stored level, which
 * refreshAccessLevel merges with those blanks. Spinner listeners write each choice straight into
 * listAccessLevelItems, which both XML builders read. The XML built right after loading is kept as
 * a baseline so that accesslevelChanged can compare a fresh build against it.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTAccessLevelItem;
import com.belrinex.kantech2in1.objects.KTOperationObject;
import com.belrinex.kantech2in1.objects.KTSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * setContent must be called only after onCreateView, because clearDatas and every later step look
 * up views in mContentView.
 */
public class AccessLevelDetailFragment extends Fragment {
	private static final String TAG = "AccessLevelDetailFragment";

	String siteID;
	String accessLevelID;
	/**
	 * True when the level does not exist on the server yet; it chooses the creation XML, the
	 * spinner defaults and what the delete confirmation does.
	 */
	boolean isNew;
	View mContentView;
	/**
	 * Set only by refreshAccessLevel; refreshAccessLevelInfo reads its names, so it must not run
	 * before that.
	 */
	KTAccessLevel thisAccessLevel;

	/**
	 * Both lists back the spinners: spinner position 0 is the none entry and position p above 0
	 * maps to element p-1.
	 */
	ArrayList<KTSchedule> curListSchedule;
	ArrayList<KTOperationObject> floorGroupList;
	/**
	 * One item per table row, in row order; the spinner listeners index into it by row number.
	 */
	ArrayList<KTAccessLevelItem> listAccessLevelItems;

	/**
	 * Number of items that came from the stored level; items below this index are written as
	 * Modified and later ones as Added.
	 */
	int originLength = 0;
	/**
	 * When false, the spinners are made non-clickable, delete is hidden and an empty self-closing
	 * items element is left unexpanded.
	 */
	boolean isModifiable = true;
	/**
	 * Holds the server XML given by setAccessLevelXml, then the baseline rebuilt from it;
	 * generateXMLForModification edits this text, so it must be set before refreshAccessLevel
	 * runs.
	 */
	String accessLevelXML;
	/**
	 * Counts the two list replies: the first reply sets it and the second sees it set and requests
	 * doors. Example: schedules arrive (false becomes true), then floor groups arrive (already
	 * true, so requestDoors runs).
	 */
	boolean isSynced = false;

	AccessLevelDetailFragment.AccessLevelDetailListener mListener;
	/**
	 * The load chain advances only when the host answers requestSchedules and requestFloorGroup
	 * with refreshSchedules and refreshFloorGroups, requestDoors with refreshDoors, and
	 * requestAccessLevel with setAccessLevelXml followed by refreshAccessLevel.
	 */
	public interface AccessLevelDetailListener {
		public void requestSchedules(String siteID, boolean isNew);
		public void requestFloorGroup(String siteID);
		public void requestDoors(String siteID);
		public void requestAccessLevel(String accessLevelID);
		public void saveAccessLevel(String accessLevelID, String strXml);
		public void deleteAccessLevel(String accessLevelID);
		/**
		 * Fills the given TextView with the door's name; addTable passes each row's label here.
		 */
		public void requestName(TextView textView, String doorID);
		public void refreshAccessLevelList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener; a failed cast is rethrown with the
		// activity named in the message.
		try {
			mListener = (AccessLevelDetailFragment.AccessLevelDetailListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		mContentView = inflater.inflate(R.layout.accesslevel_detail_view, null);
		Resources r = getResources();

		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.accesslevel));

		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		// The right navbar button has no use in this screen and is hidden.
		btn.setVisibility(View.INVISIBLE);

		btn = (Button) mContentView.findViewById(R.id.btn_save_schedule);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				saveAccessLevel();
			}
		});

		btn = (Button) mContentView.findViewById(R.id.btn_delete_schedule);
		btn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				deleteAccessLevel();
			}
		});

		return mContentView;
	}

	/**
	 * Resets the name fields and shows delete again for the next level; isSynced goes back to
	 * false so that the next pair of list replies triggers a fresh door request.
	 */
	private void clearDatas() {
		EditText edit = (EditText) mContentView.findViewById(R.id.et_name_en);
		edit.setText("");
		edit = (EditText) mContentView.findViewById(R.id.et_name_fr);
		edit.setText("");
		Button btn = (Button) mContentView.findViewById(R.id.btn_delete_schedule);
		btn.setVisibility(View.VISIBLE);
		isSynced = false;
	}

	/**
	 * The modifiable flag is taken from the level. Its items come first, followed by the items
	 * refreshDoors made for the site's doors that the level lacks. originLength records how many
	 * items came from the server before the table and the baseline XML are rebuilt.
	 */
	public void refreshAccessLevel(KTAccessLevel aAccessLevel) {
		Log.e("ACCESSLEVEL","refreshAccessLevel");
		thisAccessLevel = aAccessLevel;
		isModifiable = thisAccessLevel.isModifiable();
		// Keeps the blank door items built by refreshDoors before the list is replaced by the
		// stored items.
		ArrayList<KTAccessLevelItem> doorItems = listAccessLevelItems;
		listAccessLevelItems = thisAccessLevel.getListItems();
		// Taken before any door is appended, so it counts only the stored items.
		originLength = thisAccessLevel.getListItems().size();
		// Appends each site door not already among the stored items, so a door with no stored
		// entry still gets a row. Example: stored doors 4 and 5 with site doors 4, 5 and 6 give
		// items 4, 5, 6 and originLength 2.
		for (int i = 0; i<doorItems.size(); i++) {
			boolean listed = false;
			for (int j = 0; j<originLength; j++) {
				listed = listed || doorItems.get(i).getDoorID().equals(listAccessLevelItems.get(j).getDoorID());
			}
			if (!listed) {
				listAccessLevelItems.add(doorItems.get(i));
			}
		}
		// Each item takes the schedule and floor group of the first entry with the same door ID;
		// for that first entry the match is itself, so only later duplicates change.
		for (int i = 0; i<listAccessLevelItems.size(); i++) {
			KTAccessLevelItem item = listAccessLevelItems.get(i);
			for (int j = 0; j<listAccessLevelItems.size(); j++) {
				KTAccessLevelItem itemBis = listAccessLevelItems.get(j);
				if (item.getDoorID().equals(itemBis.getDoorID())) {
					item.setShceduleID(itemBis.getShceduleID());
					item.setFloorGroupID(itemBis.getFloorGroupID());
					break;
				}
			}
		}
		refreshAccessLevelInfo();
		// A level that cannot be modified cannot be deleted either, so the button follows the
		// flag.
		if (isModifiable == false) {
			enableDelete(false);
		} else {
			enableDelete(true);
		}
	}

	/**
	 * Adds one item per door with schedule and floor group "0", which the spinners show as none; a
	 * null list stops the chain here.
	 */
	public void refreshDoors(ArrayList<KTOperationObject> aDoorList) {
		Log.e("ACCESSLELVEL","refreshDoors");
		if (aDoorList != null) {
			for (int i = 0; i<aDoorList.size(); i++) {
				KTAccessLevelItem item = new KTAccessLevelItem();
				item.setDoorID(aDoorList.get(i).getId());
				item.setFloorGroupID("0");
				item.setShceduleID("0");
				listAccessLevelItems.add(item);
			}
			// An existing level needs its stored items before drawing; a new one is drawn now and
			// its creation XML becomes the baseline.
			if (isNew == false) { 
				mListener.requestAccessLevel(accessLevelID);
			} else {
				Log.e("ACCESSLELVEL","refreshDoors : addTable");
				addTable();
				accessLevelXML = generateXMLForCreation();
			}
		}
	}

	/**
	 * Whichever of the two list replies comes second triggers the door request; see isSynced.
	 */
	public void refreshSchedules(ArrayList<KTSchedule> aList) {
		curListSchedule = aList;
		if (isSynced == true ) {
			mListener.requestDoors(siteID);
		}
		isSynced = true;
	}

	public void refreshFloorGroups(ArrayList<KTOperationObject> aList) {
		floorGroupList = aList;
		if (isSynced == true) {
			mListener.requestDoors(siteID);
		}
		isSynced = true;
	}

	/**
	 * Resets per-level state, swaps in fresh lists and starts the load chain; clearDatas runs
	 * first so isSynced is false before the two replies arrive.
	 */
	public void setContent(String aSiteID, String aAccessID, boolean isNewAccess) {
		siteID = aSiteID;
		accessLevelID = aAccessID;
		isNew = isNewAccess;
		clearDatas();

		curListSchedule = new ArrayList<KTSchedule>();
		floorGroupList = new ArrayList<KTOperationObject>();
		listAccessLevelItems = new ArrayList<KTAccessLevelItem>();

		initAccessLevel();
	}

	/**
	 * Must be called before refreshAccessLevel, because the baseline is rebuilt from this text.
	 */
	public void setAccessLevelXml(String aStr) {
		accessLevelXML = aStr;
	}

	/**
	 * Both requests go out together; their replies may come in either order.
	 */
	private void initAccessLevel() {
		mListener.requestSchedules(siteID, true);
		mListener.requestFloorGroup(siteID);
	}

	/**
	 * Shows only one name row: the French one when the default locale's language is displayed as
	 * français, the English one otherwise.
	 */
	private void initNameByLang() {
		String lang = Locale.getDefault().getDisplayLanguage();
		LinearLayout ll_fr = (LinearLayout) mContentView.findViewById(R.id.ll_name_fr);
		LinearLayout ll_en = (LinearLayout) mContentView.findViewById(R.id.ll_name_en);

		if (lang.equals("fran\u00e7ais")) {
			ll_en.setVisibility(View.GONE);
			ll_fr.setVisibility(View.VISIBLE);
		} else {
			ll_fr.setVisibility(View.GONE);
			ll_en.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The secondary name fills the French field and the primary name the English one.
	 */
	public void refreshAccessLevelInfo() {
		// NAME
		EditText edit = (EditText) mContentView.findViewById(R.id.et_name_fr);
		edit.setText(thisAccessLevel.getSecondaryName());
		edit = (EditText) mContentView.findViewById(R.id.et_name_en);
		edit.setText(thisAccessLevel.getName());

		// TABLE
		addTable();
		// Rebuilding from the stored XML with the just-loaded names and merged items makes the
		// baseline, so accesslevelChanged reports only edits made afterwards.
		accessLevelXML = generateXMLForModification();
	}

	/**
	 * Disabling also hides the button; enabling shows it and sets the same delete handler as
	 * onCreateView.
	 */
	private void enableDelete(boolean aValue) {
		Button btn = (Button)	mContentView.findViewById(R.id.btn_delete_schedule);
		btn.setEnabled(aValue);
		if (aValue == true) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					deleteAccessLevel();
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the whole door table from listAccessLevelItems: a header row, a divider row, then
	 * one row per item with the door name and two spinners. An empty list hides the container
	 * instead.
	 */
	private void addTable() {
		Log.e("ACCESSLELVEL","list size : " + listAccessLevelItems.size());
		final ArrayList<KTAccessLevelItem> curList = listAccessLevelItems;
		mainLayout = (RelativeLayout) mContentView.findViewById(R.id.rl_door_detail);
		// The table of the level shown before is removed, so that only the current list's
		// spinners are on screen.
		if (tableLayout != null) {
			mainLayout.removeView(tableLayout);
		}
		if (curList.size() > 0) {
			Resources r = getResources();
			// Converts dp to pixels with rounding. Example: density 1.5 gives 10 * 1.5 + 0.5 =
			// 15.5, cast to 15 pixels.
			float scale = getResources().getDisplayMetrics().density;
			mainLayout.setVisibility(View.VISIBLE);
			tableLayout = new TableLayout(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, R.id.tv_name_fr);
			int pixels = (int) (10 * scale + 0.5f);
			params.setMargins(pixels,pixels,pixels,pixels);
			params.addRule(RelativeLayout.RIGHT_OF, 1);
			tableLayout.setLayoutParams(params);
			tableLayout.setStretchAllColumns(true);
			tableLayout.setPadding(pixels, pixels, pixels, pixels);
			tableLayout.setBackgroundColor(Color.WHITE);
			mainLayout.addView(tableLayout, params);

			// Header row with three equal-weight titles aligned left, center and right.
			TableRow row1 = new TableRow(getActivity());
			TableLayout.LayoutParams paramsRow = new TableLayout.LayoutParams();
			pixels = (int) (5 * scale + 0.5f);
			paramsRow.setMargins(0, pixels, 0, 0);

			TextView textViewTitle = new TextView(getActivity());
			TableRow.LayoutParams paramsTitle = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textViewTitle.setGravity(Gravity.LEFT);
			textViewTitle.setTextAppearance(getActivity(), R.style.SmallTitleStyleBold);
			textViewTitle.setTextColor(Color.BLACK);
			textViewTitle.setText(r.getString(R.string.door));
			row1.addView(textViewTitle, paramsTitle);

			TextView textViewTitle1 = new TextView(getActivity());
			TableRow.LayoutParams paramsTitle1 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textViewTitle1.setGravity(Gravity.CENTER);
			textViewTitle1.setTextAppearance(getActivity(), R.style.SmallTitleStyleBold);
			textViewTitle1.setTextColor(Color.BLACK);
			textViewTitle1.setText(r.getString(R.string.schedule));	
			row1.addView(textViewTitle1, paramsTitle1);

			TextView textViewTitle2 = new TextView(getActivity());
			TableRow.LayoutParams paramsTitle2 = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textViewTitle2.setGravity(Gravity.RIGHT);
			textViewTitle2.setTextAppearance(getActivity(), R.style.SmallTitleStyleBold);
			textViewTitle2.setTextColor(Color.BLACK);
			textViewTitle2.setText(r.getString(R.string.group_floor));
			row1.addView(textViewTitle2, paramsTitle2);

			tableLayout.addView(row1,paramsRow);

			// underline
			TableRow row2 = new TableRow(getActivity());
			View view = new View(getActivity());
			TableLayout.LayoutParams paramsViewRow = new TableLayout.LayoutParams(0, 1, 1.0f);
			pixels = (int) (5 * scale + 0.5f);
			paramsViewRow.setMargins(0, pixels, 0, 0);
			view.setBackgroundColor(0x40bebebe);
			row2.addView(view, paramsViewRow);

			view = new View(getActivity());
			pixels = (int) (5 * scale + 0.5f);
			view.setBackgroundColor(0x40bebebe);
			row2.addView(view, paramsViewRow);

			view = new View(getActivity());
			pixels = (int) (5 * scale + 0.5f);
			view.setBackgroundColor(0x40bebebe);
			row2.addView(view, paramsViewRow);

			tableLayout.addView(row2,paramsRow);

			pixels = (int) (20 * scale + 0.5f);
			TableRow.LayoutParams paramsSpinner = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			for (int i = 0; i < curList.size(); i++) {
				// The row number is captured so each listener writes to its own item.
				final int index = i;
				final KTAccessLevelItem aItem = curList.get(i);

				TableRow rowUp = new TableRow(getActivity());

				TextView doorName = new TextView(getActivity());
				doorName.setGravity(Gravity.LEFT);
				doorName.setTextAppearance(getActivity(), R.style.SmallTextStyle);
				doorName.setTextColor(Color.BLACK);

				mListener.requestName(doorName, aItem.getDoorID());
				rowUp.addView(doorName, paramsTitle2);

				Spinner scheduleName = new Spinner(getActivity());
				// Spinners stay visible but cannot be opened when the level cannot be modified.
				if (isModifiable == false) {
					scheduleName.setClickable(false);
				}
				scheduleName.setBackgroundResource(R.drawable.bg_btndrop_middle);

				// The none entry sits at position 0, shifting every schedule by one.
				List<String> list =new ArrayList<String>();
				list.add(r.getString(R.string.none));
				for (int j=0; j<curListSchedule.size(); j++) {
					list.add(curListSchedule.get(j).getName());
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				scheduleName.setAdapter(dataAdapter);

				scheduleName.setOnItemSelectedListener(new OnItemSelectedListener() {

					// Position 0 stores "0" for none; any other position stores the ID of schedule
					// p-1.
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						try {
							if (arg2 > 0) {
								listAccessLevelItems.get(index).setShceduleID(curListSchedule.get(arg2-1).getId());
							} else {
								listAccessLevelItems.get(index).setShceduleID("0");
							}
						}catch (Exception e) {
							e.getMessage();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				// Selects the schedule whose ID matches the item's, at k+1 because of the leading
				// none entry; with no match it stays at 0. Example: schedules with IDs 7 and 9 and
				// an item ID of 9 select position 2.
				if (isNew == false) {
					for (int k = 0; k < curListSchedule.size(); k++) {
						scheduleName.setSelection(0);
						if (aItem.getShceduleID().equals(curListSchedule.get(k).getId())) {
							scheduleName.setSelection(k+1);
							break;
						}
					}
				} else {
					scheduleName.setSelection(0);
				}
				rowUp.addView(scheduleName, paramsSpinner);

				Spinner floorName = new Spinner(getActivity());
				if (isModifiable == false) {
					floorName.setClickable(false);
				}
				floorName.setBackgroundResource(R.drawable.bg_btndrop_middle);

				List<String> list1 =new ArrayList<String>();
				list1.add(r.getString(R.string.none));
				for (int j=0; j<floorGroupList.size(); j++) {
					list1.add(floorGroupList.get(j).getName());
				}
				ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview, list1);
				dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				floorName.setAdapter(dataAdapter1);
				floorName.setOnItemSelectedListener(new OnItemSelectedListener() {

					// Same mapping as the schedule spinner, against floorGroupList.
					public void onItemSelected(AdapterView<?> arg0,	View arg1, int arg2, long arg3) {
						try {
							if (arg2 > 0) {
								listAccessLevelItems.get(index).setFloorGroupID(floorGroupList.get(arg2-1).getId());
							} else {
								listAccessLevelItems.get(index).setFloorGroupID("0");
							}
						}catch (Exception e) {
							e.getMessage();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				// Same matching as for schedules, using the floor group ID.
				if (isNew == false) {
					for (int k = 0; k < floorGroupList.size(); k++) {
						floorName.setSelection(0);
						if (aItem.getFloorGroupID().equals(floorGroupList.get(k).getId())) {
							floorName.setSelection(k+1);
							break;
						}
					}
				} else {
					floorName.setSelection(0);
				}
				rowUp.addView(floorName, paramsSpinner);

				tableLayout.addView(rowUp,paramsRow);
			}
		} else {
			// No items means no table, so the container is hidden.
			mainLayout.setVisibility(View.GONE);
		}
	}

	RelativeLayout mainLayout;
	/**
	 * Kept between calls so the next addTable can remove the table it replaces.
	 */
	TableLayout tableLayout;

	/**
	 * Compares a fresh build with the baseline text. While no baseline is set, the fresh string
	 * never equals null, so this reports a change.
	 */
	public boolean accesslevelChanged() {
		return !generateNewXml().equals(accessLevelXML);
	}

	private String generateNewXml() {
		if (isNew == true) {
			return generateXMLForCreation();
		} else {
			return generateXMLForModification();
		}
	}

	/**
	 * Builds a complete level from scratch: default schedule and floor group 0, level ID 0, state
	 * Added, names escaped for XML and each item marked Added with ID -1.
	 */
	private String generateXMLForCreation() {
		String newXml = "<AccessLevel xmlns=\"http://schemas.datacontract.org/2004/07/Kantech.SmartLinkSDK\">";
		newXml = newXml+"<GatewaySiteID xmlns=\"\">" + siteID + "</GatewaySiteID>";
		newXml = newXml+"<DefaultScheduleID xmlns=\"\">0</DefaultScheduleID><DefaultFloorGroupID xmlns=\"\">0</DefaultFloorGroupID>";
		EditText edit = (EditText) mContentView.findViewById(R.id.et_name_en);
		newXml = newXml+"<PrimaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</PrimaryName>";
		edit = (EditText) mContentView.findViewById(R.id.et_name_fr);
		newXml = newXml+"<SecondaryName xmlns=\"\">"+StringEscapeUtils.escapeXml(edit.getText().toString())+"</SecondaryName>";
		// An empty item list is written as a self-closing element.
		if (listAccessLevelItems.size() != 0) {
			newXml = newXml+"<AccessLevelItems xmlns=\"\">";
			for (int i=0; i<listAccessLevelItems.size(); i++) {
				newXml = newXml+"<AccessLevelItem>";
				newXml = newXml+"<FloorGroupID>"+listAccessLevelItems.get(i).getFloorGroupID()+"</FloorGroupID>";
				newXml = newXml+"<DoorID>"+listAccessLevelItems.get(i).getDoorID()+"</DoorID>";
				newXml = newXml+"<ScheduleID>"+listAccessLevelItems.get(i).getShceduleID()+"</ScheduleID>";
				newXml = newXml+"<Session>Kantech.SmartLinkSDK.OperatorSession</Session>";
				newXml = newXml+"<ID>-1</ID>";
				newXml = newXml+"<State>Added</State>";
				newXml = newXml+"</AccessLevelItem>";
			}
			newXml = newXml+"</AccessLevelItems>";
		} else {
			newXml = newXml+"<AccessLevelItems xmlns=\"\"/>";
		}
		newXml = newXml+"<Session xmlns=\"\">Kantech.SmartLinkSDK.OperatorSession</Session>";
		newXml = newXml+"<ID xmlns=\"\">0</ID>";
		newXml = newXml+"<State xmlns=\"\">Added</State>";
		newXml = newXml+"</AccessLevel>";

		Log.i("ACCESSLEVELLLLLLLLLL", newXml);

		return newXml;
	}

	/**
	 * Edits the stored XML text instead of building it anew: names replaced, item block rebuilt
	 * from the list and the top-level State set to Modified. Returns an empty string when no
	 * stored XML is set.
	 */
	private String generateXMLForModification() {
		String newXml = "";

		if (accessLevelXML != null) {
			newXml = accessLevelXML;
			EditText edit = (EditText) mContentView.findViewById(R.id.et_name_en);
			if (newXml.indexOf("<PrimaryName xmlns=\"\">") != -1) {
				// Cuts from the first opening tag to the first closing tag; replace then swaps
				// every occurrence of that exact text.
				String oldStr = newXml.substring(newXml.indexOf("<PrimaryName xmlns=\"\">"), newXml.indexOf("</PrimaryName>")+"</PrimaryName>".length());
				newXml = newXml.replace(oldStr, "<PrimaryName xmlns=\"\">"+	StringEscapeUtils.escapeXml(edit.getText().toString())+"</PrimaryName>");
			}

			edit = (EditText) mContentView.findViewById(R.id.et_name_fr);
			if (newXml.indexOf("<SecondaryName xmlns=\"\">") != -1) {
				String oldStr = newXml.substring(newXml.indexOf("<SecondaryName xmlns=\"\">"), newXml.indexOf("</SecondaryName>")+"</SecondaryName>".length());
				newXml = newXml.replace(oldStr, "<SecondaryName xmlns=\"\">"+ StringEscapeUtils.escapeXml(edit.getText().toString())+"</SecondaryName>");
			}

			String newStr = "";
			for (int i = 0; i<listAccessLevelItems.size(); i++) {
				String aStr = "<AccessLevelItem>";
				aStr = aStr+"<FloorGroupID>"+listAccessLevelItems.get(i).getFloorGroupID()+"</FloorGroupID>";
				aStr = aStr+"<DoorID>"+listAccessLevelItems.get(i).getDoorID()+"</DoorID>";
				aStr = aStr+"<ScheduleID>"+listAccessLevelItems.get(i).getShceduleID()+"</ScheduleID>";
				aStr = aStr+"<Session>Kantech.SmartLinkSDK.OperatorSession</Session>";
				aStr = aStr+"<ID>-1</ID>";
				// Items that came from the server are Modified and appended doors are Added, as
				// counted by originLength.
				if (i < originLength) {
					aStr = aStr+"<State>Modified</State>";
				} else {
					aStr = aStr+"<State>Added</State>";
				}
				aStr = aStr+"</AccessLevelItem>";

				newStr = newStr + aStr;
			}

			if (newXml.indexOf("<AccessLevelItems xmlns=\"\">") != -1) {
				String oldStr = newXml.substring(newXml.indexOf("<AccessLevelItems xmlns=\"\">"), newXml.indexOf("</AccessLevelItems>")+"</AccessLevelItems>".length());
				newXml = newXml.replace(oldStr, "<AccessLevelItems xmlns=\"\">"+newStr+"</AccessLevelItems>");
			} else if (newXml.indexOf("<AccessLevelItems xmlns=\"\"/>") != -1 && isModifiable) {
				newXml = newXml.replace("<AccessLevelItems xmlns=\"\"/>", "<AccessLevelItems xmlns=\"\">"+newStr+"</AccessLevelItems>");
			}

			// Only the top-level State carries xmlns="", so the item State tags built above are
			// not touched.
			if (newXml.indexOf("<State xmlns=\"\">Added</State>") != -1) {
				newXml = newXml.replace("<State xmlns=\"\">Added</State>", "<State xmlns=\"\">Modified</State>");
			} else if (newXml.indexOf("<State xmlns=\"\">Unchanged</State>") != -1) {
				newXml = newXml.replace("<State xmlns=\"\">Unchanged</State>", "<State xmlns=\"\">Modified</State>");
			}

			Log.i("SCHEDULELLLLLLLL", newXml);

		}

		return newXml;
	}

	/**
	 * A new level is added and an existing one updated; both send the current field and spinner
	 * values.
	 */
	public void saveAccessLevel() {
		if (isNew == true) {
			addAccessLevel();
		} else {
			updateAccessLevel();
		} 
	}

	private void addAccessLevel() {
		String newXml = generateXMLForCreation();
		// "0" stands for the ID of a level that does not exist yet.
		mListener.saveAccessLevel("0", newXml);
	}

	private void updateAccessLevel() {
		String newXml = generateXMLForModification();
		mListener.saveAccessLevel(accessLevelID, newXml);
	}

	/**
	 * Asks for confirmation first. On OK, an existing level is deleted through the host; a new one
	 * has nothing stored, so the host only refreshes the list. IllegalStateException from the host
	 * is caught and printed.
	 */
	public void deleteAccessLevel() {
		Resources r = getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setMessage(r.getString(R.string.msg_delete_accesslevel));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					Log.d("accessLevelID","accessLevelID"+accessLevelID);
					if (isNew == false) {
						mListener.deleteAccessLevel(accessLevelID);
					} else {
						mListener.refreshAccessLevelList();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		// Cancel only closes the dialog.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.show();
	}
}
