/*
 * Vertical wheel picker: shows the given number of the adapter's items around the current one,
 * and a vertical drag moves the current item, one item per item height dragged.
 */
package com.dorvaza.picker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvaza.picker.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one child view per visible slot and throws them all away and rebuilds them from the
 * adapter whenever the adapter, the visible count or the current item changes. Touch drags turn
 * vertical distance into item steps.
 */
public class WheelView extends LinearLayout {

	private WheelViewAdapter viewAdapter;
	/**
	 * Each side of the current item shows visibleItems / 2 slots. With 5 there are two above and
	 * two below; with 4 there are still 2 per side, so 5 views.
	 */
	private int visibleItems = 5;
	private int currentItem = 0;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/**
	 * This flag and the three drag fields after it are set on ACTION_DOWN. Moves are measured from
	 * dragStartY, not from the last event, so the index follows the total distance dragged.
	 */
	private boolean isScrollingPerformed;
	private float dragStartY;
	private int dragStartItem;
	private int dragItemHeight;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		buildItems();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		buildItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items leaves the wheel as it is. */
	public void setCurrentItem(int index) {
		// An equal index returns before the rebuild, so listeners hear only real changes. A drag
		// that stays inside one item does not rebuild on every move.
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()
				|| index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		buildItems();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	private void buildItems() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		// Indices below 0 or past the last item get null from an adapter such as
		// AbstractWheelTextAdapter, so an empty item fills the slot. For example, current 0 with 5
		// visible runs i from -2 to 2, and the first two slots are blank.
		for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
			View item = viewAdapter.getItem(i, null, this);
			addView(item != null ? item : viewAdapter.getEmptyItem(null, this));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAdapter == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragStartY = event.getY();
			dragStartItem = currentItem;
			// The height is read once per gesture. getItemHeight gives 1 when no child is laid
			// out, which avoids a division by zero but then makes each pixel one step.
			dragItemHeight = getItemHeight();
			// Keeps an enclosing scrolling parent from taking the move events of this gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrollingPerformed) {
				isScrollingPerformed = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			// Dragging up brings the next items in.
			int steps = (int) ((dragStartY - event.getY()) / dragItemHeight);
			// Casting truncates toward zero. With start item 3 and height 40, a 130 px drag up
			// gives 3 steps and index 6, clamped to count - 1. A 30 px drag down gives -0.75, so 0
			// steps and no change.
			int index = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, dragStartItem + steps));
			setCurrentItem(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Finished is sent only after a started, so a tap without a move sends neither.
			if (isScrollingPerformed) {
				isScrollingPerformed = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		// Returning true keeps the later MOVE and UP events of the gesture coming to this view.
		return true;
	}

	private int getItemHeight() {
		View item = getChildAt(0);
		return item != null && item.getHeight() > 0 ? item.getHeight() : 1;
	}
}
