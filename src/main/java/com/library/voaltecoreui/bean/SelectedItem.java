/*
 * Holds one selectable contact entry. Equality and hashing use jabberId and unit only, while
 * ordering uses jabberId alone, case-insensitively first. Both constructors set presence, favorite
 * and search, so the -1 field defaults are replaced on construction.
 */
package com.library.voaltecoreui.bean;

public class SelectedItem implements Comparable<SelectedItem>{
	private long userId;
	private CharSequence jabberId;
	private String unit;
	private int presence = -1;
	private int favorite = -1;
	private int search = -1;
	private String extension;
	public SelectedItem(long userId, CharSequence jabberId, String unit,
					int presence, int favorite, int search, String extension) {
		this.userId = userId;
		this.jabberId = jabberId;
		this.unit = unit;
		this.presence = presence;
		this.favorite = favorite;
		this.search = search;
		this.extension = extension;
	}

	/**
	 * Items built without a user ID get 0.
	 */
	public SelectedItem(CharSequence jabberId, String unit,
			int presence, int favorite, int search, String extension) {
		this(0, jabberId, unit, presence, favorite, search, extension);
	}

	public long getUserId() {
		return userId;
	}
	public CharSequence getJabberId() {
		return jabberId;
	}
	public void setJabberId(CharSequence jabberId) {
		this.jabberId = jabberId;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getPresence() {
		return presence;
	}
	public void setPresence(int presence) {
		this.presence = presence;
	}
	public int getFavorite() {
		return favorite;
	}
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
	public int getSearch() {
		return search;
	}
	public void setSearch(int search) {
		this.search = search;
	}
	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so equal items share a hash, and the other
		// fields can change without moving an item in a hash-based collection.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((jabberId == null) ? 0 : jabberId.hashCode());
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectedItem other = (SelectedItem) obj;
		// A null jabberId matches only another null jabberId; unit is handled the same way below.
		if (jabberId == null) {
			if (other.jabberId != null)
				return false;
		} else if (!jabberId.equals(other.jabberId))
			return false;
		if (unit == null) {
			if (other.unit != null)
				return false;
		} else if (!unit.equals(other.unit))
			return false;
		return true;
	}
	/**
	 * Returns -1 or 1 by case-insensitive order, and when that ties, -1, 1 or 0 by case-sensitive
	 * order. For example, "ann" vs "Ann" gives 1 since 'a' (97) > 'A' (65). Both jabberIds must be
	 * non-null.
	 */
	@Override
	public int compareTo(SelectedItem another) {
             // Unit takes no part here, so two items with the same jabberId but different units
             // compare as 0 while equals returns false.
             return jabberId.toString().compareToIgnoreCase(another.jabberId.toString())<0?-1:jabberId.toString().compareToIgnoreCase(another.jabberId.toString())>0?1:jabberId.toString().compareTo(another.jabberId.toString())<0?-1:jabberId.toString().compareTo(another.jabberId.toString())>0?1:0;
	}
}
