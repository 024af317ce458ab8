/*
 * Runs on its own thread from MapManager.renameMap. It validates the new name, applies a changed
 * description with a version bump, and renames the map's .osm file. The old entry is replaced by a
 * new one under the new name, then the map list is saved.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.File;

class RenameMapTask implements Runnable {
	final String mapName;
	final CompletionCallback callback;
	final String newName;
	final String description;
	final MapManager manager;
	
	RenameMapTask(MapManager manager, String oldMapName, CompletionCallback callback, String newMapName, String description) {
		this.manager = manager;
		this.mapName = oldMapName;
		this.callback = callback;
		this.newName = newMapName;
		this.description = description;
	}
	
	@Override
	public void run() {
		if (!manager.maps.containsKey(mapName)) {
			callback.onError("Map \"" + mapName + "\" doesn't exist.");
			return;
		}
		if (!DragonflyUtilities.isSafeIdentifier(newName)) { 
			callback.onError("Invalid name. Only alphanumeric names are accepted.");
			return;			
		}
		// Names are cut to 100 characters before comparison and file naming, so a long name that
		// truncates to the old name is treated as no rename.
		String adaptedName = DragonflyUtilities.truncateName(newName, 100); 
		DragonflyMap map = manager.maps.get(mapName);
		String filePath = manager.getMapFilePath(mapName);
		File oldFile = new File(filePath);
		if (oldFile.exists()) {
			// description change?
			if (description != null && !description.equals("")) {
				// The comparison ignores case, so a description that differs only in case is not
				// applied and the version stays unchanged.
				if (!description.equalsIgnoreCase(map.description)) {
					map.description = description;
					map.incrementVersionAndUpdateTimestamp();
				}
			}
			// renaming operation?
			if (newName != null && !newName.equalsIgnoreCase("")) {
				// This comparison is case-sensitive, unlike the description one.
				if (!adaptedName.equals(mapName)) {
					String oldFilePath = manager.getMapFilePath(mapName); 
					String newFilePath = manager.getMapFilePath(adaptedName);
					File of = new File(oldFilePath);
					File nf = new File(newFilePath);
					// An existing file under the target name stops the rename instead of being
					// overwritten.
					if (nf.exists()) {
						callback.onError("Map \"" + adaptedName + "\" already exists.");
						return;
					}
					nf.delete();
					if (of.renameTo(nf)) {
						manager.maps.remove(mapName);
						// The replacement entry keeps the description but is created fresh for the
						// session's user and device with status 0, meaning not yet in the cloud.
						DragonflyMap ef = new DragonflyMap(adaptedName, map.description, manager.session.getSiteUsername(), manager.session.getDeviceId());
						ef.status = 0;
						manager.maps.put(adaptedName, ef);
					}
					else {
						callback.onError("Failed to rename \"" + mapName + "\".");
						return;						
					}
				}
			}
			// Also reached after a description-only change, so the saved list carries the new
			// description and version.
			manager.saveMapList();
			callback.onSuccess();
		}
		else {
			callback.onError("Map \"" + mapName + "\" doesn't exist.");
			return;
		}
	}
}
