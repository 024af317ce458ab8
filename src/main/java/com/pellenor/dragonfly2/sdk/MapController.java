package com.pellenor.dragonfly2.sdk;

import java.io.File;
import java.util.Collections;
import java.util.List;

import spark.Request;
import spark.Response;

/**
 * 
 * This class acts as a front end for all map management requirements.
 * 
 * It supports core capabilities such as map save, load and delete. 
 * 
 * For pre-existing maps, it is also possible to open them for subsequent map operations.
 * 
 * Further, it is also possible to obtain important statistics related to the underlying maps (point count, markers, etc)
 */
public class MapController {

	final Dragonfly dragonfly;
	/**
	 * Set by LoadMapCallback on a successful load and cleared by reset; zero until then.
	 */
	int savedMapPoints, savedKeyFrames, savedMarkers;
	/**
	 * Camera settings given at construction and returned unchanged by getSettings.
	 */
	private CameraConfig settings;

	public MapController(Dragonfly dragonfly, CameraConfig settings) {
		this.dragonfly = dragonfly;
		savedMapPoints = 0;
		savedKeyFrames = 0;
		savedMarkers = 0;
		this.settings = settings;
	}

	/**
	 * Clears the current map and stops Dragonfly if it is running. To run Dragonfly again, a map
	 * has to be loaded using {@link #loadMap(String, boolean, CompletionCallback)}.    
	 */
	public void reset() {
		// Stops only when enabled, so calling reset on a stopped instance does not stop it twice.
		if (dragonfly.deviceState.getEnabled()) {
			dragonfly.stop();
		}
		// After this, getCurrentMapName returns ApiEndpoints.emptyValue instead of the cleared
		// map's name.
		dragonfly.mapManager.setCurrentMap(ApiEndpoints.emptyValue);
		// The saved counts are cleared together with the native map so they never describe a map
		// that is gone.
		savedMapPoints = 0;
		savedKeyFrames = 0;
		savedMarkers = 0;
		dragonfly.nReset();
	}

	public CameraConfig getSettings() {
		return settings;
	}

	/**
	 * Saves the currently loaded map on disk. Name and description are shortened to at most 100 characters.
	 * 
	 * @param inputMapName Name to be associated with the saved map
	 * @param inputMapDescription Description to be associated with the saved map
	 * @param callback Notification object that will be invoked upon completion of the map save 
	 */
	public void saveMap(String inputMapName, String inputMapDescription, CompletionCallback callback) {
		// Truncation happens before the file name is built, so the file and the stored metadata
		// use the same name.
		String mapName = DragonflyUtilities.truncateName(inputMapName, 100);
		String description = DragonflyUtilities.truncateName(inputMapDescription, 100);
		// The file lives in the map directory as the truncated name plus ".osm"; a 150-character
		// name becomes a 100-character file name.
		String file = dragonfly.mapManager.getMapsDirectory() + File.separator + mapName + ".osm";
		// The native save runs on a new thread, so this returns at once and the result comes only
		// through the callback.
		new Thread(new MapSaveTask(dragonfly, file, new SaveMapCallback(this, mapName, description, callback))).start();
	}

	/**
	 * Loads a map into memory.
	 * 
	 * @param inputMapName - The name that was given to this map during the save operation.
	 * @param forceReload - If true, the map is loaded again even if it was loaded before
	 * @param callback - Notification handler to be called at the end of load map operation
	 */
	public void loadMap(String inputMapName, boolean forceReload, CompletionCallback callback) {
		// Truncated to 100 as in saveMap, so a long name given here matches the name a save
		// stored.
		String mapName = DragonflyUtilities.truncateName(inputMapName, 100);
		// forceReload is passed on to the load task, which decides whether a map already loaded is
		// loaded again.
		new Thread(new MapLoadTask(dragonfly, mapName, forceReload, new LoadMapCallback(this, callback))).start();
	}
	
	/**
	 * Updates metadata information associated with a map such as name and description
	 * 
	 * @param mapId The unique identifier associated with the map
	 * @param inputMapName Name to be associated with the saved map
	 * @param inputMapDescription Description to be associated with the saved map
	 * 
	 * @param callback Notification object that will be invoked upon completion of the update 
	 */
	public void updateMapInfo(String mapId, String inputMapName, String inputMapDescription, CompletionCallback callback) {
		// Only name and description are truncated; mapId is passed on as given.
		String mapName = DragonflyUtilities.truncateName(inputMapName, 100);
		String description = DragonflyUtilities.truncateName(inputMapDescription, 100);
		dragonfly.mapManager.renameMap(mapId, mapName, description, callback);
	}
	
	/**
	 * Deletes a map
	 * 
	 * @param inputMapName - Name that was given to the map during the save operation
	 * @param callback - Notification handler to be called at the end of delete map operation
	 */
	public void deleteMap(String inputMapName, CompletionCallback callback) {
		// Truncated like saveMap, so the name matches what a save stored.
		String mapName = DragonflyUtilities.truncateName(inputMapName, 100);
		dragonfly.mapManager.deleteMap(mapName, callback);
	}
	
	/**
	 * Fetches the map delta between the local maps and the server's.
	 * 
	 * @param callback - Notification handler to be called at the end of map delta operation
	 */
	public void fetchMapDelta(MapDeltaCallback callback) {
		dragonfly.mapManager.fetchMapDelta(callback);
	}
	
	/**
	 * Returns a list of objects corresponding to each of the maps associated with the site,
	 * sorted by map name, or null if no list is available.
	 *  
	 * @return List of objects, each representing a different stored map
	 * 
	 */
	public List<DragonflyMap> getMaps() {
		List<DragonflyMap> maps = dragonfly.mapManager.getMaps();
		if (maps != null) {
			// Sorts the returned list in place by map_name; a null name in any entry would throw.
			Collections.sort(maps, (a, b) -> {
				// compareTo orders by UTF-16 code unit, so uppercase names sort before lowercase
				// ones: "Zeta" comes before "alpha".
				return a.map_name.compareTo(b.map_name);
			});
		}
		return maps;
	}

	/**
	 * Fetches the server's map list.
	 * 
	 * @param callback The notification handler
	 */
	public void fetchMapList(MapListCallback callback) {
		dragonfly.mapManager.fetchMapList(callback);
	}
	
	
	/**
	 * Returns the name of the last map saved or loaded.
	 * 
	 * @return Name of the current map
	 */
	public String getCurrentMapName() {
		return dragonfly.mapManager.getCurrentMap();
	}
	
	/**
	 * Returns the number of keyframes in the current map
	 * 
	 * @return The number of keyframes in the current map
	 */
	public int getKeyFrameCount() {
	    // Live native count, unlike savedKeyFrames, which holds the count taken at the last
	    // successful load.
	    return dragonfly.nGetKeyFrameCount();	
	}
	
	/**
	 * Returns the number of map points in the current map
	 * 
	 * @return The number of map points in the current map
	 */
	public int getMapPointCount() {
	    return dragonfly.nGetMapPointCount();	
	}  
	
	/**
	 * Returns the number of markers in the current map
	 *  
	 * @return The number of markers in the current map
	 */
	public int getMarkerCount() {
	    return dragonfly.nGetMarkerCount();	
	}
	
	/**
	 * The sync calls pass the Spark request and response straight to mapManager and return its
	 * route result unchanged.
	 */
	public Object startSync(Request request, Response response) {
		return dragonfly.mapManager.startSync(request, response);
	}
	
	public Object cancelSync(Request request, Response response) {
		return dragonfly.mapManager.cancelSync(request, response);
	}
	
	public Object getSyncStatus(Request request, Response response) {
		return dragonfly.mapManager.getSyncStatus(request, response);
	}
		
}
