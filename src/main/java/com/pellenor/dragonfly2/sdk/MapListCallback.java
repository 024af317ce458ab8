package com.pellenor.dragonfly2.sdk;

import java.util.List;

/**
 * @summary Map list fetch response callback interface
 * <p>
 * Defines the map list callback contract. Contains the callback methods that will be called from the 
 * <code>MapManager.fetchMapList</code> method.
 */
public interface MapListCallback {
	
	/**
	 * Map list success callback method
	 * @param mapList the list of fetched maps
	 */
	public void onMapList(List<DragonflyMap> mapList);
	
	/**
	 * Map list error callback method
	 * @param errorMessage the error message
	 */
	public void onError(String errorMessage);
}
