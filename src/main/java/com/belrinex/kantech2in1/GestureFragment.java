/*
 * Runs the pattern-lock screen in two modes chosen by startGesturePage. In create mode the user
 * draws a pattern, confirms it, then draws it again to match. In verify mode the drawing is
 * compared with the stored one. MyView supplies the drawn pattern as a string of ball digits,
 * which is kept under the key "passage" in the private "LoginInfos" shared preferences. initView
 * wires the buttons and the nine ball images on every resume or page start, and results go back
 * through GestureFragmentListener, which onAttach requires the host activity to implement.
 */
package com.belrinex.kantech2in1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrinex.kantech2in1.login.MyView;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;

public class GestureFragment extends Fragment{


	View mContentView;
	TextView textTitle ;
	GestureFragmentListener mListener;
	static final String TAG = "GestureActivity";
	String passage;
	/**
	 * In create mode, this is true while the first drawing is awaited and false once that drawing
	 * is saved and a repeat is expected.
	 */
	boolean isFirstTime;
	MyView mView;
	ArrayList<ImageView> arrBalls;
	/**
	 * Set by startGesturePage; the initView run from onResume uses the last value, which is false
	 * before any call.
	 */
	boolean isCreate;

	/**
	 * Raised only by showRetryDialog and passed to gestureDismatched, so it counts the retry
	 * dialogs this instance has shown.
	 */
	int failTimes = 0;

	/**
	 * Throws a ClassCastException at once if the host activity does not implement
	 * GestureFragmentListener, which receives every match result.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (GestureFragmentListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener!");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only inflates the layout; initView does the view wiring when it runs from onResume or
	 * startGesturePage.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.gesture_view, null);


		return mContentView;
	}

	private void initView(){
		Resources res = getResources();


		// These are reset so that a resumed or restarted page begins the create flow from its
		// first drawing.
		isFirstTime = true;
		passage = "";

		textTitle  = (TextView) mContentView.findViewById(R.id.tv_navbar2);
		if (isCreate) {
			textTitle.setText(res.getString(R.string.create_gesture));
		} else {
			textTitle.setText(res.getString(R.string.verify_gesture));
		}
		Button btnRedo = (Button) mContentView.findViewById(R.id.btn_gest_redo);
		Button btnConfirm = (Button) mContentView.findViewById(R.id.btn_gest_confirm);

		btnRedo.setVisibility(View.VISIBLE);
		btnRedo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearGesture();
			}
		});

		btnConfirm.setVisibility(View.VISIBLE);

		// In demo mode the confirm button is greyed out, and its click handler below does nothing.
		if (StaticDatas.isDemoMode) {
			btnConfirm.setBackgroundResource(R.drawable.bg_btngrey_off);
		} else {
			btnConfirm.setBackgroundResource(R.drawable.bg_btn_blue);
		}

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!StaticDatas.isDemoMode) {

					if (isCreate) {
						// The first confirm stores the drawing and clears the board for a repeat;
						// the second confirm compares the repeat with the stored drawing.
						if (isFirstTime) {
							saveGesturePassage();
							isFirstTime = false;

							clearGesture();

							textTitle.setText(getResources().getString(R.string.verify_gesture));

						} else {
							String passOriginal = retrieveGesturePassage();
							passage = mView.getPassage();


							if (passOriginal.equals(passage)) {
								mListener.gestureMatched();

							} else {
								// On a mismatch, dismissing the alert removes the stored drawing
								// and restarts creation from the first step.
								Utils.showSimpleAlert(getActivity(), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										isFirstTime = true;
										clearGesture();
										deleteGesturePassage();
										textTitle.setText(getResources().getString(R.string.create_gesture));

									}
								}, null, getResources().getString(R.string.msg_gesture_dismatch));
							}
						}
					} else {
						String passOriginal = retrieveGesturePassage();
						passage = mView.getPassage();


						if (passOriginal.equals(passage)) {

							mListener.gestureMatched();

						} else {
							// The host receives the current retry count, which only
							// showRetryDialog raises.
							mListener.gestureDismatched(failTimes);
						}

					}
				}
			}
		});

		mView = (MyView) mContentView.findViewById(R.id.custom_view);

		// The ball images are added in id order 0 to 8, so each list index equals the digit that
		// clearGesture reads from the passage.
		arrBalls = new ArrayList<ImageView>();
		ImageView imgV0 = (ImageView) mContentView.findViewById(R.id.iv_gest_0);
		ImageView imgV1 = (ImageView) mContentView.findViewById(R.id.iv_gest_1);
		ImageView imgV2 = (ImageView) mContentView.findViewById(R.id.iv_gest_2);
		ImageView imgV3 = (ImageView) mContentView.findViewById(R.id.iv_gest_3);
		ImageView imgV4 = (ImageView) mContentView.findViewById(R.id.iv_gest_4);
		ImageView imgV5 = (ImageView) mContentView.findViewById(R.id.iv_gest_5);
		ImageView imgV6 = (ImageView) mContentView.findViewById(R.id.iv_gest_6);
		ImageView imgV7 = (ImageView) mContentView.findViewById(R.id.iv_gest_7);
		ImageView imgV8 = (ImageView) mContentView.findViewById(R.id.iv_gest_8);

		arrBalls.add(imgV0);
		arrBalls.add(imgV1);
		arrBalls.add(imgV2);
		arrBalls.add(imgV3);
		arrBalls.add(imgV4);
		arrBalls.add(imgV5);
		arrBalls.add(imgV6);
		arrBalls.add(imgV7);
		arrBalls.add(imgV8);

		mView.setArrBalls(arrBalls);

	}

	private void clearGesture() {
		passage = mView.getPassage();

		// reset every ball of the drawn path back to grey
		for (int i = 0; i < passage.length(); i++) {
			// Each character of the passage is one ball index; for example, "042" greys balls 0, 4
			// and 2.
			String indexstring = passage.substring(i, i + 1);
			int index = Integer.parseInt(indexstring);
			arrBalls.get(index).setImageResource(R.drawable.ic_bigball_grey);
		}
		passage = "";
		mView.clear();
		Log.i(TAG, "passage = " + passage);
	}

	/**
	 * Writes the current drawing with commit, which returns whether the write succeeded.
	 */
	private boolean saveGesturePassage() {
		passage = mView.getPassage();

		SharedPreferences sp = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("passage", passage);
		return ed.commit();
	}

	private String retrieveGesturePassage() {
		SharedPreferences sp = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		String pass = sp.getString("passage", "");
		return pass;
	}

	private boolean deleteGesturePassage() {
		SharedPreferences sp = getActivity().getSharedPreferences("LoginInfos", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove("passage");
		return ed.commit();
	}

	/**
	 * Counts this failure, then shows an alert whose OK button clears the board for another try.
	 */
	public void showRetryDialog() {
		failTimes++;
		Resources res = getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

		alertDialog.setMessage(res.getString(R.string.msg_gesture_notvalid)); 

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clearGesture();
			}
		});

		alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		initView();
	}
	
	/**
	 * The mode is set before initView so the title shows create or verify correctly; the ball area
	 * is sized afterwards.
	 */
	public void startGesturePage(boolean ifCreate){
		isCreate = ifCreate;
		initView();
		
		DisplayMetrics metrics = mListener.getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		
		// On a portrait tablet of 800x1280, reduceViewSize(1280, 800) gives a 560x640 area. In
		// landscape at 1280x800, the swapped arguments give the same 560x640, so the area keeps
		// one size in both orientations.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& StaticDatas.isTabletDevice) {
			reduceViewSize(height, width);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& StaticDatas.isTabletDevice) {
			reduceViewSize(width, height);
		} else {
			// Phones are locked to portrait and keep the layout's own size for the ball area.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Sizes the ball group to 70% of the width argument and 50% of the height argument, centred in
	 * its parent.
	 */
	private void reduceViewSize(int height, int width){		
		RelativeLayout layout = (RelativeLayout) mContentView.findViewById(R.id.rl_gest_groupbutton);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (width * 0.70), (int) (height * 0.50));
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.setLayoutParams(params);

	}

	public interface GestureFragmentListener {

		public void gestureMatched();

		public void gestureDismatched(int failTime);

		public DisplayMetrics getDisplayMetrics();

	}


}
