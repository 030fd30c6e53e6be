/*
 * Base for wheel adapters whose items are texts: each item inflates the given layout (or reuses
 * the view it is given) and puts getItemText into its text view.
 */
package com.dorvaza.picker.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected LayoutInflater inflater;
	protected int itemResourceId;
	// 0 means the item layout itself is the text view.
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
		getTextView(view).setText(getItemText(index));
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
		getTextView(view).setText("");
		return view;
	}

	private TextView getTextView(View view) {
		return (TextView) (itemTextResourceId == 0 ? view : view.findViewById(itemTextResourceId));
	}

	// The items never change, so there is nothing to tell an observer.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
