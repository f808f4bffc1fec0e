/*
 * Shows a form for creating an access card or editing an existing one, and fills it from answers
 * that arrive through separate callbacks. setContent resets the form through initNewCard and asks
 * the host activity, through CardDetailListener, for sites, badges and card types. For an existing
 * card it first asks for the card, and refreshCard then asks for the lists. Each site row asks for
 * its own access levels. generateNewXml builds XML only once every answer is in, and stores it in
 * cardXML as the baseline that cardChanged compares against. saveCard validates, then sends either
 * newly built XML or the card's XML patched by string replacement.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.opensource.lazylist.ImageLoader;
import com.belrinex.kantech2in1.objects.KTAccessLevel;
import com.belrinex.kantech2in1.objects.KTBadge;
import com.belrinex.kantech2in1.objects.KTCard;
import com.belrinex.kantech2in1.objects.KTCardType;
import com.belrinex.kantech2in1.objects.KTSecondaryAccessLevel;
import com.belrinex.kantech2in1.objects.KTSite;
import com.belrinex.kantech2in1.utils.Utils;
import com.belrinex.kantech2in1.utils.Utils.AccessExtendedRights;
import com.belrinex.observer.IObservable;
import com.belrinex.observer.IObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Listens to the card type, badge and card state spinners through onItemSelected, which tells them
 * apart by identity. Acts as an observable whose observers are refreshed after an existing card is
 * posted.
 */
public class CardDetailFragment extends Fragment implements OnItemSelectedListener, IObservable {
	/**
	 * Root of the form, inflated in onCreateView. Every view lookup below goes through it, so no
	 * other method may run before onCreateView.
	 */
	View mContentView;
	/**
	 * The host activity, cast in onAttach. Requests for data, saves and photo uploads all go out
	 * through it.
	 */
	CardDetailListener mListener;
	/**
	 * Ids 10 to 14 pick one of the five card-number expiry fields, and 20 and 21 pick the start
	 * and end date fields. Only their distinctness matters, and none may be 0, since 0 means no
	 * dialog is pending.
	 */
	static final int DATE_DIALOG_ID_EXP_0 = 10;
	static final int DATE_DIALOG_ID_EXP_1 = 11;
	static final int DATE_DIALOG_ID_EXP_2 = 12;
	static final int DATE_DIALOG_ID_EXP_3 = 13;
	static final int DATE_DIALOG_ID_EXP_4 = 14;
	static final int DATE_DIALOG_ID_START = 20;
	static final int DATE_DIALOG_ID_END = 21;
	/**
	 * Becomes true only when refreshCardPhoto receives bytes. saveCard and onCardPosted then
	 * upload photoData along with the card.
	 */
	boolean needUpdatePhoto = false;
	private String TAG = "CardDetailFragment";
	/**
	 * Set by showDateDialog and read by the shared date listener to find the field to fill. It is
	 * reset to 0 after each pick.
	 */
	int currentDateID = 0;
	/**
	 * Counts the card-number rows that have been opened, starting at 1. Only the first five values
	 * show a row.
	 */
	int cardLength = 0;
	/**
	 * Number of sites once refreshSiteList has run. It is also the number of access-level answers
	 * that generateNewXml waits for.
	 */
	int gateLength = 0;
	/**
	 * Holds one inflated row per site. Child index i is the row for listSites index i, and the
	 * dialogs and icons rely on that when they look a row up.
	 */
	LinearLayout layoutGateSite;
	TableLayout layoutCardNo;
	/**
	 * "0" for a new card, otherwise the loaded card's ID. updateCard and postPhoto send it.
	 */
	String cardID;
	Spinner btnCardtype;
	Spinner btnBadge;
	/**
	 * The card loaded from the server through refreshCard. It stays unset for a new card, so the
	 * isNew branches must not read it.
	 */
	KTCard thisCard;
	boolean isNew;
	/**
	 * Card type and badge IDs written into the XML. "0" stands for the None entry at spinner
	 * position 0.
	 */
	String curCardtype = "0";
	String curBadge = "0";
	byte[] photoData;
	Spinner btnCardState;
	/**
	 * Access levels per site index, filled by refreshAccessLevels. An entry stays null until that
	 * site's answer arrives.
	 */
	ArrayList<ArrayList<KTAccessLevel>> listAccessLevels;
	/**
	 * Secondary access levels per site row. refreshSiteList and refreshSecondaryLevels fill it,
	 * and generateSecondaryAccessLevels reads the first five slots.
	 */
	ArrayList<ArrayList<KTSecondaryAccessLevel>> listSecondaryLevels;
	/**
	 * Chosen access level ID per site index. "" means None, and such sites are left out of the
	 * XML.
	 */
	ArrayList<String> curAccessLevels;
	ArrayList<KTBadge> listBadge;
	ArrayList<KTSite> listSites;
	ArrayList<KTCardType> listCardType;
	/**
	 * Localized name of the selected card state. convertToSendCardState maps it back to the
	 * server's name when XML is built.
	 */
	String curCardState;
	/**
	 * Contents of the card state spinner. onItemSelected indexes into it, so each code path that
	 * swaps it also installs a new adapter built from it.
	 */
	String[] listCardState;
	/**
	 * Counts access-level answers. When it equals gateLength every site row has its list.
	 */
	int countAccesslevelTask = 0;
	/**
	 * Lock held by generateNewXml while it builds or falls back to cardXML.
	 */
	Object syncObject = new Object();
	/**
	 * Completion flags for the answers that generateNewXml needs. initNewCard clears all four.
	 */
	boolean isCardtypeFinished = false;
	boolean isBadgeFinished = false;
	boolean isSitesFinished = false;
	boolean isCardDetailFinished = false;
	/**
	 * Baseline XML for cardChanged. For an existing card it is also the template that
	 * generateXMLForModification patches. It must therefore hold the card's XML, for example
	 * through setCardXML, before the first complete build.
	 */
	String cardXML;

	/**
	 * Rotation in degrees applied to the photo preview, kept in 0, 90, 180 and 270. It is sent
	 * with the photo.
	 */
	int currentRotation = 0;

	/**
	 * The fragment only sends requests through this interface. Its public refresh methods below
	 * take the answers.
	 */
	public interface CardDetailListener {
		public void refreshSiteList();

		/**
		 * Passes the site row's button and index so that they can be handed back to
		 * refreshAccessLevels with the list.
		 */
		public void requestAccesslevels(String siteID, Button sp, int position);

		public void takePhoto();

		public void requestCardType();

		public void requestBadge();

		public void saveCard(String cardID, String xml);

		public void refreshCardList();

		public void refreshCardList(String cardID);

		public void refreshCardDetail(String cardID);

		/**
		 * currentRotation travels with the raw bytes, because only the preview is rotated.
		 */
		public void savePhoto(String cardID, byte[] photoData, int currentRotation);
		
		/**
		 * Passes the site's access levels, row index, site ID and that row's secondary list, which
		 * may be null.
		 */
		public void openSecondarActivity(ArrayList<KTAccessLevel> acc, int position, String siteID, 
				ArrayList<KTSecondaryAccessLevel> second);
	}

	/**
	 * Binds the host as the listener. A host that does not implement CardDetailListener is
	 * rejected with a ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (CardDetailListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Inflates the form without a parent. On phones the title loses its centering rule and is
	 * left-aligned. For a new card the state spinner gets the full card_state list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentView = inflater.inflate(R.layout.cards_add_view, null);

		btnCardState = (Spinner) mContentView.findViewById(R.id.btn_addcard_cardstate);
		if (isNew) {
			listCardState = getResources().getStringArray(R.array.card_state);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.white_spinner_textview, listCardState);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			btnCardState.setAdapter(dataAdapter);
			btnCardState.setOnItemSelectedListener(this);
			btnCardState.setSelection(0);
		}
		if(!StaticDatas.isTabletDevice){
			TextView tv_navbar = (TextView)mContentView.findViewById(R.id.tv_navbar);
			LayoutParams layoutParams = (LayoutParams) tv_navbar.getLayoutParams();
			// A rule value of 0 removes CENTER_IN_PARENT, so the gravity set next can take effect.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			tv_navbar.setLayoutParams(layoutParams);
			tv_navbar.setGravity(Gravity.LEFT);
		}
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Opens a date picker that starts at today. It records which field asked, because one listener
	 * serves all seven date fields.
	 */
	protected void showDateDialog(int id) {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
		dialog.setTitle(getResources().getString(R.string.set_date));
		currentDateID = id;
		dialog.show();
	}

	/**
	 * Writes the picked date as M/D/YYYY without zero padding. The picker's zero-based month is
	 * shifted first, so month index 2 with day 5 becomes "3/5/" followed by the year.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			monthOfYear = monthOfYear + 1;
			EditText date = null;
			EditText start_date = null;
			EditText end_date = null;
			int changeState = 0;
			switch (currentDateID) {
			case DATE_DIALOG_ID_EXP_0:
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
				break;
			case DATE_DIALOG_ID_EXP_1:
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
				break;
			case DATE_DIALOG_ID_EXP_2:
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
				break;
			case DATE_DIALOG_ID_EXP_3:
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
				break;
			case DATE_DIALOG_ID_EXP_4:
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
				break;
			case DATE_DIALOG_ID_START:
				start_date = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
				changeState = 1;
				break;
			case DATE_DIALOG_ID_END:
				end_date = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
				changeState = 2;
				break;
			default:
				break;
			}

			if (date != null)
				date.setText(monthOfYear + "/" + dayOfMonth + "/" + year);
			else if (start_date != null)
				start_date.setText(monthOfYear + "/" + dayOfMonth + "/" + year);
			else if (end_date != null)
				end_date.setText(monthOfYear + "/" + dayOfMonth + "/" + year);

			// Cleared so that a later pick cannot reuse a stale field id.
			currentDateID = 0;
			// A start date later than today leaves Pending as the only state. An end date earlier
			// than today, while the end date is in use, leaves only Expired. Otherwise the full
			// card_state list comes back. Year, then month, then day decide. With the end-date
			// toggle off the list is kept, but the spinner still gets a new adapter.
			if (changeState != 0) {
				Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH)+1;
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				if (changeState == 1) {
					if (year > mYear || (year == mYear && monthOfYear > mMonth) || 
							(year == mYear && monthOfYear == mMonth&& dayOfMonth > mDay)){
						listCardState = new String[1];
						listCardState[0] = getResources().getString(R.string.pending);
					} else
						listCardState = getResources().getStringArray(R.array.card_state);
				} else {
					ToggleButton endDate = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
					if (endDate.isChecked()) {
						if (year < mYear || (year == mYear && monthOfYear < mMonth) 
								|| (year == mYear && monthOfYear == mMonth&& dayOfMonth < mDay)) {
							listCardState = new String[1];
							listCardState[0] = getResources().getString(R.string.expired);
						} else
							listCardState = getResources().getStringArray(R.array.card_state);
					}
				}
				// A new adapter is needed so that the spinner shows the swapped listCardState
				// array and onItemSelected indexes the same items.
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview,
						listCardState);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				btnCardState.setAdapter(dataAdapter);
			}

		}
	};

	/**
	 * Resets every field to a blank card and rewires its click handlers. setContent calls it for
	 * an existing card too, before the card arrives. Clearing the flags and the counter at the end
	 * makes generateNewXml fall back to cardXML until every answer comes in again. Setting a
	 * listener replaces the previous one, so repeated calls do not stack handlers.
	 */
	private void initNewCard() {
		cardXML = "";
		listSecondaryLevels = new ArrayList<ArrayList<KTSecondaryAccessLevel>>();
		Resources r = getResources();
		curCardtype = "0";
		curBadge = "0";
		Button btnCamera = (Button) mContentView.findViewById(R.id.btn_addcard_camera);
		btnCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.takePhoto();
			}
		});
		Button btnCamera1 = (Button) mContentView.findViewById(R.id.btn_addcard_rotate);
		btnCamera1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePhoto();
			}
		});

		// The rotate button stays hidden until refreshCardPhoto receives a photo.
		btnCamera1.setVisibility(View.GONE);
		needUpdatePhoto = false;
		currentRotation = 0;
		btnCardtype = (Spinner) mContentView.findViewById(R.id.btn_addcard_cardtype);
		btnBadge = (Spinner) mContentView.findViewById(R.id.btn_addcard_badge);
		Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
		btn.setVisibility(View.VISIBLE);
		btn.setText(r.getString(R.string.save));
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveCard();
			}
		});

		// The same state spinner setup as onCreateView. It is repeated because setContent can load
		// another card into an existing view.
		if (isNew) {
			listCardState = getResources().getStringArray(R.array.card_state);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.white_spinner_textview, listCardState);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			btnCardState.setAdapter(dataAdapter);
			btnCardState.setOnItemSelectedListener(this);
			btnCardState.setSelection(0);
		}

		layoutGateSite = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_accesslevels);
		// Old site rows are dropped. refreshSiteList builds new ones once the sites arrive.
		layoutGateSite.removeAllViewsInLayout();

		layoutCardNo = (TableLayout) mContentView.findViewById(R.id.tl_addcard_middle);
		TableRow addRow = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_add);
		addRow.setVisibility(View.VISIBLE);
		Button btn1 = (Button) mContentView.findViewById(R.id.btn_addcard_addrow);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewCardNoRow();
			}
		});
		// Each expiry field opens the picker with its own id, so the listener can write the date
		// back to the right row.
		EditText editText = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_EXP_0);
			}
		});
		EditText editText1 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
		editText1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_EXP_1);
			}
		});
		EditText editText2 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
		editText2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_EXP_2);
			}
		});
		EditText editText3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
		editText3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_EXP_3);
			}
		});
		EditText editText4 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
		editText4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_EXP_4);
			}
		});

		// Start and end date fields use the ids that also make the listener recheck the card
		// state.
		EditText editText5 = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
		editText5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_START);
			}
		});
		EditText editText6 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
		editText6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(DATE_DIALOG_ID_END);
			}
		});

		// cardLength counts the visible card-number rows; the first row is shown below.
		cardLength = 1;
		// No sites are known yet. Until refreshSiteList runs, generateNewXml stays blocked by
		// isSitesFinished.
		gateLength = 0;

		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		text.setText(r.getString(R.string.add_new_card));

		EditText edit = (EditText) mContentView.findViewById(R.id.et_addcard_username);
		edit.setText("");

		ImageView image = (ImageView) mContentView.findViewById(R.id.iv_addcard_photo);
		image.setImageResource(R.drawable.ic_photo_blank);

		// Only the first card-number row is shown. Rows two to five stay hidden until
		// addNewCardNoRow opens them in order.
		TableRow row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_0);
		row1.setVisibility(View.VISIBLE);
		TableRow row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_0);
		row2.setVisibility(View.VISIBLE);
		EditText edit1 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_left);
		edit1.setText("");
		EditText edit2 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
		edit2.setText("");
		ToggleButton tg = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_0_right);
		tg.setChecked(false);

		TableRow row11 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_1);
		row11.setVisibility(View.GONE);
		TableRow row21 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_1);
		row21.setVisibility(View.GONE);
		EditText edit3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_left);
		edit3.setText("");
		EditText edit4 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
		edit4.setText("");
		ToggleButton tg1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_1_right);
		tg1.setChecked(false);

		TableRow row12 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_2);
		row12.setVisibility(View.GONE);
		TableRow row22 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_2);
		row22.setVisibility(View.GONE);
		EditText edit5 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_left);
		edit5.setText("");
		EditText edit6 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
		edit6.setText("");
		ToggleButton tg2 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_2_right);
		tg2.setChecked(false);

		TableRow row13 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_3);
		row13.setVisibility(View.GONE);
		TableRow row23 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_3);
		row23.setVisibility(View.GONE);
		EditText edit7 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_left);
		edit7.setText("");
		EditText edit8 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
		edit8.setText("");
		ToggleButton tg3 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_3_right);
		tg3.setChecked(false);

		TableRow row14 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_4);
		row14.setVisibility(View.GONE);
		TableRow row24 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_4);
		row24.setVisibility(View.GONE);
		EditText edit9 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_left);
		edit9.setText("");
		EditText edit10 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
		edit10.setText("");
		ToggleButton tg4 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_4_right);
		tg4.setChecked(false);

		// Starting date
		EditText edit11 = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
		// The start date defaults to today in the picker's M/D/YYYY form, with the zero-based
		// month shifted by one.
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		String timeStr = (mMonth + 1) + "/" + (mDay) + "/" + mYear + "";
		edit11.setText(timeStr);

		// Ending date
		ToggleButton tg5 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
		// The end date starts unused and blank, so checkBeforeSave does not ask for one.
		tg5.setChecked(false);

		EditText edit12 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
		edit12.setText("");

		ToggleButton tg6 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_waitforkeypad);
		tg6.setChecked(false);

		EditText edit13 = (EditText) mContentView.findViewById(R.id.et_addcard_pin);
		edit13.setText("");

		// Card info
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		// Card info rows are removed here. addCardInfos builds the ten rows again, right away for
		// a new card and in refreshCardInfo for an existing one.
		layout.removeAllViewsInLayout();

		countAccesslevelTask = 0;
		isCardtypeFinished = false;
		isBadgeFinished = false;
		isSitesFinished = false;
		isCardDetailFinished = false;
	}

	/**
	 * Loads a card into the form, or a blank form when aCard is null. An existing card's photo
	 * loads from the web service with the session key. Its other data waits for refreshCard,
	 * because the list callbacks read thisCard. Then the form becomes read-only or editable
	 * according to the operator's rights.
	 */
	public void setContent(KTCard aCard) {
		if (aCard == null) {
			isNew = true;
			cardID = "0";
		} else {
			isNew = false;
			cardID = aCard.getId();
		}

		Resources r = getResources();

		if (isNew) {
			initNewCard();
			// A new card has no stored info to fill, so the ten empty info rows are built at once.
			addCardInfos();
		} else {
			initNewCard();
			ImageView image = (ImageView) mContentView.findViewById(R.id.iv_addcard_photo);
			if (image != null) {
				ImageLoader imageLoader = new ImageLoader(getActivity());
				imageLoader.DisplayImage(StaticDatas.WebServiceUrl + "CardPictures/" + aCard.getId()+"?sdKey="+StaticDatas.SessionKey, image);
			}
		}

		if (isNew) {
			// A new card needs nothing from the server, so the three list requests go out at once.
			// An existing card asks only for its detail here.
			mListener.refreshSiteList();
			mListener.requestBadge();
			mListener.requestCardType();
		} else {
			Log.d(TAG, "setContent(KTCard aCard)");
			mListener.refreshCardDetail(cardID);
		}

		RelativeLayout rlAddCard = (RelativeLayout) mContentView.findViewById(R.id.rl_add_card);
		TextView text = (TextView) mContentView.findViewById(R.id.tv_navbar);
		Button btnCamera = (Button) mContentView.findViewById(R.id.btn_addcard_camera);
		Button btnAddRow = (Button) mContentView.findViewById(R.id.btn_addcard_addrow);
		// SAVEAS is removed first so that the SAVE test does not match the SAVE inside SAVEAS. A
		// rights string holding only "SAVEAS" becomes empty and makes an existing card read-only.
		String cardRight = StaticDatas.CardRight.replace(AccessExtendedRights.SAVEAS.name(), "");
		if (!cardRight.contains(AccessExtendedRights.SAVE.name()) && !isNew) {
			// Read-only mode disables every child, removes leaf click listeners, and hides the
			// add-row, save and camera buttons.
			enableDisableViewGroup(rlAddCard, false);
			btnAddRow.setVisibility(View.GONE);
			text.setText(r.getString(R.string.card_detail));
			Button btn = (Button) mContentView.findViewById(R.id.btn_navbar_right);
			btn.setVisibility(View.GONE);
			btnCamera.setVisibility(View.GONE);
		} else {
			btnAddRow.setVisibility(View.VISIBLE);
			btnCamera.setVisibility(View.VISIBLE);
			if (isNew) {
				text.setText(r.getString(R.string.add_new_card));
				enableDisableViewGroup(rlAddCard, true);
			} else {
				text.setText(r.getString(R.string.modify_card));
			}
		}
	}

	/**
	 * Takes the loaded card. Its flag is set and its data fills the form before the list requests
	 * go out, because refreshCardTypes, refreshBadges and refreshSiteList read thisCard.
	 */
	public void refreshCard(KTCard card) {
		isCardDetailFinished = true;
		thisCard = card;
		// This per-card list is replaced by a per-site-row list when refreshSiteList runs.
		listSecondaryLevels = thisCard.getSecondaryLevels();
		refreshCardInfo();
		if(!isNew){
			mListener.requestCardType();
			mListener.requestBadge();
			mListener.refreshSiteList();
		}
	}

	public void setCardXML(String xml) {
		cardXML = xml;
	}

	/**
	 * Fills the card type spinner with None at position 0 and type i at position i+1. For an
	 * existing card it selects the card's type by case-insensitive ID match. With no match the
	 * selection is left unchanged.
	 */
	public void refreshCardTypes(ArrayList<KTCardType> cardTypes) {
		isCardtypeFinished = true;
		listCardType = cardTypes;
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.none));
		int i;
		for (i = 0; i < listCardType.size(); i++) {
			list.add(listCardType.get(i).getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btnCardtype.setAdapter(dataAdapter);
		btnCardtype.setOnItemSelectedListener(this);

		if (isNew) {
			if (listCardType.size() > 0) {
				btnCardtype.setSelection(0);// default "None"
				curCardtype = listCardType.get(0).getCardTypeID();
			}
		} else {
			curCardtype = thisCard.getCardTypeID();
			for (i = 0; i < listCardType.size(); i++) {
				if (thisCard.getCardTypeID().equalsIgnoreCase(listCardType.get(i).getCardTypeID()))
					btnCardtype.setSelection(i + 1);
			}
		}
		// Each answer rebuilds the baseline. Only the last of them can make a full build, so
		// cardChanged compares against the form as it was once every answer had arrived.
		cardXML = generateNewXml();
	}

	/**
	 * Mirrors refreshCardTypes for badges: None at position 0, badge i at position i+1, and the
	 * card's badge selected by case-insensitive ID match.
	 */
	public void refreshBadges(ArrayList<KTBadge> badges) {
		isBadgeFinished = true;
		Log.i("ssss", "refreshBadges!!");
		listBadge = badges;
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.none));
		int i;
		for (i = 0; i < listBadge.size(); i++) {
			list.add(listBadge.get(i).getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btnBadge.setAdapter(dataAdapter);
		btnBadge.setOnItemSelectedListener(this);

		if (isNew) {
			if (listBadge.size() > 0) {
				btnBadge.setSelection(0);
				curBadge = listBadge.get(0).getBadgeID();
			}
		} else {
			curBadge = thisCard.getBadgingID();
			for (i = 0; i < listBadge.size(); i++) {
				if (thisCard.getBadgingID().equalsIgnoreCase(listBadge.get(i).getBadgeID()))
					btnBadge.setSelection(i + 1);
			}
		}
		cardXML = generateNewXml();
	}

	/**
	 * Sets gateLength and sizes the per-site lists with null and "" placeholders.
	 * refreshAccessLevels uses set(position) and its answers may come back in any order.
	 * addNewGateSiteRow then inflates the rows, and each row sends its own access-level request.
	 */
	public void refreshSiteList(ArrayList<KTSite> array) {
		Log.e(TAG, "addNewGateSiteRow(); ");
		isSitesFinished = true;
		listSites = array;
		gateLength = listSites.size();
		listAccessLevels = new ArrayList<ArrayList<KTAccessLevel>>();
		int i;
		for (i = 0; i < gateLength; i++)
			listAccessLevels.add(null);

		curAccessLevels = new ArrayList<String>();
		for (i = 0; i < gateLength; i++)
			curAccessLevels.add("");

		addNewGateSiteRow();
		// Each site row gets its own secondary slot, so index-based set() in refreshSecondaryLevels
		// and the XML builders go by site row: null for a new card, else the group of the card's
		// access level on that site (the card's XML lists its levels only, in its own order).
		listSecondaryLevels = new ArrayList<ArrayList<KTSecondaryAccessLevel>>();
		// For example, with card gateways [B, A] and sites [A, B, C], the slots become the card's
		// secondary groups 1 and 0, then null for C.
		for(i = 0;i<listSites.size();i++){
			int k = isNew ? -1 : thisCard.getGatewayIDs().indexOf(listSites.get(i).getId());
			listSecondaryLevels.add(k != -1 && k < thisCard.getSecondaryLevels().size() ? thisCard.getSecondaryLevels().get(k) : null);
		}
		cardXML = generateNewXml();
	}

	/**
	 * Takes one site's access levels. It stores them by row, fills the row's button and installs
	 * its chooser. Each call counts toward gateLength, and the call that reaches it lets
	 * generateNewXml build a complete baseline.
	 */
	public void refreshAccessLevels(ArrayList<KTAccessLevel> listAccessLevel, Button v, int position) {
		countAccesslevelTask++;
		listAccessLevels.set(position, listAccessLevel);

		// items[0] is None, and items[i+1] is the name of listAccessLevel[i]. The dialog's
		// whichButton uses the same offset.
		String[] list = new String[listAccessLevel.size() + 1];
		list[0] = getResources().getString(R.string.none);
		for (int i = 0; i < listAccessLevel.size(); i++) {
			list[i + 1] = listAccessLevel.get(i).getName();
		}

		if (!isNew) {
			int curIndex = -1;
			// Finds the site's place in the card's gateway list. The card's access level IDs are
			// read at the same index.
			for (int i = 0; i < thisCard.getGatewayIDs().size(); i++) {
				if (thisCard.getGatewayIDs().get(i).equals(listSites.get(position).getId())) {
					curIndex = i;
					break;
				}
			}
			if (curIndex != -1) {
				// The card's level ID is stored even when no name in the list matches it, so it is
				// still sent back in the XML. The button text and icons change only on a match.
				curAccessLevels.set(position, thisCard.getAccessLevelIDs().get(curIndex));
				for (int i = 0; i < listAccessLevel.size(); i++) {
					if (thisCard.getAccessLevelIDs().get(curIndex).equalsIgnoreCase(listAccessLevel.get(i).getId())) {
						v.setText(list[i + 1]);
						refreshSecondaryIcons(position);
						refreshPlusInfoIcons(position);
						break;
					}
				}
			} else {
				curAccessLevels.set(position, "");
				v.setText(list[0]);
			}
		} else {
			v.setText(list[0]);
			curAccessLevels.set(position, "");
		}

		final String[] items = list;
		final int pos = position;
		// The chooser opens only for an operator with the SAVE right, or for a new card.
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v1) {
				Button item = (Button) v1;
				String cardRight = StaticDatas.CardRight.replace(AccessExtendedRights.SAVEAS.name(), "");
				if (cardRight.contains(AccessExtendedRights.SAVE.name()) || isNew)
					showAccessLevelDialog(items, pos, item);
			}
		});
		cardXML = generateNewXml();
	}

	/**
	 * Opens a single-choice list preselected on the item whose text equals the button's current
	 * text, or on None if none does. On a pick, the site row is found by comparing the button
	 * against each row's button, so the position argument is not needed.
	 */
	public void showAccessLevelDialog(String[] items, int position, Button view) {
		final Button v = view;
		final String[] titles = items;
		int index = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(v.getText().toString())) {
				index = i;
				break;
			}
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				for (int i = 0; i < gateLength; i++) {
					LinearLayout layout = (LinearLayout) layoutGateSite.getChildAt(i);
					if (layout != null) {
						Button sp = (Button) layout.findViewById(R.id.sp_addcard_down);
						if (v == sp) {
							// Choice 0 clears the site's level. Choice n takes the level at n-1 in
							// that site's list, so choice 2 gives the second level. The baseline
							// is not rebuilt here, so cardChanged sees the edit.
							if (whichButton == 0) {
								curAccessLevels.set(i, "");
								sp.setText(titles[0]);
							} else {
								curAccessLevels.set(i, listAccessLevels.get(i).get(whichButton - 1).getId());
								sp.setText(titles[whichButton]);
							}
							refreshSecondaryIcons(i);
							refreshPlusInfoIcons(i);
							break;
						}
					}
				}
				dialog.dismiss();
			}
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setSingleChoiceItems(items, index, listener);
		dialog.show();
	}

	/**
	 * Keeps the photo bytes for upload and shows a preview. A null array leaves the photo, the
	 * rotate button and needUpdatePhoto unchanged.
	 */
	public void refreshCardPhoto(byte[] data) {
		photoData = data;
		if (photoData != null) {
			ImageView iv = (ImageView) mContentView.findViewById(R.id.iv_addcard_photo);
			Button btn = (Button) mContentView.findViewById(R.id.btn_addcard_rotate);
			btn.setVisibility(View.VISIBLE);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and height, a quarter of the pixels. Only
			// the preview shrinks, and photoData keeps the full bytes.
			bitmapOptions.inSampleSize = 2;
			bitmapOptions.inDither = true;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, bitmapOptions);
			iv.setImageBitmap(bmp);

			needUpdatePhoto = true;
		}
	}

	/**
	 * Fills the form from thisCard: name, state, dates, PIN, up to five card numbers with their
	 * expiry dates and stolen toggles, and the ten info fields. Pending and Expired cards get a
	 * one-item state list.
	 */
	public void refreshCardInfo() {
		EditText et = (EditText) mContentView.findViewById(R.id.et_addcard_username);
		et.setText(thisCard.getUsername());

		curCardState = convertToLocalCardState(thisCard.getCardState());
		btnCardState = (Spinner) mContentView.findViewById(R.id.btn_addcard_cardstate);
		if(curCardState.equalsIgnoreCase(getResources().getString(R.string.pending))){
			listCardState = new String[1];
			listCardState[0] = getResources().getString(R.string.pending);
		}else if(curCardState.equalsIgnoreCase(getResources().getString(R.string.expired))){
			listCardState = new String[1];
			listCardState[0] = getResources().getString(R.string.expired);
		}else
			listCardState = getResources().getStringArray(R.array.card_state);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview,
				listCardState);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btnCardState.setAdapter(dataAdapter);
		btnCardState.setOnItemSelectedListener(this);
		int pos = 0;
		// For a new card the first state is selected. For an existing card the position of its
		// localized state in the adapter is used.
		if (!isNew) {
			pos = ((ArrayAdapter<String>) btnCardState.getAdapter()).getPosition(convertToLocalCardState(thisCard
					.getCardState()));
		}

		EditText et1 = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
		// Only the date part before the first space is shown, and "1/1/0001" is shown as blank.
		et1.setText(convertToValidDate(thisCard.getStartDate().split(" ")[0]));

		EditText et2 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
		et2.setText(convertToValidDate(thisCard.getEndDate().split(" ")[0]));

		ToggleButton toogle = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
		toogle.setChecked(thisCard.isUsingEndDate());
		// The listener is set after setChecked, so loading the stored value does not fire it.
		// Turning the end date on with a date already entered rechecks Expired. Turning it off
		// clears the date and restores the full state list.
		toogle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(((EditText) mContentView.findViewById(R.id.et_addcard_endingdate)).getText().toString().equals("")){
						
					}else{
						// The field holds M/D/YYYY, so parts 0, 1 and 2 are month, day and year.
						String[] times = ((EditText) mContentView.findViewById(R.id.et_addcard_endingdate)).getText().toString().split("/");
						int year = Integer.parseInt(times[2]);
						int monthOfYear = Integer.parseInt(times[0]);
						int dayOfMonth = Integer.parseInt(times[1]);
						Calendar c = Calendar.getInstance();
						int mYear = c.get(Calendar.YEAR);
						int mMonth = c.get(Calendar.MONTH)+1;
						int mDay = c.get(Calendar.DAY_OF_MONTH);
						ToggleButton endDate = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
						if (endDate.isChecked()) {
							if (year < mYear || (year == mYear && monthOfYear < mMonth) 
									|| (year == mYear && monthOfYear == mMonth&& dayOfMonth < mDay)) {
								listCardState = new String[1];
								listCardState[0] = getResources().getString(R.string.expired);
							} else
								listCardState = getResources().getStringArray(R.array.card_state);
						}
					}
				}else{
					listCardState = getResources().getStringArray(R.array.card_state);
					((EditText) mContentView.findViewById(R.id.et_addcard_endingdate)).setText("");
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_textview,
						listCardState);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				btnCardState.setAdapter(dataAdapter);
			}
		});

		btnCardState.setSelection(pos);

		ToggleButton toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_waitforkeypad);
		toogle1.setChecked(thisCard.isWaitForKeyPad());

		EditText et3 = (EditText) mContentView.findViewById(R.id.et_addcard_pin);
		et3.setText(thisCard.getNip());

		// The card's numbers are comma-separated, and number i goes to row i. Rows after the first
		// are opened one by one through addNewCardNoRow. The expiry dates and the stolen flags
		// must have at least as many entries as there are numbers.
		String[] str = thisCard.getCardNumbers().split(",");
		ArrayList<String> dates = thisCard.getEndDatesOfCardNumbers();
		boolean[] stolens = thisCard.getCardStateStolenLost();
		EditText date = null;
		for (int i = 0; i < str.length; i++) {
			if (i > 0)
				addNewCardNoRow();
			switch (i) {
			case 0:
				et3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_left);
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
				toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_0_right);
				break;
			case 1:
				et3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_left);
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
				toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_1_right);
				break;
			case 2:
				et3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_left);
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
				toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_2_right);
				break;
			case 3:
				et3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_left);
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
				toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_3_right);
				break;
			case 4:
				et3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_left);
				date = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
				toogle1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_4_right);
				break;
			default:
				break;
			}
			// et3 and toogle1 are reused here for the row's number field and stolen toggle.
			et3.setText(str[i]);
			// An empty or missing expiry date leaves the row's date field as initNewCard cleared
			// it.
			if (dates.get(i) != null && !dates.get(i).equals("")) {
				date.setText(convertToValidDate(dates.get(i).split(" ")[0]));
			}
			toogle1.setChecked(stolens[i]);
		}

		// The rows must exist before refreshCardInfos writes into them by child index.
		addCardInfos();
		refreshCardInfos();
	}

	/**
	 * Called once a save succeeds. A new card with a photo uploads it under the given number,
	 * since the card only now exists, and skips the success toast. An existing card shows a toast
	 * and refreshes the observers. The card list is refreshed in every case.
	 */
	public void onCardPosted(String number) {
		if (isNew && needUpdatePhoto) {
			postPhoto(number);
		} else if (isNew) {
			Utils.makeToast(getActivity().getApplicationContext(), getResources().getString(R.string.msg_success_addcard), Toast.LENGTH_SHORT);
		} else {
			Utils.makeToast(getActivity().getApplicationContext(), getResources().getString(R.string.msg_success_updatecard), Toast.LENGTH_SHORT);
			notifyObservers();
		}

		Log.d(TAG, ""); 
		
		mListener.refreshCardList();
	}

	/**
	 * Rebuilds exactly ten info rows. The XML builders and refreshCardInfos read them by child
	 * index 0 to 9.
	 */
	private void addCardInfos() {
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		layout.removeAllViews();
		for (int i = 0; i < 10; i++)
			addCardInfoView(i);
	}

	/**
	 * Inflates one info row titled from cardinfoTitles, which must have at least ten entries. The
	 * value field is made non-focusable, so the user cannot type into it.
	 */
	private void addCardInfoView(int position) {
		getResources();
		LayoutInflater layoutInflator = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		RelativeLayout cardinfo = (RelativeLayout) layoutInflator.inflate(R.layout.cardinfo_cell_view, null);
		TextView text = (TextView) cardinfo.findViewById(R.id.tv_cardinfo_left);
		text.setText(StaticDatas.cardinfoTitles[position]);
		EditText edit = (EditText) cardinfo.findViewById(R.id.et_cardinfo_right);
		edit.setFocusable(false);
		layout.addView(cardinfo);
	}

	/**
	 * Writes the card's info values into rows 0 to 9. getCardInfos must return at least ten
	 * strings.
	 */
	private void refreshCardInfos() {
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		String[] cardinfos = thisCard.getCardInfos();
		for (int i = 0; i < 10; i++) {
			RelativeLayout cardinfo = (RelativeLayout) layout.getChildAt(i);
			EditText edit = (EditText) cardinfo.findViewById(R.id.et_cardinfo_right);
			edit.setText(cardinfos[i]);
			edit.setFocusable(false);
		}
	}

	/**
	 * Opens the next hidden card-number row. The counter is raised first, so starting from 1 the
	 * first call shows the second row. Reaching 5 hides the add button, so no sixth row is ever
	 * asked for. The counter can still grow past 5 through refreshCardInfo, but nothing more is
	 * shown.
	 */
	public void addNewCardNoRow() {
		cardLength++;
		if (cardLength <= 5) {
			TableRow row1 = null;
			TableRow row2 = null;
			switch (cardLength) {
			case 1:
				row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_0);
				row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_0);
				break;
			case 2:
				row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_1);
				row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_1);
				break;
			case 3:
				row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_2);
				row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_2);
				break;
			case 4:
				row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_3);
				row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_3);
				break;
			case 5:
				row1 = (TableRow) mContentView.findViewById(R.id.v_addcard_middle_4);
				row2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_4);
				TableRow addRow = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_add);
				addRow.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			row1.setVisibility(View.VISIBLE);
			row2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the row for site index, titles it with the site's name, and asks the host for that
	 * site's access levels with the row's button. The button gets its text and chooser only when
	 * refreshAccessLevels answers. The secondary button follows the same SAVE rule as the
	 * access-level chooser.
	 */
	private void addNewGateSiteRow(final int index) {
		LayoutInflater layoutInflator = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout accesslevelLayout = (LinearLayout) layoutInflator.inflate(R.layout.accesslevel_cardcell, null);

		TextView text = (TextView) accesslevelLayout.findViewById(R.id.tv_addcard_down);
		text.setText(listSites.get(index).getName());

		Button sp = (Button) accesslevelLayout.findViewById(R.id.sp_addcard_down);
		mListener.requestAccesslevels(listSites.get(index).getId(), sp, index);

		ImageButton ibtn = (ImageButton) accesslevelLayout.findViewById(R.id.ib_addcard_down);
		ibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openDetailAccessLevel(v);
			}
		});
		
		ImageButton ibtn1 = (ImageButton) accesslevelLayout.findViewById(R.id.ib_addcard_down_sec);
		ibtn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String cardRight = StaticDatas.CardRight.replace(AccessExtendedRights.SAVEAS.name(), "");
				if (cardRight.contains(AccessExtendedRights.SAVE.name()) || isNew)
					openSecondaryView(v);
			}
		});
		
		// Rows are appended, so calling this for 0 to gateLength-1 in order keeps child index
		// equal to site index.
		layoutGateSite.addView(accesslevelLayout);
	}

	/**
	 * Rebuilds every site row and sends one access-level request per site.
	 */
	public void addNewGateSiteRow() {
		Log.i("ssssssssss", "gatelength = " + gateLength);
		layoutGateSite = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_accesslevels);
		layoutGateSite.removeAllViewsInLayout();
		for (int i = 0; i < gateLength; i++) {
			Log.i("ssssssssss", "addNewGateSiteRow = " + i);
			addNewGateSiteRow(i);
		}
	}

	/**
	 * Walks the tree and sets enabled on every view. When disabling, leaf views also lose their
	 * click listeners, so enabling again does not bring them back. Groups keep theirs.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			} else if (!enabled) {
				view.setOnClickListener(null);
			}
		}
	}

	/**
	 * The secondary button is visible only when the site's object value is "19" and an access
	 * level is chosen. INVISIBLE keeps the row's layout steady. A row not yet inflated is skipped.
	 */
	private void refreshSecondaryIcons(int position) {
		LinearLayout layout = (LinearLayout) layoutGateSite.getChildAt(position);
		if (layout != null) {
			ImageButton img = (ImageButton) layout.findViewById(R.id.ib_addcard_down_sec);
			if (!listSites.get(position).getObject().equals("19") || curAccessLevels.get(position).equals("")) {
				if (img != null)
					img.setVisibility(View.INVISIBLE);
			} else {
				if (img != null)
					img.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The detail button is visible only when the site has a chosen access level.
	 */
	private void refreshPlusInfoIcons(int position) {
		LinearLayout layout = (LinearLayout) layoutGateSite.getChildAt(position);
		if (layout != null) {
			ImageButton img = (ImageButton) layout.findViewById(R.id.ib_addcard_down);
			if (curAccessLevels.get(position).equals("")) {
				if (img != null)
					img.setVisibility(View.INVISIBLE);
			} else {
				if (img != null)
					img.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks the form before saving and shows an alert on the first failure. A PIN may be empty,
	 * but otherwise it must be at most six characters and numeric according to Utils.isNumeric, so
	 * "1234567" and "12a" both fail. With the end date turned on, the end date must be filled in
	 * and come strictly after the start date.
	 */
	private boolean checkBeforeSave() {
		EditText edit = (EditText) mContentView.findViewById(R.id.et_addcard_pin);
		if (!edit.getText().toString().equals("") && (edit.length() > 6 || !Utils.isNumeric(edit.getText().toString()))) {
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_pin_invalid));
			return false;
		}
		ToggleButton tg = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
		if (tg.isChecked()) {
			EditText edit1 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
			if (edit1.getText().toString().equals("")) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_error_card_enddate));
				return false;
			} else {
				EditText startEdit = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
				if (!isEndDateTimeValid(startEdit.getText().toString(), edit1.getText().toString())) {
					Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_enddate_value_invalid));
					return false;
				}
			}
		}

		if (tg.isChecked()) {
			EditText edit1 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
			if (edit1.getText().toString().equals("")) {
				Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_error_card_enddate));
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two M/D/YYYY strings, and the end date must come strictly after the start date. The
	 * year decides first, then the month, then the day. The length checks run first, and &&
	 * short-circuits, so a malformed string returns false before any index is read. A numeric part
	 * that does not parse throws NumberFormatException. The same date on both sides gives false,
	 * and the next day gives true.
	 */
	public boolean isEndDateTimeValid(String startDate, String endDate) {
		String[] endD = endDate.split("/");
		String[] startD = startDate.split("/");
		return startD.length == 3 && endD.length == 3 && Integer.parseInt(startD[2]) <= Integer.parseInt(endD[2])
				&& (Integer.parseInt(startD[2]) != Integer.parseInt(endD[2]) || Integer.parseInt(startD[0]) <= Integer.parseInt(endD[0])
				&& (Integer.parseInt(startD[0]) != Integer.parseInt(endD[0]) || Integer.parseInt(startD[1]) < Integer
						.parseInt(endD[1])));
	}

	/**
	 * "1/1/0001" is the date the builders send for a blank field, so it is shown as empty.
	 */
	private String convertToValidDate(String original) {
		if (original.equals("1/1/0001"))
			original = "";
		return original;
	}

	/**
	 * Maps the server's state names to the first three localized card_state entries. Both
	 * spellings of stolen/lost are accepted, and the Java literal holds one backslash. Any other
	 * name, such as Pending or Expired, is returned unchanged.
	 */
	private String convertToLocalCardState(String original) {
		String[] cardstates = getResources().getStringArray(R.array.card_state);
		if (original.equals("Valid"))
			original = cardstates[0];
		else if (original.equals("Invalid"))
			original = cardstates[1];
		else if (original.equals("StolenLost") || original.equals("Stolen\\Lost"))
			original = cardstates[2];
		return original;
	}

	/**
	 * The localized Expired is sent as Expired; any other name not in the first three card_state
	 * entries is sent as Pending.
	 */
	private String convertToSendCardState(String original) {
		// The stolen/lost name is sent with one backslash, the form convertToLocalCardState also
		// accepts.
		String[] cardstates = getResources().getStringArray(R.array.card_state);
		return original.equals(cardstates[0]) ? "Valid" : original.equals(cardstates[1]) ? "Invalid" : original.equals(cardstates[2]) ? "Stolen\\Lost"
				: original.equals(getResources().getString(R.string.expired)) ? "Expired" : "Pending";
	}

	/**
	 * Formats the start and end dates for sending. Month and day are padded to two digits, so
	 * "3/5/YYYY" becomes "03/05/YYYY". A blank field becomes "01/01/0001", and a value that does
	 * not have three parts gives null.
	 */
	private String convertToSendDate(String original) {
		if (original.equals("")) {
			original = "01/01/0001";
		} else {
			String[] parts = original.split("/");
			if (parts.length != 3)
				return null;
			else {
				if (parts[0].length() < 2)
					parts[0] = "0" + parts[0];
				if (parts[1].length() < 2)
					parts[1] = "0" + parts[1];
				return escapeXml(parts[0] + "/" + parts[1] + "/" + parts[2]);
			}
		}
		return original;
	}

	/**
	 * Formats the card-number expiry dates. Each part is parsed, which removes padding, so
	 * "03/05/YYYY" becomes "3/5/YYYY". A blank field becomes "1/1/0001", and a non-numeric part
	 * throws NumberFormatException.
	 */
	private String convertToSendDate2(String original) {
		if (original.equals("")) {
			original = "1/1/0001";
		} else {
			String[] parts = original.split("/");
			if (parts.length != 3)
				return null;
			else {
				return Integer.parseInt(parts[0]) + "/" + Integer.parseInt(parts[1]) + "/" + Integer.parseInt(parts[2]);
			}
		}
		return original;
	}

	/**
	 * The ampersand is replaced first, so the ampersands of the entities added afterwards are not
	 * escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". A null value comes back as null.
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Returns exactly five strings, one for each of the first five site-row slots. A slot is ""
	 * when it is missing or null. Otherwise it is a full CardSecondaryAccessLevels element with
	 * one entry per non-null item, so an empty list still gives an element with no entries. Site
	 * rows after the fifth get no secondary XML.
	 */
	private ArrayList<String> generateSecondaryAccessLevels(){
		ArrayList<String> strList = new ArrayList<String>();
		String one = "<CardSecondaryAccessLevel><GatewaySiteID>%s</GatewaySiteID><AccessLevelID>%s</AccessLevelID><UseEndDate>%s</UseEndDate>"+
				"<EndDate>%s</EndDate><ID>%s</ID><State>%s</State></CardSecondaryAccessLevel>";
		String total = "<CardSecondaryAccessLevels>";
		if(listSecondaryLevels.size() > 0){
			if(listSecondaryLevels.get(0) != null){
				ArrayList<KTSecondaryAccessLevel> list = listSecondaryLevels.get(0); 
				for(int i =0; i<list.size(); i++){
					KTSecondaryAccessLevel item = list.get(i);
					if(item != null){
						String newPart = String.format(one, 
								item.getSiteID(), item.getAccesslevelID(), 
								item.getUseEndDate(), item.getEndDate(), item.getId(), item.getState());
						total += newPart;
					}
				}
				total += "</CardSecondaryAccessLevels>";
				Log.e("TTTTTTTTTTTTT", total);
				strList.add(0,total);
			}else{
				strList.add(0,"");
			}
		}else{
			strList.add(0,"");
		}
		
		// Each block repeats slot 0's rule for the next index. add(index) works because every
		// earlier index has already been filled.
		total = "<CardSecondaryAccessLevels>";
		if(listSecondaryLevels.size() > 1){
			if(listSecondaryLevels.get(1) != null){
				ArrayList<KTSecondaryAccessLevel> list = listSecondaryLevels.get(1); 
				for(int i =0; i<list.size(); i++){
					KTSecondaryAccessLevel item = list.get(i);
					if(item != null){
						String newPart = String.format(one, 
								item.getSiteID(), item.getAccesslevelID(), 
								item.getUseEndDate(), item.getEndDate(), item.getId(), item.getState());
						total += newPart;
					}
				}
				total += "</CardSecondaryAccessLevels>";
				Log.i("TTTTTTTTTTTTT", total);
				strList.add(1,total);
			}else{
				strList.add(1,"");
			}
		}else{
			strList.add(1,"");
		}
		
		total = "<CardSecondaryAccessLevels>";
		if(listSecondaryLevels.size() > 2){
			if(listSecondaryLevels.get(2) != null){
				ArrayList<KTSecondaryAccessLevel> list = listSecondaryLevels.get(2); 
				for(int i =0; i<list.size(); i++){
					KTSecondaryAccessLevel item = list.get(i);
					if(item != null){
						String newPart = String.format(one, 
								item.getSiteID(), item.getAccesslevelID(), 
								item.getUseEndDate(), item.getEndDate(), item.getId(), item.getState());
						total += newPart;
					}
				}
				total += "</CardSecondaryAccessLevels>";
				Log.i("TTTTTTTTTTTTT", total);
				strList.add(2,total);
			}else{
				strList.add(2,"");
			}
		}else{
			strList.add(2,"");
		}
		
		total = "<CardSecondaryAccessLevels>";
		if(listSecondaryLevels.size() > 3){
			if(listSecondaryLevels.get(3) != null){	
				ArrayList<KTSecondaryAccessLevel> list = listSecondaryLevels.get(3); 
				for(int i =0; i<list.size(); i++){
					KTSecondaryAccessLevel item = list.get(i);
					if(item != null){
						String newPart = String.format(one, 
								item.getSiteID(), item.getAccesslevelID(), 
								item.getUseEndDate(), item.getEndDate(), item.getId(), item.getState());
						total += newPart;
					}
				}
				total += "</CardSecondaryAccessLevels>";
				Log.i("TTTTTTTTTTTTT", total);
				strList.add(3,total);
			}else{
				strList.add(3,"");
			}
		}else{
			strList.add(3,"");
		}
		
		total = "<CardSecondaryAccessLevels>";
		if(listSecondaryLevels.size() > 4){
			if(listSecondaryLevels.get(4) != null){	
				ArrayList<KTSecondaryAccessLevel> list = listSecondaryLevels.get(4); 
				for(int i =0; i<list.size(); i++){
					KTSecondaryAccessLevel item = list.get(i);
					if(item != null){
						String newPart = String.format(one, 
								item.getSiteID(), item.getAccesslevelID(), 
								item.getUseEndDate(), item.getEndDate(), item.getId(), item.getState());
						total += newPart;
					}
				}
				total += "</CardSecondaryAccessLevels>";
				Log.i("TTTTTTTTTTTTT", total);
				strList.add(4,total);
			}else{
				strList.add(4,"");
			}
		}else{
			strList.add(4,"");
		}
		
		return strList;
	}
	
	/**
	 * A fresh build is compared with the baseline. Until every answer has arrived, generateNewXml
	 * returns cardXML itself, so the result is false.
	 */
	public boolean cardChanged() {
		String newxml = generateNewXml();
		if (newxml.equals(cardXML))
			return false;
		else
			return true;
	}

	/**
	 * Builds the XML only when every awaited answer is in: card types, badges, sites, the card
	 * itself when editing, and one access-level list per site. Otherwise it returns cardXML
	 * unchanged. The lock keeps two builds from running at once.
	 */
	private String generateNewXml() {
		synchronized (syncObject) {
			String newXml = "";
			if (isNew) {
				if (isCardtypeFinished && isBadgeFinished && isSitesFinished && countAccesslevelTask == gateLength)
					newXml = generateXMLForCreation();
				else
					newXml = cardXML;
			} else {
				if (isCardtypeFinished && isBadgeFinished && isSitesFinished && isCardDetailFinished
						&& countAccesslevelTask == gateLength)
					newXml = generateXMLForModification();
				else
					newXml = cardXML;
			}
			return newXml;
		}
	}

	/**
	 * Builds the whole creation document from the form and fixed defaults. Each date gets the
	 * fixed time "12:00:00 AM". All five CardNumberN elements are written, even blank ones. A
	 * blank expiry date is sent as the default date with UsingEndDateN False, and a checked stolen
	 * toggle sends CardStateN as stolen/lost. The card itself is sent with ID 0 and state Added.
	 */
	private String generateXMLForCreation() {
		String defaultTime = "12:00:00 AM";
		String defaultDate = "1/1/0001";
		String newXml = "<" + "?" + "xml version=\"1.0\" encoding=\"utf-8\"" + "?" + "> ";
		newXml += "<Card xmlns=\"http://schemas.datacontract.org/2004/07/Kantech.SmartLinkSDK\">";

		EditText edit = (EditText) mContentView.findViewById(R.id.et_addcard_username);
		newXml += "<UserName xmlns=\"\">" + escapeXml(edit.getText().toString()) +
				"</UserName>";

		newXml += "<CardState xmlns=\"\">" + convertToSendCardState(curCardState) + "</CardState>";

		newXml += "<CardStateAsString xmlns=\"\">" + convertToSendCardState(curCardState)
				+ "</CardStateAsString>";

		newXml += "<CardType xmlns=\"\">" + curCardtype + "</CardType>";

		newXml += "<Badging xmlns=\"\">" + curBadge + "</Badging>";

		String numbers = "";
		EditText edit1 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_left);
		newXml += "<CardNumber1 xmlns=\"\">" + escapeXml(edit1.getText().toString())
				+ "</CardNumber1>";
		// The first number is always listed, even when blank. Later numbers are added only when
		// not blank, each after a comma if something is already listed.
		numbers += edit1.getText().toString();
		String mainNumber = edit1.getText().toString();

		EditText edit2 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
		if (!edit2.getText().toString().equals("")) {
			newXml += "<EndDate1 xmlns=\"\">"
					+ convertToSendDate2(edit2.getText().toString()) + " " + defaultTime + "</EndDate1>";
			newXml += "<UsingEndDate1 xmlns=\"\">True</UsingEndDate1>";
		} else {
			newXml += "<EndDate1 xmlns=\"\">" + defaultDate + " " + defaultTime + "</EndDate1>";
			newXml += "<UsingEndDate1 xmlns=\"\">False</UsingEndDate1>";
		}
		ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_0_right);
		if (tgl.isChecked())
			newXml += "<CardState1 xmlns=\"\">Stolen\\Lost</CardState1>";
		else
			newXml += "<CardState1 xmlns=\"\">Valid</CardState1>";

		EditText edit3 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_left);
		newXml += "<CardNumber2 xmlns=\"\">" + escapeXml(edit3.getText().toString())
				+ "</CardNumber2>";
		if (!edit3.getText().toString().equals("")) {
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit3.getText().toString();
		}

		EditText edit4 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
		if (!edit4.getText().toString().equals("")) {
			newXml += "<EndDate2 xmlns=\"\">"
					+ convertToSendDate2(edit4.getText().toString()) + " " + defaultTime + "</EndDate2>";
			newXml += "<UsingEndDate2 xmlns=\"\">True</UsingEndDate2>";
		} else {
			newXml += "<EndDate2 xmlns=\"\">" + defaultDate + " " + defaultTime + "</EndDate2>";
			newXml += "<UsingEndDate2 xmlns=\"\">False</UsingEndDate2>";
		}
		ToggleButton tgl1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_1_right);
		if (tgl1.isChecked())
			newXml += "<CardState2 xmlns=\"\">Stolen\\Lost</CardState2>";
		else
			newXml += "<CardState2 xmlns=\"\">Valid</CardState2>";

		EditText edit5 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_left);
		newXml += "<CardNumber3 xmlns=\"\">" + escapeXml(edit5.getText().toString())
				+ "</CardNumber3>";
		if (!edit5.getText().toString().equals("")) {
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit5.getText().toString();
		}

		EditText edit6 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
		if (!edit6.getText().toString().equals("")) {
			newXml += "<EndDate3 xmlns=\"\">"
					+ convertToSendDate2(edit6.getText().toString()) + " " + defaultTime + "</EndDate3>";
			newXml += "<UsingEndDate3 xmlns=\"\">True</UsingEndDate3>";
		} else {
			newXml += "<EndDate3 xmlns=\"\">" + defaultDate + " " + defaultTime + "</EndDate3>";
			newXml += "<UsingEndDate3 xmlns=\"\">False</UsingEndDate3>";
		}
		ToggleButton tgl2 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_2_right);
		if (tgl2.isChecked())
			newXml += "<CardState3 xmlns=\"\">Stolen\\Lost</CardState3>";
		else
			newXml += "<CardState3 xmlns=\"\">Valid</CardState3>";

		EditText edit7 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_left);
		newXml += "<CardNumber4 xmlns=\"\">" + escapeXml(edit7.getText().toString())
				+ "</CardNumber4>";
		if (!edit7.getText().toString().equals("")) {
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit7.getText().toString();
		}

		EditText edit8 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
		if (!edit8.getText().toString().equals("")) {
			newXml += "<EndDate4 xmlns=\"\">"
					+ convertToSendDate2(edit8.getText().toString()) + " " + defaultTime + "</EndDate4>";
			newXml += "<UsingEndDate4 xmlns=\"\">True</UsingEndDate4>";
		} else {
			newXml += "<EndDate4 xmlns=\"\">" + defaultDate + " " + defaultTime + "</EndDate4>";
			newXml += "<UsingEndDate4 xmlns=\"\">False</UsingEndDate4>";
		}
		ToggleButton tgl3 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_3_right);
		if (tgl3.isChecked())
			newXml += "<CardState4 xmlns=\"\">Stolen\\Lost</CardState4>";
		else
			newXml += "<CardState4 xmlns=\"\">Valid</CardState4>";

		EditText edit9 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_left);
		newXml += "<CardNumber5 xmlns=\"\">" + escapeXml(edit9.getText().toString())
				+ "</CardNumber5>";
		if (!edit9.getText().toString().equals("")) {
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit9.getText().toString();
		}

		EditText edit10 = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
		if (!edit10.getText().toString().equals("")) {
			newXml += "<EndDate5 xmlns=\"\">"
					+ convertToSendDate2(edit10.getText().toString()) + " " + defaultTime + "</EndDate5>";
			newXml += "<UsingEndDate5 xmlns=\"\">True</UsingEndDate5>";
		} else {
			newXml += "<EndDate5 xmlns=\"\">" + defaultDate + " " + defaultTime + "</EndDate5>";
			newXml += "<UsingEndDate5 xmlns=\"\">False</UsingEndDate5>";
		}
		ToggleButton tgl4 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_4_right);
		if (tgl4.isChecked())
			newXml += "<CardState5 xmlns=\"\">Stolen\\Lost</CardState5>";
		else
			newXml += "<CardState5 xmlns=\"\">Valid</CardState5>";

		// With the first slot empty, the main number is the first number listed.
		mainNumber = numbers.split(",")[0];
		// For example, rows "", "555" and "777" give numbers "555,777" and main number "555". If
		// all rows are blank, splitting "" yields one empty string, so the main number is "".
		newXml += "<CardNumber xmlns=\"\">" + escapeXml(mainNumber) + "</CardNumber>";
		newXml += "<CardNumbers xmlns=\"\">" + escapeXml(numbers) + "</CardNumbers>";
		newXml += "<DisplayCardNumber1 xmlns=\"\">False</DisplayCardNumber1>";
		newXml += "<DisplayCardNumber2 xmlns=\"\">False</DisplayCardNumber2>";
		newXml += "<DisplayCardNumber3 xmlns=\"\">False</DisplayCardNumber3>";
		newXml += "<DisplayCardNumber4 xmlns=\"\">False</DisplayCardNumber4>";
		newXml += "<DisplayCardNumber5 xmlns=\"\">False</DisplayCardNumber5>";

		ArrayList<String> listSecondaryLevelsXml = generateSecondaryAccessLevels();
		
		newXml += "<CardAccessLevels xmlns=\"\">";
		// Only sites with a chosen access level are sent; each carries ID -1 and state Added, with
		// the secondary list of its site row as in the modify path.
		for (int i = 0; i < gateLength; i++) {
			if (!curAccessLevels.get(i).equals("")) {
				newXml += "<CardAccessLevel>";
				newXml += "<GatewaySiteID>" + listSites.get(i).getId() + "</GatewaySiteID>";
				newXml += "<AccessLevelID>" + curAccessLevels.get(i) + "</AccessLevelID>";
				// The index check covers site rows after the fifth, which have no secondary XML.
				if(i < listSecondaryLevelsXml.size() && !listSecondaryLevelsXml.get(i).equals(""))
					newXml += listSecondaryLevelsXml.get(i);
				else
					newXml += "<CardSecondaryAccessLevels/>";
				newXml += "<Session>Kantech.SmartLinkSDK.OperatorSession</Session>";
				newXml += "<ID>-1</ID>";
				newXml += "<State>Added</State>";
				newXml += "</CardAccessLevel>";
			}
		}
		newXml += "</CardAccessLevels>";

		// Start and end dates use the zero-padded form. The end date element is written even when
		// unused, and UsingEndDate carries the toggle.
		EditText edit11 = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
		newXml += "<StartDate xmlns=\"\">"
				+ convertToSendDate(edit11.getText().toString()) + " " + defaultTime
				+ "</StartDate>";

		EditText edit12 = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
		newXml += "<EndDate xmlns=\"\">"
				+ convertToSendDate(edit12.getText().toString())
				+ " " + defaultTime + "</EndDate>";

		String ifUse;
		ToggleButton tgl5 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
		if (tgl5.isChecked()) {
			ifUse = "True";
		} else {
			ifUse = "False";
		}
		newXml += "<UsingEndDate xmlns=\"\">" + ifUse + "</UsingEndDate>";

		ToggleButton tgl6 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_waitforkeypad);
		newXml += "<WaitForKeypad xmlns=\"\">" + (tgl6.isChecked() ? "True" : "False") + "</WaitForKeypad>";

		EditText edit13 = (EditText) mContentView.findViewById(R.id.et_addcard_pin);
		newXml += "<Nip xmlns=\"\">" + escapeXml(edit13.getText().toString()) + "</Nip>";

		// The ten info rows are read by child index, so addCardInfos must already have built them.
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		for (int i = 0; i < 10; i++) {
			RelativeLayout cardinfo = (RelativeLayout) layout.getChildAt(i);
			EditText edit14 = (EditText) cardinfo.findViewById(R.id.et_cardinfo_right);
			newXml += "<CardInfo" + (i + 1) + " xmlns=\"\">" + escapeXml(edit14.getText().toString()) + "</CardInfo" + (i + 1) + ">";
		}

		newXml += "<Trace xmlns=\"\">False</Trace><SupervisorLevel xmlns=\"\">0</SupervisorLevel>";
		newXml += "<Trace1 xmlns=\"\">False</Trace1><Trace2 xmlns=\"\">False</Trace2><Trace3 xmlns=\"\">False</Trace3><Trace4 xmlns=\"\">False</Trace4><Trace5 xmlns=\"\">False</Trace5>";
		newXml += "<CardFilter xmlns=\"\">0</CardFilter>";
		newXml += "<ExtendedDelay xmlns=\"\">False</ExtendedDelay><PriviledgeOperation xmlns=\"\">False</PriviledgeOperation><ModificationCount xmlns=\"\">0</ModificationCount><DisablePassback xmlns=\"\">False</DisablePassback><DeleteOnExpired xmlns=\"\">False</DeleteOnExpired>";
		newXml += "<BadgeRequest xmlns=\"\">False</BadgeRequest><BadgeActivate xmlns=\"\">False</BadgeActivate><UsingCardCount xmlns=\"\">False</UsingCardCount><CardCountUpdate xmlns=\"\">False</CardCountUpdate><CardCountValue xmlns=\"\">0</CardCountValue><CardCountReach xmlns=\"\">0</CardCountReach><CardCountReset xmlns=\"\">False</CardCountReset><ExpiredCardCount xmlns=\"\">False</ExpiredCardCount><ManualCardCount xmlns=\"\">False</ManualCardCount><Session xmlns=\"\">Kantech.SmartLinkSDK.OperatorSession</Session><ID xmlns=\"\">0</ID><State xmlns=\"\">Added</State>";
		newXml += "<CardAccessGroup xmlns=\"\">0</CardAccessGroup>";
		newXml += "<Comment xmlns=\"\"/>";
		newXml += "</Card>";

		return newXml;
	}

	/**
	 * Patches the card's XML by string replacement. For each field, the text from its open tag to
	 * the first matching close tag is replaced. An empty self-closing form is expanded. A missing
	 * element is appended before the closing Card tag that is added back at the end.
	 * String.replace changes every occurrence of the matched text.
	 */
	private String generateXMLForModification() {
		String newXml = cardXML;
		String defaultTime = "12:00:00 AM";
		// Everything from the first closing Card tag onward is cut off, so appended elements land
		// inside Card.
		newXml = newXml.substring(0, newXml.indexOf("</Card>"));

		EditText edit = (EditText) mContentView.findViewById(R.id.et_addcard_username);
		if (newXml.indexOf("<UserName xmlns=\"\">") != -1) {
			// The search for the close tag starts at the open tag, so a close tag earlier in the
			// text cannot be picked.
			String temp = newXml.substring(newXml.indexOf("<UserName xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<UserName xmlns=\"\">"),
					temp.indexOf("</UserName>") + ("</UserName>").length());
			newXml = newXml.replace(oldStr, "<UserName xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</UserName>");
		} else if (newXml.indexOf("<UserName xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<UserName xmlns=\"\"/>", "<UserName xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</UserName>");
		} else
			newXml += "<UserName xmlns=\"\">" + escapeXml(edit.getText().toString()) +
					"</UserName>";

		if (newXml.indexOf("<CardState xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<CardState xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<CardState xmlns=\"\">"),
					temp.indexOf("</CardState>") + ("</CardState>").length());
			newXml = newXml.replace(oldStr, "<CardState xmlns=\"\">" + convertToSendCardState(curCardState) + "</CardState>");
		} else if (newXml.indexOf("<CardState xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardState xmlns=\"\"/>", "<CardState xmlns=\"\">" + convertToSendCardState(curCardState)
					+ "</CardState>");
		} else
			newXml += "<CardState xmlns=\"\">" + convertToSendCardState(curCardState) + "</CardState>";

		if (newXml.indexOf("<CardStateAsString xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<CardStateAsString xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<CardStateAsString xmlns=\"\">"),
					temp.indexOf("</CardStateAsString>") + ("</CardStateAsString>").length());
			newXml = newXml.replace(oldStr, "<CardStateAsString xmlns=\"\">" + convertToSendCardState(curCardState)
					+ "</CardStateAsString>");
		} else if (newXml.indexOf("<CardStateAsString xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardStateAsString xmlns=\"\"/>", "<CardStateAsString xmlns=\"\">"
					+ convertToSendCardState(curCardState) + "</CardStateAsString>");
		} else
			newXml += "<CardStateAsString xmlns=\"\">" + convertToSendCardState(curCardState) + "</CardStateAsString>";

		if (newXml.indexOf("<CardType xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<CardType xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<CardType xmlns=\"\">"),
					temp.indexOf("</CardType>") + ("</CardType>").length());
			newXml = newXml.replace(oldStr, "<CardType xmlns=\"\">" + curCardtype + "</CardType>");
		} else if (newXml.indexOf("<CardType xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardType xmlns=\"\"/>", "<CardType xmlns=\"\">" + curCardtype + "</CardType>");
		} else
			newXml += "<CardType xmlns=\"\">" + curCardtype + "</CardType>";

		if (newXml.indexOf("<Badging xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<Badging xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<Badging xmlns=\"\">"),
					temp.indexOf("</Badging>") + ("</Badging>").length());
			newXml = newXml.replace(oldStr, "<Badging xmlns=\"\">" + curBadge + "</Badging>");
		} else if (newXml.indexOf("<Badging xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<Badging xmlns=\"\"/>", "<Badging xmlns=\"\">" + curBadge + "</Badging>");
		} else
			newXml += "<Badging xmlns=\"\">" + curBadge + "</Badging>";

		String numbers = "";
		String mainNumber = "";
		TableRow tr = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_0);
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_left);
		// A card number slot is written only when its row is shown; the first slot is written also
		// when blank, so a cleared first number does not stay in CardNumber1. The other slots are
		// written only when their number is not blank, else the server's elements stay untouched.
		if (tr.getVisibility() == View.VISIBLE) {
			if (newXml.indexOf("<CardNumber1 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardNumber1 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardNumber1 xmlns=\"\">"),
						temp.indexOf("</CardNumber1>") + ("</CardNumber1>").length());
				newXml = newXml.replace(oldStr, "<CardNumber1 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber1>");
			} else if (newXml.indexOf("<CardNumber1 xmlns=\"\"/>") != -1) {
				newXml = newXml
						.replace("<CardNumber1 xmlns=\"\"/>", "<CardNumber1 xmlns=\"\">" + escapeXml(edit.getText().toString())
								+ "</CardNumber1>");
			} else
				newXml += "<CardNumber1 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber1>";
			// The first number is listed even when blank, as in the creation path.
			numbers += edit.getText().toString();
			mainNumber = edit.getText().toString();
			edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_0_middle);
			if (newXml.indexOf("<EndDate1 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<EndDate1 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<EndDate1 xmlns=\"\">"),
						temp.indexOf("</EndDate1>") + ("</EndDate1>").length());
				newXml = newXml.replace(oldStr, "<EndDate1 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString()) + " " + defaultTime + "</EndDate1>");
			} else if (newXml.indexOf("<EndDate1 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<EndDate1 xmlns=\"\"/>", "<EndDate1 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate1>");
			} else
				newXml += "<EndDate1 xmlns=\"\">" + convertToSendDate2(edit.getText().toString()) + " " + defaultTime
						+ "</EndDate1>";

			// UsingEndDate1 follows whether the row's expiry field is filled, not any toggle.
			String ifUse;
			if (edit.getText().toString().equals(""))
				ifUse = "False";
			else
				ifUse = "True";
			if (newXml.indexOf("<UsingEndDate1 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<UsingEndDate1 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<UsingEndDate1 xmlns=\"\">"),
						temp.indexOf("</UsingEndDate1>") + ("</UsingEndDate1>").length());
				newXml = newXml.replace(oldStr, "<UsingEndDate1 xmlns=\"\">" + ifUse + "</UsingEndDate1>");
			} else if (newXml.indexOf("<UsingEndDate1 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<UsingEndDate1 xmlns=\"\"/>", "<UsingEndDate1 xmlns=\"\">" + ifUse
						+ "</UsingEndDate1>");
			} else
				newXml += "<UsingEndDate1 xmlns=\"\">" + ifUse + "</UsingEndDate1>";

			// When neither form of CardState1 is present, the element is appended as Valid
			// whatever the toggle shows.
			ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_0_right);
			if (newXml.indexOf("<CardState1 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardState1 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardState1 xmlns=\"\">"),
						temp.indexOf("</CardState1>") + ("</CardState1>").length());
				if (tgl.isChecked())
					newXml = newXml.replace(oldStr, "<CardState1 xmlns=\"\">Stolen\\Lost</CardState1>");
				else
					newXml = newXml.replace(oldStr, "<CardState1 xmlns=\"\">Valid</CardState1>");
			} else if (newXml.indexOf("<CardState1 xmlns=\"\"/>") != -1) {
				if (tgl.isChecked())
					newXml = newXml.replace("<CardState1 xmlns=\"\"/>", "<CardState1 xmlns=\"\">Stolen\\Lost</CardState1>");
				else
					newXml = newXml.replace("<CardState1 xmlns=\"\"/>", "<CardState1 xmlns=\"\">Valid</CardState1>");
			} else
				newXml += "<CardState1 xmlns=\"\">Valid</CardState1>";
		}

		TableRow tr1 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_1);
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_left);
		if (tr1.getVisibility() == View.VISIBLE && !edit.getText().toString().equalsIgnoreCase("")) {
			if (newXml.indexOf("<CardNumber2 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardNumber2 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardNumber2 xmlns=\"\">"),
						temp.indexOf("</CardNumber2>") + ("</CardNumber2>").length());
				newXml = newXml.replace(oldStr, "<CardNumber2 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber2>");
			} else if (newXml.indexOf("<CardNumber2 xmlns=\"\"/>") != -1) {
				newXml = newXml
						.replace("<CardNumber2 xmlns=\"\"/>", "<CardNumber2 xmlns=\"\">" + escapeXml(edit.getText().toString())
								+ "</CardNumber2>");
			} else
				newXml += "<CardNumber2 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber2>";
			// The comma only follows a number already listed, so a cleared first slot leaves no
			// leading comma.
			numbers += numbers.equals("") ? "" : ",";
			// The expiry, flag and state elements that follow are written only for a listed
			// number, and they use the same rules as row one.
			numbers += edit.getText().toString();
			edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_1_middle);
			if (newXml.indexOf("<EndDate2 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<EndDate2 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<EndDate2 xmlns=\"\">"),
						temp.indexOf("</EndDate2>") + ("</EndDate2>").length());
				newXml = newXml.replace(oldStr, "<EndDate2 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString()) + " " + defaultTime + "</EndDate2>");
			} else if (newXml.indexOf("<EndDate2 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<EndDate2 xmlns=\"\"/>", "<EndDate2 xmlns=\"\">" + convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate2>");
			} else
				newXml += "<EndDate2 xmlns=\"\">" + convertToSendDate2(edit.getText().toString()) + " " + defaultTime
						+ "</EndDate2>";

			String ifUse;
			if (edit.getText().toString().equals(""))
				ifUse = "False";
			else
				ifUse = "True";
			if (newXml.indexOf("<UsingEndDate2 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<UsingEndDate2 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<UsingEndDate2 xmlns=\"\">"),
						temp.indexOf("</UsingEndDate2>") + ("</UsingEndDate2>").length());
				newXml = newXml.replace(oldStr, "<UsingEndDate2 xmlns=\"\">" + ifUse + "</UsingEndDate2>");
			} else if (newXml.indexOf("<UsingEndDate2 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<UsingEndDate2 xmlns=\"\"/>", "<UsingEndDate2 xmlns=\"\">" + ifUse
						+ "</UsingEndDate2>");
			} else
				newXml += "<UsingEndDate2 xmlns=\"\">" + ifUse + "</UsingEndDate2>";

			ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_1_right);
			if (newXml.indexOf("<CardState2 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardState2 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardState2 xmlns=\"\">"),
						temp.indexOf("</CardState2>") + ("</CardState2>").length());
				if (tgl.isChecked())
					newXml = newXml.replace(oldStr, "<CardState2 xmlns=\"\">Stolen\\Lost</CardState2>");
				else
					newXml = newXml.replace(oldStr, "<CardState2 xmlns=\"\">Valid</CardState2>");
			} else if (newXml.indexOf("<CardState2 xmlns=\"\"/>") != -1) {
				if (tgl.isChecked())
					newXml = newXml.replace("<CardState2 xmlns=\"\"/>", "<CardState2 xmlns=\"\">Stolen\\Lost</CardState2>");
				else
					newXml = newXml.replace("<CardState2 xmlns=\"\"/>", "<CardState2 xmlns=\"\">Valid</CardState2>");
			} else
				newXml += "<CardState2 xmlns=\"\">Valid</CardState2>";
		}

		TableRow tr2 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_2);
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_left);
		if (tr2.getVisibility() == View.VISIBLE && !edit.getText().toString().equalsIgnoreCase("")) {
			if (newXml.indexOf("<CardNumber3 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardNumber3 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardNumber3 xmlns=\"\">"),
						temp.indexOf("</CardNumber3>") + ("</CardNumber3>").length());
				newXml = newXml.replace(oldStr, "<CardNumber3 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber3>");
			} else if (newXml.indexOf("<CardNumber3 xmlns=\"\"/>") != -1) {
				newXml = newXml
						.replace("<CardNumber3 xmlns=\"\"/>", "<CardNumber3 xmlns=\"\">" + escapeXml(edit.getText().toString())
								+ "</CardNumber3>");
			} else
				newXml += "<CardNumber3 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber3>";
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit.getText().toString();
			edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_2_middle);
			if (newXml.indexOf("<EndDate3 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<EndDate3 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<EndDate3 xmlns=\"\">"),
						temp.indexOf("</EndDate3>") + ("</EndDate3>").length());
				newXml = newXml.replace(oldStr, "<EndDate3 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString()) + " " + defaultTime + "</EndDate3>");
			} else if (newXml.indexOf("<EndDate3 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<EndDate3 xmlns=\"\"/>", "<EndDate3 xmlns=\"\">" + convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate3>");
			} else
				newXml += "<EndDate3 xmlns=\"\">" + convertToSendDate2(edit.getText().toString()) + " " + defaultTime
						+ "</EndDate3>";

			String ifUse;
			if (edit.getText().toString().equals(""))
				ifUse = "False";
			else
				ifUse = "True";
			if (newXml.indexOf("<UsingEndDate3 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<UsingEndDate3 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<UsingEndDate3 xmlns=\"\">"),
						temp.indexOf("</UsingEndDate3>") + ("</UsingEndDate3>").length());
				newXml = newXml.replace(oldStr, "<UsingEndDate3 xmlns=\"\">" + ifUse + "</UsingEndDate3>");
			} else if (newXml.indexOf("<UsingEndDate3 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<UsingEndDate3 xmlns=\"\"/>", "<UsingEndDate3 xmlns=\"\">" + ifUse
						+ "</UsingEndDate3>");
			} else
				newXml += "<UsingEndDate3 xmlns=\"\">" + ifUse + "</UsingEndDate3>";

			ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_2_right);
			if (newXml.indexOf("<CardState3 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardState3 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardState3 xmlns=\"\">"),
						temp.indexOf("</CardState3>") + ("</CardState3>").length());
				if (tgl.isChecked())
					newXml = newXml.replace(oldStr, "<CardState3 xmlns=\"\">Stolen\\Lost</CardState3>");
				else
					newXml = newXml.replace(oldStr, "<CardState3 xmlns=\"\">Valid</CardState3>");
			} else if (newXml.indexOf("<CardState3 xmlns=\"\"/>") != -1) {
				if (tgl.isChecked())
					newXml = newXml.replace("<CardState3 xmlns=\"\"/>", "<CardState3 xmlns=\"\">Stolen\\Lost</CardState3>");
				else
					newXml = newXml.replace("<CardState3 xmlns=\"\"/>", "<CardState3 xmlns=\"\">Valid</CardState3>");
			} else
				newXml += "<CardState3 xmlns=\"\">Valid</CardState3>";
		}

		TableRow tr3 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_3);
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_left);
		if (tr3.getVisibility() == View.VISIBLE && !edit.getText().toString().equalsIgnoreCase("")) {
			if (newXml.indexOf("<CardNumber4 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardNumber4 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardNumber4 xmlns=\"\">"),
						temp.indexOf("</CardNumber4>") + ("</CardNumber4>").length());
				newXml = newXml.replace(oldStr, "<CardNumber4 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber4>");
			} else if (newXml.indexOf("<CardNumber4 xmlns=\"\"/>") != -1) {
				newXml = newXml
						.replace("<CardNumber4 xmlns=\"\"/>", "<CardNumber4 xmlns=\"\">" + escapeXml(edit.getText().toString())
								+ "</CardNumber4>");
			} else
				newXml += "<CardNumber4 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber4>";
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit.getText().toString();
			edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_3_middle);
			if (newXml.indexOf("<EndDate4 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<EndDate4 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<EndDate4 xmlns=\"\">"),
						temp.indexOf("</EndDate4>") + ("</EndDate4>").length());
				newXml = newXml.replace(oldStr, "<EndDate4 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate4>");
			} else if (newXml.indexOf("<EndDate4 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<EndDate4 xmlns=\"\"/>", "<EndDate4 xmlns=\"\">" + convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate4>");
			} else
				newXml += "<EndDate4 xmlns=\"\">" + convertToSendDate2(edit.getText().toString()) + " " + defaultTime
						+ "</EndDate4>";

			String ifUse;
			if (edit.getText().toString().equals(""))
				ifUse = "False";
			else
				ifUse = "True";
			if (newXml.indexOf("<UsingEndDate4 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<UsingEndDate4 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<UsingEndDate4 xmlns=\"\">"),
						temp.indexOf("</UsingEndDate4>") + ("</UsingEndDate4>").length());
				newXml = newXml.replace(oldStr, "<UsingEndDate4 xmlns=\"\">" + ifUse + "</UsingEndDate4>");
			} else if (newXml.indexOf("<UsingEndDate4 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<UsingEndDate4 xmlns=\"\"/>", "<UsingEndDate4 xmlns=\"\">" + ifUse
						+ "</UsingEndDate4>");
			} else
				newXml += "<UsingEndDate4 xmlns=\"\">" + ifUse + "</UsingEndDate4>";

			ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_3_right);
			if (newXml.indexOf("<CardState4 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardState4 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardState4 xmlns=\"\">"),
						temp.indexOf("</CardState4>") + ("</CardState4>").length());
				if (tgl.isChecked())
					newXml = newXml.replace(oldStr, "<CardState4 xmlns=\"\">Stolen\\Lost</CardState4>");
				else
					newXml = newXml.replace(oldStr, "<CardState4 xmlns=\"\">Valid</CardState4>");
			} else if (newXml.indexOf("<CardState4 xmlns=\"\"/>") != -1) {

				if (tgl.isChecked())
					newXml = newXml.replace("<CardState4 xmlns=\"\"/>", "<CardState4 xmlns=\"\">Stolen\\Lost</CardState4>");
				else
					newXml = newXml.replace("<CardState4 xmlns=\"\"/>", "<CardState4 xmlns=\"\">Valid</CardState4>");
			} else
				newXml += "<CardState4 xmlns=\"\">Valid</CardState4>";
		}

		TableRow tr4 = (TableRow) mContentView.findViewById(R.id.tr_addcard_middle_4);
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_left);
		if (tr4.getVisibility() == View.VISIBLE && !edit.getText().toString().equalsIgnoreCase("")) {
			if (newXml.indexOf("<CardNumber5 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardNumber5 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardNumber5 xmlns=\"\">"),
						temp.indexOf("</CardNumber5>") + ("</CardNumber5>").length());
				newXml = newXml.replace(oldStr, "<CardNumber5 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber5>");
			} else if (newXml.indexOf("<CardNumber5 xmlns=\"\"/>") != -1) {
				newXml = newXml
						.replace("<CardNumber5 xmlns=\"\"/>", "<CardNumber5 xmlns=\"\">" + escapeXml(edit.getText().toString())
								+ "</CardNumber5>");
			} else
				newXml += "<CardNumber5 xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</CardNumber5>";
			numbers += numbers.equals("") ? "" : ",";
			numbers += edit.getText().toString();
			edit = (EditText) mContentView.findViewById(R.id.et_addcard_middle_4_middle);
			if (newXml.indexOf("<EndDate5 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<EndDate5 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<EndDate5 xmlns=\"\">"),
						temp.indexOf("</EndDate5>") + ("</EndDate5>").length());
				newXml = newXml.replace(oldStr, "<EndDate5 xmlns=\"\">"
						+ convertToSendDate2(edit.getText().toString()) + " " + defaultTime + "</EndDate5>");
			} else if (newXml.indexOf("<EndDate5 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<EndDate5 xmlns=\"\"/>", "<EndDate5 xmlns=\"\">" + convertToSendDate2(edit.getText().toString())
						+ " " + defaultTime + "</EndDate5>");
			} else
				newXml += "<EndDate5 xmlns=\"\">" + convertToSendDate2(edit.getText().toString()) + " " + defaultTime
						+ "</EndDate5>";

			String ifUse;
			if (edit.getText().toString().equals(""))
				ifUse = "False";
			else
				ifUse = "True";
			if (newXml.indexOf("<UsingEndDate5 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<UsingEndDate5 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<UsingEndDate5 xmlns=\"\">"),
						temp.indexOf("</UsingEndDate5>") + ("</UsingEndDate5>").length());
				newXml = newXml.replace(oldStr, "<UsingEndDate5 xmlns=\"\">" + ifUse + "</UsingEndDate5>");
			} else if (newXml.indexOf("<UsingEndDate5 xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<UsingEndDate5 xmlns=\"\"/>", "<UsingEndDate5 xmlns=\"\">" + ifUse
						+ "</UsingEndDate5>");
			} else
				newXml += "<UsingEndDate5 xmlns=\"\">" + ifUse + "</UsingEndDate5>";

			ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_middle_4_right);
			if (newXml.indexOf("<CardState5 xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardState5 xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardState5 xmlns=\"\">"),
						temp.indexOf("</CardState5>") + ("</CardState5>").length());
				if (tgl.isChecked())
					newXml = newXml.replace(oldStr, "<CardState5 xmlns=\"\">Stolen\\Lost</CardState5>");
				else
					newXml = newXml.replace(oldStr, "<CardState5 xmlns=\"\">Valid</CardState5>");
			} else if (newXml.indexOf("<CardState5 xmlns=\"\"/>") != -1) {
				if (tgl.isChecked())
					newXml = newXml.replace("<CardState5 xmlns=\"\"/>", "<CardState5 xmlns=\"\">Stolen\\Lost</CardState5>");
				else
					newXml = newXml.replace("<CardState5 xmlns=\"\"/>", "<CardState5 xmlns=\"\">Valid</CardState5>");
			} else
				newXml += "<CardState5 xmlns=\"\">Valid</CardState5>";
		}

		// With the first slot cleared, the main number is the first number listed.
		mainNumber = numbers.split(",")[0];
		// For example, a cleared first row with "555" and "777" below gives CardNumber "555" and
		// CardNumbers "555,777".
		if (newXml.indexOf("<CardNumber xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<CardNumber xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<CardNumber xmlns=\"\">"),
					temp.indexOf("</CardNumber>") + ("</CardNumber>").length());
			newXml = newXml.replace(oldStr, "<CardNumber xmlns=\"\">" + escapeXml(mainNumber) + "</CardNumber>");
		} else if (newXml.indexOf("<CardNumber xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardNumber xmlns=\"\"/>", "<CardNumber xmlns=\"\">" + escapeXml(mainNumber) + "</CardNumber>");
		} else
			newXml += "<CardNumber xmlns=\"\">" + escapeXml(mainNumber) + "</CardNumber>";

		if (newXml.indexOf("<CardNumbers xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<CardNumbers xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<CardNumbers xmlns=\"\">"),
					temp.indexOf("</CardNumbers>") + ("</CardNumbers>").length());
			newXml = newXml.replace(oldStr, "<CardNumbers xmlns=\"\">" + escapeXml(numbers) + "</CardNumbers>");
		} else if (newXml.indexOf("<CardNumbers xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardNumbers xmlns=\"\"/>", "<CardNumbers xmlns=\"\">" + escapeXml(numbers) + "</CardNumbers>");
		} else
			newXml += "<CardNumbers xmlns=\"\">" + escapeXml(numbers) + "</CardNumbers>";

		ArrayList<String> listSecondaryLevelsXml = generateSecondaryAccessLevels();
		
		// Sites where the card already held an access level are marked Modified and the rest
		// Added, matched by site ID.
		int originLength = thisCard.getAccessLevelIDs().size();
		// originLength is only logged. Modified or Added is chosen by site ID below.
		Log.i("ssss", "originLength = " + originLength);
		String newStr = "<CardAccessLevels xmlns=\"\">";

		for (int i = 0; i < gateLength; i++) {
			if (!curAccessLevels.get(i).equals("")) {
				newStr += "<CardAccessLevel>";
				newStr += "<GatewaySiteID>" + listSites.get(i).getId() + "</GatewaySiteID>";
				newStr += "<AccessLevelID>" + curAccessLevels.get(i) + "</AccessLevelID>";
				// Each access level carries the secondary levels of its own site row; rows past
				// the fifth have none.
				if(i < listSecondaryLevelsXml.size() && !listSecondaryLevelsXml.get(i).equals(""))
					newStr += listSecondaryLevelsXml.get(i);
				else
					newStr += "<CardSecondaryAccessLevels/>";
				// Each level is sent with ID -1. Sites with no chosen level are left out, so a
				// cleared level disappears from the list sent.
				newStr += "<Session>Kantech.SmartLinkSDK.OperatorSession</Session>";
				newStr += "<ID>-1</ID>";
				if (thisCard.getGatewayIDs().contains(listSites.get(i).getId()))
				{
					newStr += "<State>Modified</State>";
				}
				else {
					newStr += "<State>Added</State>";
				}
				newStr += "</CardAccessLevel>";
			}
		}
		newStr += "</CardAccessLevels>";
		// The whole CardAccessLevels element is replaced, from its open tag to the first closing
		// CardAccessLevels tag. The nested secondary close tags do not match that text.
		if (newXml.indexOf("<CardAccessLevels xmlns=\"\">") != -1) {
			String allLevels = newXml.substring(newXml.indexOf("<CardAccessLevels xmlns=\"\">"),
					newXml.indexOf("</CardAccessLevels>") + ("</CardAccessLevels>").length());
			newXml = newXml.replace(allLevels, newStr);
		} else if (newXml.indexOf("<CardAccessLevels xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<CardAccessLevels xmlns=\"\"/>", newStr);
		} else
			newXml += newStr;

		// The start date keeps the time part of the card's original start date, taken after its
		// first space. For "3/5/YYYY 12:00:00 AM" that gives "12:00:00 AM". With no space, indexOf
		// returns -1, so the whole string is kept.
		edit = (EditText) mContentView.findViewById(R.id.et_addcard_startingdate);
		if (newXml.indexOf("<StartDate xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<StartDate xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<StartDate xmlns=\"\">"),
					temp.indexOf("</StartDate>") + ("</StartDate>").length());
			newXml = newXml.replace(oldStr, "<StartDate xmlns=\"\">"
					+ convertToSendDate(edit.getText().toString()) + " "
					+ thisCard.getStartDate().substring((thisCard.getStartDate()).indexOf(" ") + 1) + "</StartDate>");
		} else if (newXml.indexOf("<StartDate xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<StartDate xmlns=\"\"/>", "<StartDate xmlns=\"\">"
					+ convertToSendDate(edit.getText().toString()) + " "
					+ thisCard.getStartDate().substring((thisCard.getStartDate()).indexOf(" ") + 1) + "</StartDate>");
		} else
			newXml += "<StartDate xmlns=\"\">" + convertToSendDate(edit.getText().toString()) + " " + thisCard.getStartDate().substring(
					(thisCard.getStartDate()).indexOf(" ") + 1) + "</StartDate>";

		edit = (EditText) mContentView.findViewById(R.id.et_addcard_endingdate);
		if (newXml.indexOf("<EndDate xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<EndDate xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<EndDate xmlns=\"\">"),
					temp.indexOf("</EndDate>") + ("</EndDate>").length());
			// The end date keeps the time part of the card's original end date.
			newXml = newXml
					.replace(oldStr, "<EndDate xmlns=\"\">" + convertToSendDate(edit.getText().toString()) + " "
							+ thisCard.getEndDate().substring((thisCard.getEndDate()).indexOf(" ") + 1) + "</EndDate>");
		} else if (newXml.indexOf("<EndDate xmlns=\"\"/>") != -1) {
			// The same rule as the open-tag case, applied to the empty self-closing form.
			newXml = newXml
					.replace("<EndDate xmlns=\"\"/>", "<EndDate xmlns=\"\">" + convertToSendDate(edit.getText().toString()) + " "
							+ thisCard.getEndDate().substring((thisCard.getEndDate()).indexOf(" ") + 1) + "</EndDate>");
		} else
			newXml += "<EndDate xmlns=\"\">" + convertToSendDate(edit.getText().toString()) + " " + thisCard.getEndDate().substring(
					(thisCard.getEndDate()).indexOf(" ") + 1) + "</EndDate>";

		String ifUse;
		// UsingEndDate follows the toggle, while the end date text is sent whatever the toggle
		// shows.
		ToggleButton tgl = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_useenddate);
		if (tgl.isChecked())
			ifUse = "True";
		else
			ifUse = "False";

		if (newXml.indexOf("<UsingEndDate xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<UsingEndDate xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<UsingEndDate xmlns=\"\">"),
					temp.indexOf("</UsingEndDate>") + ("</UsingEndDate>").length());
			newXml = newXml.replace(oldStr, "<UsingEndDate xmlns=\"\">" + ifUse + "</UsingEndDate>");
		} else if (newXml.indexOf("<UsingEndDate xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<UsingEndDate xmlns=\"\"/>", "<UsingEndDate xmlns=\"\">" + ifUse + "</UsingEndDate>");
		} else
			newXml += "<UsingEndDate xmlns=\"\">" + ifUse + "</UsingEndDate>";

		ToggleButton tgl1 = (ToggleButton) mContentView.findViewById(R.id.tb_addcard_waitforkeypad);
		if (newXml.indexOf("<WaitForKeypad xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<WaitForKeypad xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<WaitForKeypad xmlns=\"\">"),
					temp.indexOf("</WaitForKeypad>") + ("</WaitForKeypad>").length());
			newXml = newXml.replace(oldStr, "<WaitForKeypad xmlns=\"\">" + (tgl1.isChecked() ? "True" : "False")
					+ "</WaitForKeypad>");
		} else if (newXml.indexOf("<WaitForKeypad xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<WaitForKeypad xmlns=\"\"/>", "<WaitForKeypad xmlns=\"\">"
					+ (tgl1.isChecked() ? "True" : "False") + "</WaitForKeypad>");
		} else
			newXml += "<WaitForKeypad xmlns=\"\">" + (tgl1.isChecked() ? "True" : "False") + "</WaitForKeypad>";

		edit = (EditText) mContentView.findViewById(R.id.et_addcard_pin);
		if (newXml.indexOf("<Nip xmlns=\"\">") != -1) {
			String temp = newXml.substring(newXml.indexOf("<Nip xmlns=\"\">"));
			String oldStr = temp.substring(temp.indexOf("<Nip xmlns=\"\">"),
					temp.indexOf("</Nip>") + ("</Nip>").length());
			newXml = newXml.replace(oldStr, "<Nip xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</Nip>");
		} else if (newXml.indexOf("<Nip xmlns=\"\"/>") != -1) {
			newXml = newXml.replace("<Nip xmlns=\"\"/>", "<Nip xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</Nip>");
		} else
			newXml += "<Nip xmlns=\"\">" + escapeXml(edit.getText().toString()) + "</Nip>";

		// The info fields go back in order as CardInfo1 to CardInfo10, read from rows 0 to 9.
		LinearLayout layout = (LinearLayout) mContentView.findViewById(R.id.ll_addcard_cardinfo);
		for (int i = 0; i < 10; i++) {
			RelativeLayout cardinfo = (RelativeLayout) layout.getChildAt(i);
			EditText edit1 = (EditText) cardinfo.findViewById(R.id.et_cardinfo_right);
			if (newXml.indexOf("<CardInfo" + (i + 1) + " xmlns=\"\">") != -1) {
				String temp = newXml.substring(newXml.indexOf("<CardInfo" + (i + 1) + " xmlns=\"\">"));
				String oldStr = temp.substring(temp.indexOf("<CardInfo" + (i + 1) + " xmlns=\"\">"),
						temp.indexOf("</CardInfo" + (i + 1) + ">") + ("</CardInfo" + (i + 1) + ">").length());
				newXml = newXml.replace(oldStr, "<CardInfo" + (i + 1) + " xmlns=\"\">"
						+ escapeXml(edit1.getText().toString()) + "</CardInfo" + (i + 1) + ">");
			} else if (newXml.indexOf("<CardInfo" + (i + 1) + " xmlns=\"\"/>") != -1) {
				newXml = newXml.replace("<CardInfo" + (i + 1) + " xmlns=\"\"/>", "<CardInfo" + (i + 1) + " xmlns=\"\">"
						+ escapeXml(edit1.getText().toString()) + "</CardInfo" + (i + 1) + ">");
			} else
				newXml += "<CardInfo" + (i + 1) + " xmlns=\"\">" + escapeXml(edit1.getText().toString()) + "</CardInfo"
						+ (i + 1) + ">";
		}

		// Every Unchanged state in the empty namespace, the card's own included, becomes Modified,
		// so the server treats the whole card as changed.
		if (newXml.indexOf("<State xmlns=\"\">Unchanged</State>") != -1) {
			newXml = newXml.replace("<State xmlns=\"\">Unchanged</State>", "<State xmlns=\"\">Modified</State>");
		}

		newXml += "</Card>";
		return newXml;
	}

	/**
	 * Saves only if checkBeforeSave passes. An existing card's new photo is sent before the
	 * update, with no wait between the two. A new card's photo waits for onCardPosted, which
	 * provides the number to store it under.
	 */
	public void saveCard() {
		if (checkBeforeSave()) {
			if (isNew)
				addNewCard();
			else {
				if (needUpdatePhoto) {
					postPhoto(cardID);
				}
				updateCard();
			}
		}
	}

	/**
	 * The creation XML is sent with ID "0", whatever cardID holds.
	 */
	private void addNewCard() {
		String newXml = generateXMLForCreation();
		mListener.saveCard("0", newXml);
	}

	private void updateCard() {
		String newXml = generateXMLForModification();
		mListener.saveCard(cardID, newXml);
	}

	private void postPhoto(String cardID) {
		mListener.savePhoto(cardID, photoData, currentRotation);
	}

	/**
	 * Turns the preview by 90 degrees around its center in 10 ms. The fill settings keep it turned
	 * after the animation ends. Each animation starts from the stored angle, and the stored angle
	 * wraps: four taps go 0, 90, 180, 270, then animate from 270 to 360 and store 0. The bitmap
	 * itself is not changed, and the angle is sent with the photo.
	 */
	public void rotatePhoto() {
		ImageView imageView = (ImageView) mContentView.findViewById(R.id.iv_addcard_photo);
		float startDegree = currentRotation;
		RotateAnimation anim = new RotateAnimation(startDegree, startDegree + 90, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		currentRotation = (currentRotation + 90) % 360;
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(10);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		imageView.startAnimation(anim);
	}

	/**
	 * Position 0 on the type or badge spinner means None and stores "0". Position n stores the ID
	 * of entry n-1. The state spinner indexes listCardState directly, so that array must back its
	 * current adapter.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
		if (parent == btnCardtype) {
			if (position == 0)
				curCardtype = "0";
			else
				curCardtype = listCardType.get(position - 1).getCardTypeID();
		} else if (parent == btnBadge) {
			if (position == 0)
				curBadge = "0";
			else
				curBadge = listBadge.get(position - 1).getBadgeID();
		} else if (parent == btnCardState) {
			curCardState = listCardState[position];
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * Finds the row that owns the tapped detail button and starts the detail activity. It passes
	 * the site ID, site name, level ID and, when found, the level name. With no level chosen on
	 * that row, an alert asks for one instead. A button matching no row starts the activity
	 * without extras.
	 */
	public void openDetailAccessLevel(View v){
		boolean isOpen = true;
		Intent i = new Intent(getActivity(),DetailAccesslevelsActivity.class);
		for (int k = 0; k < gateLength; k++) {
			LinearLayout layout = (LinearLayout) layoutGateSite.getChildAt(k);
			if (layout != null) {
				ImageButton ibtn = (ImageButton) layout.findViewById(R.id.ib_addcard_down);
				if(ibtn==v){
					if(curAccessLevels.get(k).equals("")){
						isOpen = false;
					}
					i.putExtra("SiteID", listSites.get(k).getId());
					i.putExtra("SiteName", listSites.get(k).getName());
					i.putExtra("AccessLevelID", curAccessLevels.get(k));
					for(int p=0;p<listAccessLevels.get(k).size();p++){
						if(listAccessLevels.get(k).get(p).getId().equals(curAccessLevels.get(k))){
							i.putExtra("AccessLevelName", listAccessLevels.get(k).get(p).getName());
							break;
						}
					}
					break;
				}
			}
		}
		if(isOpen)
			startActivity(i);
		else
			Utils.showSimpleAlert(getActivity(), null, getResources().getString(R.string.msg_choose_accesslevel));
	}
	
	/**
	 * Finds the row of the tapped secondary button and opens the secondary editor, but only for a
	 * site whose object value is "19". The editor gets the site's access levels, the row index,
	 * the site ID, and that row's secondary list or null.
	 */
	public void openSecondaryView(View v){
		String tag = (String) v.getTag();
		int position = -1;
		for (int k = 0; k < gateLength; k++) {
			LinearLayout layout = (LinearLayout) layoutGateSite.getChildAt(k);
			if (layout != null) {
				ImageButton ibtn = (ImageButton) layout.findViewById(R.id.ib_addcard_down_sec);
				if(ibtn==v){
					position = k;
				}
			}
		}
		Log.i("CARD DETAIL!!!!", "Clicked "+position);
		if(position != -1){
			if(listSites.get(position).getObject().equals("19")){
				ArrayList<KTSecondaryAccessLevel> arr = null;
				if(listSecondaryLevels.size()>position)
					arr = listSecondaryLevels.get(position);
				mListener.openSecondarActivity(listAccessLevels.get(position), position, listSites.get(position).getId(), arr);
			}
		}
	}
	
	/**
	 * Stores the edited secondary levels for one site row. refreshSiteList has normally sized the
	 * list to the site count, so set is used. add(index, ...) needs index to equal the current
	 * size, otherwise ArrayList throws IndexOutOfBoundsException. The baseline is not rebuilt, so
	 * cardChanged sees the edit.
	 */
	public void refreshSecondaryLevels(ArrayList<KTSecondaryAccessLevel> levels, int index){
		if(listSecondaryLevels.size()<=index){
			listSecondaryLevels.add(index, levels);
		}else{
			listSecondaryLevels.set(index, levels);
		}
		for(int i = 0; i<levels.size(); i++){
			KTSecondaryAccessLevel level = levels.get(i);
			if(level != null){
				Log.i("CDEDCGHHHHHH",level.getSiteID()+" "+level.getAccesslevelID()+" "+level.getUseEndDate()+" "+level.getEndDate()+" "+level.getId()+" "+level.getState());
			}
		}
	}

	/**
	 * Observers added through addObserver. notifyObservers calls them in the order they were
	 * added.
	 */
	private ArrayList tabObserver = new ArrayList();

	@Override
	public void addObserver(IObserver o) {
		tabObserver.add(o);
	}

	@Override
	public void deleteObserver(IObserver o) {
		tabObserver.remove(o);
	}

	/**
	 * Calls refresh on each observer with this fragment. onCardPosted does this after an existing
	 * card is saved.
	 */
	@Override
	public void notifyObservers() {
		for (int i = 0; i < tabObserver.size(); i++) {
			IObserver o = (IObserver) tabObserver.get(i);
			o.refresh(this);
		}
	}
}
