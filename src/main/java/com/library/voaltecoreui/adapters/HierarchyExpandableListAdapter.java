/*
 * Shows buildings as expandable groups with their units as children. The building list fixes group
 * order, and each building's units come from a map keyed by building name. The constructor and
 * update sort each unit list in place, case-insensitively, so the caller's lists are reordered
 * too. update replaces both sources and then notifies the list. Group rows show an expand
 * indicator, the building name and a pluralised unit count.
 */
package com.library.voaltecoreui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.voaltecoreui.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

public class HierarchyExpandableListAdapter extends BaseExpandableListAdapter {

	LayoutInflater mInflater;
	private ArrayList<String> buildings;
	/**
	 * Maps each building name to its sorted unit names; initialised here and rebuilt by update.
	 */
	private Hashtable<String, ArrayList<String>> hierarchyData = new Hashtable<String, ArrayList<String>>();
    /**
     * Group row kinds returned by getGroupType: a unit-style row when the map is null, else a
     * building row with indicator and count.
     */
    public static final int CONST_UNIT_GROUP = 0;
    public static final int CONST_BUILDING_GROUP = 1;
    
    private Context context;

	public HierarchyExpandableListAdapter(Context c, Hashtable<String, ArrayList<String>> data, ArrayList<String> array) {

        for (Map.Entry<String, ArrayList<String>> entry : data.entrySet()) {
            ArrayList<String> values = entry.getValue();
            Collections.sort(values, new CaseInsensitiveComparator());
            hierarchyData.put(entry.getKey(), values);
        }


		buildings = array;
        context = c;
		mInflater = LayoutInflater.from(c);

	}

    /**
     * Orders by compareToIgnoreCase, so "apple" sorts before "Banana" even though plain compareTo
     * puts uppercase first.
     */
    public static class CaseInsensitiveComparator implements Comparator<String>, Serializable
    {
        private static final long serialVersionUID = 5202783296665228145L;

        public int compare(String object1, String object2)
        {
                return object1.compareToIgnoreCase(object2);
        }
    }
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up the group's building name, then indexes into that building's sorted unit list.
		return hierarchyData.get(buildings.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the positions themselves, which hasStableIds reports as stable.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A building with no map entry has 0 children.
		return hierarchyData.get(buildings.get(groupPosition)) == null ? 0 : hierarchyData.get(buildings.get(groupPosition)).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Inflates a new row on every call and does not use convertView.
		View rowView = mInflater.inflate(R.layout.list_item_child_row, null);
		TextView tvView = (TextView) rowView.findViewById(R.id.unit_name);
		tvView.setText(getChild(groupPosition, childPosition).toString());
		return rowView;
	}

	@Override
	public String getGroup(int groupPosition) {
		return buildings.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return buildings.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
        // Depends only on whether the map is null, so every group gets the same type.
        return hierarchyData == null ? CONST_UNIT_GROUP : CONST_BUILDING_GROUP;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView;
        if (getGroupType(groupPosition) ==  CONST_UNIT_GROUP) {
            rowView = mInflater.inflate(R.layout.list_item_child_row, null);
        } else {
            rowView = mInflater.inflate(R.layout.list_item_group_row, null);
        }
        // The layout was chosen by the same type test, so each generator finds its own view ids.
        return getGroupType(groupPosition) ==  CONST_UNIT_GROUP ?
                generateUnitsView(rowView, groupPosition)
                : generateBuildingView(rowView, groupPosition, isExpanded);
	}
	private View generateBuildingView(View convertViewBuilding, int position, boolean isExpanded){

        // The indicator may be absent from the layout; when present, it is hidden without a map
        // and otherwise shows the expanded or collapsed icon.
        ImageView iv = (ImageView) convertViewBuilding.findViewById(R.id.explist_indicator);
        if (iv != null) {
            if (hierarchyData == null) {
                iv.setVisibility(View.INVISIBLE);
            } else {
                iv.setVisibility(View.VISIBLE);

                if (isExpanded)
                    iv.setImageResource(R.drawable.expander_ic_maximized);
                else
                    iv.setImageResource(R.drawable.expander_ic_minimized);
            }
        }

        // Set Building Name to List View

		TextView child = (TextView) convertViewBuilding.findViewById(R.id.build_name);
		child.setText(getGroup(position).toString());

        // Units Number View

		TextView tvUnitsNumber = (TextView) convertViewBuilding.findViewById(R.id.units_numbers);
		int count = getChildrenCount(position);
        // getQuantityString picks the plural form for count and formats count into it, so counts
        // of 1 and 3 can get different wording.
        String unitsCount =
                context.getResources().getQuantityString(R.plurals.numberOfUnits, count, count);
		tvUnitsNumber.setText(unitsCount);

		return convertViewBuilding;
	}

	private View generateUnitsView(View convertViewBuilding, int position){
		TextView child = (TextView) convertViewBuilding.findViewById(R.id.unit_name);
		child.setText(getGroup(position).toString());
		return convertViewBuilding;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public boolean hasStableIds(){
		return true;
	}

    /**
     * True only when the map is null, the same test that turns groups into unit-style rows.
     */
    public boolean isOldHierarchy(){
        return hierarchyData == null;
    }

	/**
	 * A new map is built, and notifyDataSetChanged then makes the list redraw its groups.
	 */
	public void update(Hashtable<String, ArrayList<String>> data, ArrayList<String> list) {
		hierarchyData = new Hashtable<String, ArrayList<String>>();
        for (Map.Entry<String, ArrayList<String>> entry : data.entrySet()) {
            ArrayList<String> values = entry.getValue();
            Collections.sort(values, new CaseInsensitiveComparator());
            hierarchyData.put(entry.getKey(), values);
        }
		buildings = list;
		notifyDataSetChanged();
	}

	/**
	 * Returns the index of the first building whose unit list contains unitName, matched exactly
	 * and case-sensitively, or -1. With buildings [A, B] and unit 3W only under B, it returns 1.
	 */
	public int getBuildingPositionForUnit(String unitName){
		int result = -1;
		for (int i = 0; i < buildings.size(); i++) {
			String key = buildings.get(i);
			if(hierarchyData.get(key) != null && hierarchyData.get(key).contains(unitName))
				return i;
		}
		return result;
	}

	/**
	 * Like getBuildingPositionForUnit, but the building name must also match, ignoring case; the
	 * unit name still has to match exactly.
	 */
	public int getBuildingPositionForUnitAndBuilding(String unitName, String buldingName){
		int result = -1;
		for (int i = 0; i < buildings.size(); i++) {
			String key = buildings.get(i);
			if(key.equalsIgnoreCase(buldingName) && hierarchyData.get(key) != null && hierarchyData.get(key).contains(unitName))
				return i;
		}
		return result;
	}

}
