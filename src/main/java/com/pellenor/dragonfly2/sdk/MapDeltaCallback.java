package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.responses.MapDeltaResponse;

/**
 * @summary Map delta fetch response callback interface
 * <p>
 * Defines the map delta callback contract. Contains the callback methods that will be called from the 
 * <code>MapManager.fetchMapDelta</code> method.
 */
public interface MapDeltaCallback {
	
	/**
	 * Map delta success callback method
	 * @param mapDelta the map delta object
	 */
	public void onDelta(MapDeltaResponse mapDelta);
	
	/**
	 * Map delta error callback method
	 * @param errorMessage the error message
	 */
	public void onError(String errorMessage);
}
