/*
 * Draws a vertical picker: a grey band marks the middle row, the adapter's text for the current
 * item sits in it, and neighbouring rows are stacked above and below it, one itemHeight apart.
 * Touch drags build up in offset, which shifts every drawn row. Each whole itemHeight dragged
 * becomes a call to setCurrentItem, which reports the change to the listeners and redraws. Without
 * an adapter only the band is painted and touches pass through.
 */
package com.elvatix.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: shows the visible rows of its adapter around the current item, the current one
 * in the middle; a vertical drag moves the current item one row per row height dragged.
 */
public class WheelView extends View {

	private WheelAdapter adapter;
	private int currentItem = 0;
	/**
	 * Sets the measured height and, through onDraw, how many neighbouring rows are drawn.
	 */
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	/**
	 * Twice the text size in pixels; e.g. 18sp at density 2 gives 36px text and 72px rows.
	 */
	private final int itemHeight;
	// Drag distance not yet turned into an item change, in pixels.
	private float offset;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(Color.parseColor("#E6E6E6"));
		itemHeight = (int) (textSize * 2);
	}

	public void setViewAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the adapter is ignored; a change is reported to the changing listeners.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Iterates a copy, so a listener that adds another listener inside onChanged does not
			// break the loop.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) textPaint.measureText("00000") + getPaddingLeft() + getPaddingRight();
		// e.g. 5 rows of 72px plus 10px top and bottom padding asks for 380px; resolveSize then
		// fits that to the parent's spec.
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		// One row beyond visibleItems/2 on each side: with 5 visible, half is 3 and rows current-3
		// to current+3 are drawn, so a row sliding in during a drag is already painted.
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative, so this moves the baseline down by half the glyph height and centres
		// the text on y.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			textPaint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
			float y = centerY + (i - currentItem) * itemHeight + offset;
			canvas.drawText(text, centerX, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			offset = 0;
			// Keeps a scrolling parent from taking over the vertical drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings the earlier items into the middle.
			int steps = (int) (offset / itemHeight);
			if (steps != 0) {
				// Truncation keeps the remainder: with 72px rows an offset of 150 gives 2 steps,
				// leaves 6px, and moves the current item back by 2, clamped to the adapter's
				// range.
				offset -= steps * itemHeight;
				int target = Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem - steps));
				setCurrentItem(target);
			}
			// At the first or last item the drag cannot pull the list past its end, so the
			// leftover is dropped.
			if ((currentItem == 0 && offset > 0)
					|| (currentItem == adapter.getItemsCount() - 1 && offset < 0)) {
				offset = 0;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// There is no fling or settle animation: releasing snaps the rows back to their slots.
			offset = 0;
			invalidate();
			return true;
		default:
			return true;
		}
	}
}
