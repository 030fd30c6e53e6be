/*
 * Callbacks for when a wheel starts scrolling and when it stops.
 */
package com.dorvaza.picker.widget;

public interface OnWheelScrollListener {

	public void onScrollingStarted(WheelView wheel);

	public void onScrollingFinished(WheelView wheel);

}
