/*
 * Callback signalled with no arguments when buildings or units change.
 */
package com.library.voaltecoreui.listeners;

public interface HierarchyReceivedListener {

	public void onBuildingsUnitsChanged();

}
