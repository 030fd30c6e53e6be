/*
 * Text-only item source giving strings by index, the count, and the maximum length.
 */
package com.dorvaza.picker.widget;

public interface WheelAdapter {

	String getItem(int index);

	int getItemsCount();

	int getMaximumLength();

}
