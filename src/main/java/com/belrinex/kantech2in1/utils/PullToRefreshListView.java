/*
 * Keeps a four-value state in mState, which only setState changes, and redraws the header's label,
 * arrow and progress bar from it on each change. A touch move chooses between pull and release by
 * comparing the drag distance with the header height. Lifting the finger then either calls
 * refresh() or falls back to tap, and a click on the header also calls refresh(). The owner must
 * call onRefreshComplete when its work ends, because nothing else leaves the refreshing state.
 */
package com.belrinex.kantech2in1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrinex.kantech2in1.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView whose first row is the pull_to_refresh_header. Pulled down at the top of the list and
 * released past the header's height, or tapped, it says it is refreshing and calls the
 * OnRefreshListener; onRefreshComplete() puts it back.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private LinearLayout mHeader;
	private TextView mText;
	private TextView mUpdatedAt;
	private ImageView mImage;
	private ProgressBar mProgress;
	private int mState = TAP_TO_REFRESH;
	/**
	 * The Y of the last ACTION_DOWN; each move measures its drag distance from this point.
	 */
	private float mDownY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);
		mImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState != REFRESHING) {
					refresh();
				}
			}
		});
		// The header is row 0 of the list, which is why a pull counts only while
		// getFirstVisiblePosition() is 0.
		addHeaderView(mHeader);
		// Applies the starting label and visibilities; the field default alone would leave the
		// views as they were inflated.
		setState(TAP_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		if (mState == REFRESHING) {
			// The time stamp changes only when a refresh really ran, so calling this in any other
			// state just resets the header.
			mUpdatedAt.setText(DateFormat.getDateTimeInstance().format(new Date()));
			mUpdatedAt.setVisibility(View.VISIBLE);
		}
		setState(TAP_TO_REFRESH);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: with a 60 px header, a finger going from y=100 to y=190 gives pulled=90 >
			// 60, so release-to-refresh; at y=140 it gives 40, so pull-to-refresh.
			float pulled = event.getY() - mDownY;
			if (mState != REFRESHING && getFirstVisiblePosition() == 0 && pulled > 0) {
				setState(pulled > mHeader.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mState == RELEASE_TO_REFRESH) {
				refresh();
			} else if (mState == PULL_TO_REFRESH) {
				// The finger came up before the header height was passed, so the pull is dropped
				// without a refresh.
				setState(TAP_TO_REFRESH);
			}
			break;
		}
		// Every touch is also passed on, so the list still scrolls and handles clicks as usual.
		return super.onTouchEvent(event);
	}

	private void refresh() {
		// The state is set before the listener runs, so an onRefreshComplete called inside
		// onRefresh ends in tap-to-refresh and is not overwritten.
		setState(REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private void setState(int state) {
		mState = state;
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mImage.setVisibility(state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		// The arrow turns 180 degrees once letting go would start a refresh.
		mImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		if (state == TAP_TO_REFRESH) {
			mText.setText(R.string.pull_to_refresh_tap_label);
		} else if (state == PULL_TO_REFRESH) {
			mText.setText(R.string.pull_to_refresh_pull_label);
		} else if (state == RELEASE_TO_REFRESH) {
			mText.setText(R.string.pull_to_refresh_release_label);
		} else {
			mText.setText(R.string.pull_to_refresh_refreshing_label);
		}
	}
}
