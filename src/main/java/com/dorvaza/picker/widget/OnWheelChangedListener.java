/*
 * Callback given the wheel with its previous and new values after a change.
 */
package com.dorvaza.picker.widget;

public interface OnWheelChangedListener {

	public void onChanged(WheelView wheel, int oldValue, int newValue);
	
}
