/*
 * Supplies contacts to a ContactAutoCompleteTextView, filtering a private copy of the list by
 * case-insensitive substring of the full name and skipping ids in ignoredList. When nothing
 * matches, the filter yields one placeholder with id "NEWContact" built from the typed text, shown
 * as a create-contact row. getView underlines the typed text in each name, and when a single real
 * contact matches exactly it empties the list and fires the text view's item click for that
 * contact.
 */
package com.velvirex.net;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactArrayAdapter extends ArrayAdapter<User.Contact> {
	/**
	 * Lowercased text of the last published filter; "~x~" marks that none has been published yet.
	 */
	String lastFilter = "~x~";
	Context context;
	/**
	 * Ids left out of results; checked on every filter pass, so changes take effect on the next
	 * pass.
	 */
	public List<String> ignoredList = new ArrayList<String>();
	
	List<User.Contact> contacts;
	List<User.Contact> filtered;
	
	ContactAutoCompleteTextView textView;
	
	public ContactArrayAdapter(Context context, int layoutResourceId, ArrayList<User.Contact> items, ContactAutoCompleteTextView textView)  {
		// The base class gets no list, so the count and the items come only from the overrides
		// that read filtered.
		super(context, layoutResourceId);
	    this.contacts = new ArrayList<User.Contact>(items);
	    this.filtered = new ArrayList<User.Contact>(items);
	    this.context = context;
	    this.textView = textView;
	}

	@Override
	public int getCount() {
	    return filtered.size();
	}

	@Override
	public User.Contact getItem(int index) {
		return filtered.get(index);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
		Filter myFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				// Create our filtered list
		        FilterResults results = new FilterResults();
				ArrayList<User.Contact> newValues = new ArrayList<User.Contact>();
				
				// An empty constraint is contained in every name, so it lists every contact not
				// ignored.
				String search = constraint.toString().toLowerCase(Locale.US);
				for (int i = 0; i < contacts.size(); i++) {
					User.Contact item = contacts.get(i);
					
					if (ignoredList.contains(item.id)) {
						continue;
					}
					
					if (item.GetFullName().toLowerCase(Locale.US).contains(search)) {
						newValues.add(item);
					}
				}
				
				if (newValues.isEmpty()) {
					User.Contact newContact = new User.Contact();
					newContact.id = "NEWContact";
					
					// Splits the typed text at the first space: "Ann Lee Smith" gives first name
					// "Ann" and last name "Lee Smith", and "Ann" gives an empty last name.
					String[] nameSplit = constraint.toString().split(" ", 2);
					newContact.firstName = nameSplit[0];
					newContact.lastName = (nameSplit.length == 1) ? "" : nameSplit[1];
					
					newValues.add(newContact);
				}

		        // Set and return
				results.values = newValues;
		        results.count = newValues.size();
		        
				return results;
			}
	 
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// Refresh
				filtered = (ArrayList<User.Contact>) results.values;
				ContactArrayAdapter.this.notifyDataSetChanged();

				// On the first publish the list is also invalidated, not just marked changed.
				if (lastFilter.equals("~x~")) {
					ContactArrayAdapter.this.notifyDataSetInvalidated();
				}
				
				lastFilter = constraint.toString().toLowerCase(Locale.US);
			}
		};
		
		return myFilter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    
	    TextView view;
	    if (convertView != null) {
	    	view = (TextView) convertView;
	    } else {
	    	view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	    	view.setTextColor(context.getResources().getColor(R.color.black));
	    }

	    User.Contact contact = this.getItem(position);
	    String contactName = contact.GetFullName();
	    
	    if (contact.id.equals("NEWContact")) {
	    	// A placeholder built from empty text reads "Create new contact"; otherwise the row
	    	// quotes the typed name.
	    	if (contactName.equals("")) {
	    		contactName = "Create new contact";
	    	} else {
	    		contactName = "Create contact \"" + contactName + "\"";
	    	}
	    }
	    
	    // Underline
	    SpannableString content = new SpannableString(contactName);
	    // Underlines the first match of the filter; for example, "Ann Lee" with filter "lee" gets
	    // a span over characters 4 to 7.
	    int subPosition = contactName.toLowerCase(Locale.US).indexOf(lastFilter);
	    if (subPosition != -1) {
	    	content.setSpan(new UnderlineSpan(), subPosition, subPosition + lastFilter.length(), 0);
	    }
	    
	    view.setText(content);
	    // Stores the contact as the view's tag for the item-click listener to read.
	    view.setTag(contact);
	    
	    // An exact match on a single existing contact selects it right away
	    if (filtered.size() == 1 && !filtered.get(0).id.equals("NEWContact") && filtered.get(0).GetFullName().toLowerCase(Locale.US).equals(lastFilter)) {
	    	// The list is emptied before the click so the dropdown shows nothing afterwards.
	    	filtered.clear();
	    	notifyDataSetChanged();
	    	textView.triggerItemClick(view);
	    }
	    
	    return view;
	}
}
