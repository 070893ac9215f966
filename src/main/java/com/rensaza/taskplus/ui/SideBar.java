/*
 * Divides the padded height into 27 equal slots, one per letter. The same division is used both to
 * draw and to map a touch to a letter, so the two always agree. touchedIndex is the only touch
 * state: onTouchEvent changes it and onDraw reads it. The listener and overlay are told only when
 * it changes, not on every move.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rensaza.taskplus.R;

/**
 * Vertical letter index (A to Z, then #) beside a list sorted by letter. While a finger is on it,
 * the bar gets the sidebar_background, the letter under the finger is reported to the listener
 * each time it changes and shown in the overlay TextView; lifting the finger hides the overlay.
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", "#" };

	/**
	 * Grey for idle letters, blue for the touched one.
	 */
	private static final int COLOR_NORMAL = Color.rgb(0x55, 0x55, 0x55);
	private static final int COLOR_TOUCHED = Color.rgb(0x33, 0x99, 0xff);

	private OnTouchingLetterChangedListener listener;
	private TextView overlay;
	private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Index of the letter under the finger, -1 while the bar is not touched. */
	private int touchedIndex = -1;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/** The TextView that shows the touched letter in large while the bar is touched. */
	public void setTextView(TextView textView) {
		this.overlay = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return;
		}
		float slot = height / (float) LETTERS.length;
		// At most 12 sp, and smaller when the bar is too short. For example, 270 px gives 10 px
		// slots and text of at most 8.5 px.
		float textSize = Math.min(12 * getResources().getDisplayMetrics().scaledDensity, slot * 0.85f);
		letterPaint.setTextSize(textSize);
		letterPaint.setTextAlign(Paint.Align.CENTER);
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		Paint.FontMetrics fm = letterPaint.getFontMetrics();
		// Puts the text's vertical middle on the middle of its slot.
		float baselineOffset = -(fm.ascent + fm.descent) / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			boolean touched = i == touchedIndex;
			letterPaint.setColor(touched ? COLOR_TOUCHED : COLOR_NORMAL);
			letterPaint.setFakeBoldText(touched);
			float centerY = getPaddingTop() + slot * i + slot / 2f;
			canvas.drawText(LETTERS[i], centerX, centerY + baselineOffset, letterPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setBackgroundResource(R.drawable.sidebar_background);
			int index = letterIndexAt(event.getY());
			if (index != touchedIndex) {
				touchedIndex = index;
				// letterIndexAt clamps its result, so the index is always valid here.
				String letter = LETTERS[index];
				if (overlay != null) {
					overlay.setText(letter);
					overlay.setVisibility(View.VISIBLE);
				}
				if (listener != null) {
					listener.onTouchingLetterChanged(letter);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			// Reset to -1 so the next touch is reported again, even on the same letter.
			touchedIndex = -1;
			if (overlay != null) {
				overlay.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		default:
			// Other actions, such as a second finger, go to View's own handling.
			return super.onTouchEvent(event);
		}
	}

	/** The letter slot at y; a finger above or below the bar counts as the first or last letter. */
	private int letterIndexAt(float y) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			// While there is no height yet, every touch maps to A.
			return 0;
		}
		// For example, at 540 px high with no padding, y 100 gives 100 / 540 * 27 = 5, the letter
		// F.
		int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
		// Clamping is needed because MOVE keeps reporting after the finger leaves the bar, with y
		// below 0 or past the height.
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		return index;
	}
}
