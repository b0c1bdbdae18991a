/*
 * Acts as a plain mutable holder. Every field starts at 0 or null and changes only through its
 * setter, with no checks.
 */
package com.sytetix.library.beans;

/**
 * One row of the sytetix_buildings table: a unit of a building with the uri it is fetched from
 * and the etag of the last answer. type is 0 for an entry from the hierarchy and 1 for one added
 * by the user flow.
 */
public class SytetixUnitBuilding {
	/**
	 * Written only through setId; this class reads it nowhere.
	 */
	private long id;
	private String buildingName;
	private String unitName;
	/**
	 * Stored as given; values other than 0 and 1 are not rejected here.
	 */
	private int type;
	private String uri;
	/**
	 * Kept as text exactly as set; this class neither compares nor parses it.
	 */
	private String etag;

	public SytetixUnitBuilding() {

	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
