/*
 * Keeps buildings and their units as rows of one local SQLite table, reached through a single
 * process-wide instance on the shared "SytetixService" helper. Single-row inserts, etag updates
 * and deletes run directly on the inherited db handle. The bulk methods repeat those same calls
 * inside runInTransaction. Reads return their cursor wrapped in an AsyncCursorWrapper tagged with
 * the method name and this store.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixUnitBuilding;
import com.sytetix.library.providers.columns.SytetixColumns;

import java.util.List;

/**
 * One table, sytetix_buildings, holds both buildings (type 0) and units (type 1). Every query here
 * filters on those two values.
 */
public class SytetixBuildingUnitDb extends CoreDb<SytetixBuildingUnitDb> implements SytetixColumns.BuildingsUnitColumns {

	/**
	 * Created at most once, under the class lock in getInstance, and then shared by every caller.
	 */
	private static SytetixBuildingUnitDb sInstance;

	protected SytetixBuildingUnitDb(final Context context) {
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
	}

	/**
	 * Double-checked creation: the unlocked test skips the lock once the instance exists. The
	 * application context is preferred so the store does not hold a short-lived context, and the
	 * given context is used only when that is null.
	 */
	public static SytetixBuildingUnitDb getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (SytetixBuildingUnitDb.class) {
				if (sInstance == null) {
					Context myContext = context.getApplicationContext() != null ? context.getApplicationContext()
						: context;
					sInstance = new SytetixBuildingUnitDb(myContext);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Deletes every row of both types, which is the same work as removeAll.
	 */
	public long removeAllBuildingsAndUnits() {
		return db.delete("sytetix_buildings", null, null);
	}

	/**
	 * Matches on name and the caller's type, so with type 1 it rewrites the etag of every unit row
	 * under that building name. It returns true when at least one row changed.
	 */
	public boolean uprateBuildingEtag(final String building, final int type, final String etag) {
		final ContentValues values = new ContentValues();
		values.put("etag", etag);

		final String whereClause = "buildingName = ? AND type = ? ";
		final String[] whereArgs = new String[] { building, String.valueOf(type) };

		return db.update("sytetix_buildings", values, whereClause, whereArgs) > 0;
	}

	/**
	 * Only unit rows go, so the building's own type 0 row stays in place.
	 */
	public int removeUnitsFromBuilding(final String building) {
		final String whereClause = "buildingName = ? AND type = ? ";
		// type 1 marks unit rows
		final String[] whereArgs = new String[] { building, String.valueOf(1) };

		return db.delete("sytetix_buildings", whereClause, whereArgs);
	}

	public int removeBuilding(final String buildingName) {
		final String whereClause = "buildingName = ? AND type = ? ";
		// type 0 marks building rows
		final String[] whereArgs = new String[] { buildingName, String.valueOf(0) };

		return db.delete("sytetix_buildings", whereClause, whereArgs);
	}

	/**
	 * No lookup of an existing row is made first, so how duplicates are handled rests on the
	 * table's own constraints. The row's type comes from the bean, not from the method used.
	 */
	public long addBuildingAndUnit(final SytetixUnitBuilding building) {
		final ContentValues values = new ContentValues();
		values.put("buildingName", building.getBuildingName());
		values.put("unitName", building.getUnitName());
		values.put("type", building.getType());
		values.put("uri", building.getUri());
		values.put("etag", building.getEtag());

		return db.insert("sytetix_buildings", null, values);
	}

	/**
	 * Each bean is inserted with the type it carries, so the list may hold buildings as well as
	 * units.
	 */
	public void addUnits(final List<SytetixUnitBuilding> buildings) {
		runInTransaction(new Callback<Void>() {
			@Override
			public Void run() {
				for (SytetixUnitBuilding building : buildings) {
					addBuildingAndUnit(building);
				}
				return null;
			}
		});
	}

	/**
	 * removeAll wipes units as well as buildings, so the list must hold every row to keep. An
	 * empty list leaves the table empty.
	 */
	public void replaceBuildings(final List<SytetixUnitBuilding> buildings) {
		runInTransaction(new Callback<Void>() {
			@Override
			public Void run() {
				removeAll();
				for (SytetixUnitBuilding building : buildings) {
					addBuildingAndUnit(building);
				}
				return null;
			}
		});
	}

	/**
	 * Only units recorded under the given building name are removed first. Entries whose own
	 * building name differs are still inserted.
	 */
	public void replaceUnits(final List<SytetixUnitBuilding> units, final String building) {
		runInTransaction(new Callback<Void>() {
			@Override
			public Void run() {
				removeUnitsFromBuilding(building);
				for (SytetixUnitBuilding buildingUnit : units) {
					addBuildingAndUnit(buildingUnit);
				}

				return null;
			}
		});
	}

	public long removeAll() {
		return db.delete("sytetix_buildings", null, null);
	}

	/**
	 * Matches on the two names with no type condition, so a row of either type with these names is
	 * returned.
	 */
	public Cursor getUnit(final String unitId, final String building) {
		final String whereClause = "unitName = ? AND buildingName = ? ";
		final String[] whereArgs = new String[] { unitId, building };

		return new AsyncCursorWrapper("getUnit", this, db.query("sytetix_buildings", null, whereClause, whereArgs, null, null, null));
	}

	/**
	 * Without a building name, units of that name under several buildings all come back.
	 */
	public Cursor getUnit(final String unitName) {
		final String whereClause = "unitName = ? ";
		final String[] whereArgs = new String[] { unitName };

		return new AsyncCursorWrapper("getUnit", this, db.query("sytetix_buildings", null, whereClause, whereArgs, null, null, null));
	}

	public Cursor getBuilding(final String buildingName) {
		final String whereClause = "buildingName = ? AND type = ?";
		final String[] whereArgs = new String[] { buildingName, String.valueOf(0) };

		return new AsyncCursorWrapper("getBuilding", this, db.query("sytetix_buildings", null, whereClause, whereArgs, null, null, null));
	}

	public Cursor getBuildings() {
		final String whereClause = "type = ?";
		final String[] whereArgs = new String[] { String.valueOf(0) };

		return new AsyncCursorWrapper("getBuildings", this, db.query("sytetix_buildings", null, whereClause, whereArgs, null, null, null));
	}

	/**
	 * The type comes from the caller, so passing 0 would target a building row that also carries
	 * this unit name.
	 */
	public boolean uprateUnitEtag(final String building, final String unit, final int type, final String etag) {
		final ContentValues values = new ContentValues();
		values.put("etag", etag);

		final String whereClause = "unitName = ? AND buildingName = ? AND type = ? ";
		final String[] whereArgs = new String[] { unit, building, String.valueOf(type) };

		return db.update("sytetix_buildings", values, whereClause, whereArgs) > 0;
	}

	/**
	 * Removes only the type 1 row for this unit in this building. It returns the number of rows
	 * deleted.
	 */
	public int removeUnit(final String unit, final String building) {
		final String whereClause = "unitName = ? AND buildingName = ? AND type = ? ";
		final String[] whereArgs = new String[] { unit, building, String.valueOf(1) };

		return db.delete("sytetix_buildings", whereClause, whereArgs);
	}
}
