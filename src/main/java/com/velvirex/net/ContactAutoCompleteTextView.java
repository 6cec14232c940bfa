/*
 * An autocomplete field that filters on any input, even empty, keeps its item-click listener so
 * code can fire it directly, and can open its dropdown on demand.
 */
package com.velvirex.net;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class ContactAutoCompleteTextView extends AutoCompleteTextView {
	AdapterView.OnItemClickListener listener;
	
	public ContactAutoCompleteTextView(Context context) {
		super(context);
	}

	public ContactAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ContactAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean enoughToFilter() {
		return true;
	}
	
	public void triggerItemClick(TextView view) {
		this.setText("");
		// Clears the text first; the listener gets a null parent and position 0, so it must read
		// the contact from the view's tag.
		listener.onItemClick(null, view, 0, 0);
	}
	
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
		this.listener = listener;
	}
	
	public void DisplayDropDown() {
		try {
			if (this.isShown()) {
				performFiltering(this.getText(), 0);
				showDropDown();
			}
		} catch (Exception e) {}
	}
}
