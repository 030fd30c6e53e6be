/*
 * Callback given the wheel and the index of the clicked item.
 */
package com.dorvaza.picker.widget;

public interface OnWheelClickedListener {
	
	public void onItemClicked(WheelView wheel, int itemIndex);

}
