/*
 * Reacts to REST results by storing received unit lists in the local building/unit database, and
 * for one user-detail case by requesting the building list; the other callbacks do nothing. The
 * static updateUnits does the storing and needs no listener instance.
 */
package com.sytetix.service.communication.framework.rest.manager;

import com.sytetix.library.beans.SytetixUnitBuilding;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixBuildingUnitDb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserFlowListener extends RestStateListener{

    public UserFlowListener(RestCommunicationManager communicationManager)
    {
	super(communicationManager);
    }

    @Override
    public void onHierarchyReceived(Hashtable<String, String> uriLocator)
    {
    }

    @Override
    public void onUserDetailReceived(List<SytetixUser> sytetixUser, String eTag, boolean inUnit, int httpResponseCode, String unitUrl)
    {

	// In effect this fires only when eTag is null and the list holds exactly one user with no
	// jabber id, since the second group needs a non-null list.
	if((eTag == null || sytetixUser == null) && (sytetixUser != null && sytetixUser.size() == 1 && sytetixUser.get(0).getJabberId() == null))
	{
	    communicationManager.retrieveBuildings();
	}
    }

    @Override
    public void onBuildingsReceived(
	    Hashtable<String, String> buildingsUriLocator)
    {
	ArrayList<String> buildings = new ArrayList<String>();
	for(String building: buildingsUriLocator.keySet())
	    buildings.add(building);
    }

    @Override
    public void onUsersFromUnitReceived()
    {
    }

    @Override
    public void onUnitsFromBuildingReceived(
	    Hashtable<String, String> unitsUriLocator, String building,
	    String eTag, int responseCode)
    {

	// A null locator skips the whole update, including the building eTag.
	if(unitsUriLocator != null){
	    updateUnits(building, eTag, unitsUriLocator);
	}
    }

    @Override
    public void onCallUsersReceived(List<String> usersjabberIds)
    {
    }

    /**
     * Replaces the building's stored units with those received, then notifies observers of the
     * buildings/units content URI so queries on it reload.
     */
    public static void updateUnits(String buildingName, String eTag, Hashtable<String, String> unitsUriLocator){
	SytetixBuildingUnitDb dbBuildingdUnits = null;
	try
	{
	    dbBuildingdUnits = SytetixBuildingUnitDb.getInstance(SytetixService.getContext()).open();

	    //uprate the building eTag
	    if(eTag!=null)
		dbBuildingdUnits.uprateBuildingEtag(buildingName, 0, eTag);

	    //update the units
	    List<SytetixUnitBuilding> units = new ArrayList<SytetixUnitBuilding>();
	    // Keys are unit names and values their relative URIs; each unit is stored with an empty
	    // eTag and type 1.
	    for(String unitKey: unitsUriLocator.keySet()){
		SytetixUnitBuilding buildingStoreElement = new SytetixUnitBuilding();
		buildingStoreElement.setBuildingName(buildingName);
		buildingStoreElement.setUri(unitsUriLocator.get(unitKey));
		buildingStoreElement.setUnitName(unitKey);
		buildingStoreElement.setEtag("");
		buildingStoreElement.setType(1);
		units.add(buildingStoreElement);
	    }
	    dbBuildingdUnits.replaceUnits(units, buildingName);
	    SytetixService.sInstance.getContentResolver().notifyChange(SytetixColumns.BuildingsUnitColumns.CONTENT_URI, null);
	}
	finally
	{
	    // Closes the database even when replacing or notifying throws.
	    DbUtilHelper.closeDb(dbBuildingdUnits);
	}
    }

	@Override
	public void onCommunicationTimeout() {

	}
}
