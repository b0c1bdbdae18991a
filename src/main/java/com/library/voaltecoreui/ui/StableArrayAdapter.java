package com.library.voaltecoreui.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Provides stable id array adapter backed by a list of items
 * 
 * 
 * 
 */
public abstract class StableArrayAdapter<T> extends BaseAdapter {

	protected LayoutInflater layoutInflater;
	/**
	 * Maps each item to its position, used as the item id
	 */
	protected LinkedHashMap<T, Integer> dataSet;
	
	private Context context;
	private List<T> objects;

	/**
	 * Constructor
	 *
	 * @param context
	 *            application context for creating layout inflater
	 * @param objects
	 *            data set to be used
	 */
	public StableArrayAdapter(Context context, List<T> objects) {
		// The context must provide the layout inflater service.
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dataSet = new LinkedHashMap<T, Integer>();
		this.context = context;
		this.objects = objects;

		refresh();
	}

	@Override
	public long getItemId(int position) {
		long itemId = -1;

		// Equal items share one map key holding the last index, so dataSet can be smaller than the
		// list. For [a, b, a], item a gets id 2 at position 0.
		if (position >= 0 && position < dataSet.size()) {
			T item = getItem(position);
			itemId = dataSet.get(item);
		}

		return itemId;
	}

	@Override
	public int getCount() {
		// The count is read from the list directly. Changes made without refresh() appear in the
		// count but not in the ids.
		return objects.size();
	}

	@Override
	public T getItem(int position) {
		return objects.get(position);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	abstract public boolean isCellDraggable(int position);

	/**
	 * Removes passed item from the list
	 *
	 * @param cItem
	 *            item to remove
	 */
	public void remove(T cItem) {
		// This removes the first equal item. Ids are positions, so every later item gets a new id.
		objects.remove(cItem);
		refresh();
	}

	/**
	 * Refresh current data set by repopulating the ids and notify adapter
	 * change for changes
	 */
	public void refresh() {
		dataSet.clear();

		for (int i = 0; i < objects.size(); i++) {
			dataSet.put(objects.get(i), i);

		}

		notifyDataSetChanged();
	}

	/**
	 * Replace the backing list with an external one and update the current dataset
	 *
	 * @param newList
	 *            New list to use
	 */
	public void updateDataSet(ArrayList<T> newList) {
		// The list is kept by reference. Later changes made outside the adapter need refresh().
		objects = newList;
		refresh();
	}
}
