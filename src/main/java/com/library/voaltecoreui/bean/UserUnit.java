/*
 * Mutable pair of unit and building names. The no-argument constructor starts both as "" rather
 * than null, so getFullUserUnit then returns "/". equals is not overridden, so two units are
 * compared through their getFullUserUnit strings.
 */
package com.library.voaltecoreui.bean;

/**
 * A unit of a building, as the directory shows and selects it. A unit name is unique only
 * inside its building, so two units are the same when both names match.
 */
public class UserUnit {
	private String unit;
	private String building;

	/**
	 * An empty unit; the directory fills it in with the setters.
	 */
	public UserUnit() {
		this("", "");
	}

	public UserUnit(String unit, String building) {
		this.unit = unit;
		this.building = building;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	/**
	 * The unit together with its building, e.g. "North/ICU", for comparing two units.
	 */
	public String getFullUserUnit() {
		return building + "/" + unit;
	}
}
