/*
 * Captures a touch pattern over a set of ball ImageViews. Each touch point is painted as a blurred
 * white circle into an offscreen bitmap that onDraw copies to the screen. While the finger is
 * down, every ball under it turns blue and its list index is appended to passage, which is passed
 * through Utils.removeDuplicates on ACTION_UP. onSizeChanged creates the bitmap and canvas, clear
 * erases both drawing and passage, and setArrBalls must be called before the first touch.
 */
package com.belrinex.kantech2in1.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.utils.Utils;

import java.util.ArrayList;

public class MyView extends View {
	static final String TAG = "MyView";

	/**
	 * Both this and mCanvas stay null until the first onSizeChanged, and every draw step checks
	 * for that.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private final Rect mRect = new Rect();
	private final Paint mPaint;

	/**
	 * Last painted point; onTrackballEvent offsets its relative motion from it.
	 */
	private int mCurX;
	private int mCurY;
	private float mCurPressure;
	private float mCurSize;
	private int mCurWidth;
	private boolean mCurDown;

	ArrayList<ImageView> arrBalls;
	/**
	 * One index per ball hit, e.g. touching balls 0, 4 and 8 gives "048"; an index of 10 or more
	 * adds two characters.
	 */
	String passage = "";

	public MyView(Context c) {
		super(c);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 255, 255, 255);

		// A blur radius of 8 px gives the painted circles soft edges.
		BlurMaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		mPaint.setMaskFilter(mBlur);
	}

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 255, 255, 255);

		BlurMaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		mPaint.setMaskFilter(mBlur);

	}

	public String getPassage() {
		return passage;
	}

	public void setArrBalls(ArrayList<ImageView> arr) {
		arrBalls = arr;
	}

	public void clear() {
		if (mCanvas != null) {
			mPaint.setARGB(255, 0, 0, 0);

			mCanvas.drawPaint(mPaint);
			invalidate();
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		clearPassage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bitmap only grows: each side keeps the larger of old and new size, e.g. 480x800
		// followed by 800x480 yields 800x800.
		int curW = mBitmap != null ? mBitmap.getWidth() : 0;
		int curH = mBitmap != null ? mBitmap.getHeight() : 0;
		if (curW >= w && curH >= h) {
			return;
		}

		if (curW < w)
			curW = w;
		if (curH < h)
			curH = h;

		Bitmap newBitmap = Bitmap
				.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);
		if (mBitmap != null) {
			newCanvas.drawBitmap(mBitmap, 0, 0, null);
		}
		mBitmap = newBitmap;
		newCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		mCanvas = newCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball moves are relative, so each sample is scaled by the event's precision and
		// added to the last painted point; drawing is forced on and the previous down state is
		// restored afterwards.
		final boolean oldDown = mCurDown;
		mCurDown = true;
		final int N = event.getHistorySize();
		final int baseX = mCurX;
		final int baseY = mCurY;
		final float scaleX = event.getXPrecision();
		final float scaleY = event.getYPrecision();
		for (int i = 0; i < N; i++) {
			final float sx = baseX + event.getHistoricalX(i) * scaleX;
			final float sy = baseY + event.getHistoricalY(i) * scaleY;
			drawPoint(sx, sy, event.getHistoricalPressure(i),
					event.getHistoricalSize(i));
		}
		final float sx = baseX + event.getX() * scaleX;
		final float sy = baseY + event.getY() * scaleY;
		drawPoint(sx, sy, event.getPressure(), event.getSize());
		mCurDown = oldDown;
		return true;
	}

	public void clearPassage() {
		passage = "";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();

		// Only DOWN and MOVE paint; other actions still move mCurX and mCurY without drawing.
		mCurDown = action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE;
		final int N = event.getHistorySize();
		for (int i = 0; i < N; i++) {
			float sx = event.getHistoricalX(i);
			float sy = event.getHistoricalY(i);
			drawPoint(sx, sy, event.getHistoricalPressure(i),
					event.getHistoricalSize(i));
		}
		final float sx = event.getX();
		final float sy = event.getY();
		drawPoint(sx, sy, event.getPressure(), event.getSize());

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			String s = "You click at x = " + event.getX() + " and y = "
					+ event.getY();
			// append the index of every ball under the finger
			for (int i = 0; i < arrBalls.size(); i++) {
				ImageView imgV = arrBalls.get(i);
				// Strict comparisons, so a touch exactly on a ball's edge does not count; repeated
				// hits during a drag append the index again.
				if (event.getX() > imgV.getLeft()
						&& event.getX() < imgV.getRight()
						&& event.getY() > imgV.getTop()
						&& event.getY() < imgV.getBottom()) {
					imgV.setImageResource(R.drawable.ic_bigball_blue);
					passage += arrBalls.indexOf(imgV);

				}

			}

			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// An empty passage skips the duplicate removal.
			if (!passage.equalsIgnoreCase("")) {
				passage = Utils.removeDuplicates(passage);

			}
			return true;
		}
		return true;
	}

	private void drawPoint(float x, float y, float pressure, float size) {
		mCurX = (int) x;
		mCurY = (int) y;
		mCurPressure = pressure;
		mCurSize = size;
		// getWidth() / 3 is integer division, e.g. size 0.1 on a 600 px view gives 0.1 * 200 = 20
		// px, raised to at least 1.
		mCurWidth = (int) (mCurSize * (getWidth() / 3));
		if (mCurWidth < 1) {
			mCurWidth = 1;
		}

		if (mCurDown && mBitmap != null) {
			// Pressure sets the alpha, e.g. 0.5 gives 127, so lighter touches paint fainter
			// circles.
			final int pressureLevel = (int) (mCurPressure * 255);
			mPaint.setARGB(pressureLevel, 255, 255, 255);
			mCanvas.drawCircle(mCurX, mCurY, mCurWidth, mPaint);
			// Only the circle's bounding box plus a 2 px margin is invalidated, not the whole
			// view.
			mRect.set(mCurX - mCurWidth - 2, mCurY - mCurWidth - 2, mCurX
					+ mCurWidth + 2, mCurY + mCurWidth + 2);
			invalidate(mRect);
		}
	}
}
