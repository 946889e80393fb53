/*
 * Lists CustomArraylist items, showing each item's getDoc() text in a previousrolelist row. The
 * item object is stored as the tag of the row's delete ImageView, so a click handler can read
 * which entry it belongs to. getView inflates a new row on every call instead of reusing
 * convertView, and it overwrites the shared holder field each time.
 */
package com.torbetro.sbm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<CustomArraylist> {
	Context context;
	int layoutResourceId;
	/**
	 * This is the same list passed to the superclass, and getCount and getItem read it directly.
	 */
	public ArrayList<CustomArraylist> items;
	Holder holder;
	
	public CustomAdapter(Context context,int previousrolelist,ArrayList<CustomArraylist> m_orders) {
		super(context, previousrolelist,m_orders);
		this.items=m_orders;
		this.context=context;
		

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CustomArraylist getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 holder = new Holder();
		holder.order = items.get(position);
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflate.inflate(R.layout.previousrolelist, null);
		
		if (holder.order != null) 
		{

			holder.documentdetails = (TextView) convertView.findViewById(R.id.select_item);
		
			holder.deletedoc=(ImageView)convertView.findViewById(R.id.deleteID);

		}
		// The holder is attached as the row's tag even though rows are never reused here.
		convertView.setTag(holder);
		setupItems(holder);
		return convertView;
		
	}

	private void setupItems(Holder holder) {
		
		holder.order.getDoc();
	holder.documentdetails.setText(holder.order.getDoc());
	// Tagging the delete icon with the item lets its listener find which entry to act on.
	holder.deletedoc.setTag(holder.order);
	
	}
	
	class Holder 
	{
		CustomArraylist order;
		TextView documentdetails;
		ImageView deletedoc;
	}
}
