package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.MapDeltaResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spark.Request;
import spark.Response;

/**
 * @summary Map manager
 * <p>
 * Main class that handles all map operations. Manages and maintains the maps on the server and locally.
 */
public class MapManager {
	
	/**
	 * Map object update lock
	 */
	private final Object lock = new Object();
	/**
	 * JSON object mapper
	 */
	Gson gson = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Gson used when uploading map updates to the server
	 */
	private Gson exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
	/**
	 * The HTTP client that takes care of all server requests
	 */
	private ApiClient httpClient;
	/**
	 * The current authenticated session
	 */
	SdkState session;
	/**
	 * The current camera configuration object
	 */
	CameraConfig settings;
	/**
	 * Directory where the maps are stored in the local file system
	 */
	private String mapsDirectory;
	/**
	 * List of managed maps. The maps are stored in a map collection instead of an array so it will be easier to search through them by map name.
	 */
	Map<String, DragonflyMap> maps;
	/**
	 * The name of the last map saved by the user. Used to keep track of what map the user is currently working on. Not necessarily the same as the map currently loaded into the camera. 
	 */
	String currentMap;
	/**
	 * Sync flag. Set to true when a sync process is cancelled by the user.
	 */
	private static volatile boolean syncCancelled;
	/**
	 * Sync flag. Set to true when a sync process completes unsuccessfully.
	 */
	static volatile boolean syncFailed;
	/**
	 * Sync flag. Set to true when a sync process completes successfully.
	 */
	static volatile boolean syncSucceeded;
	/**
	 * Id of the current sync thread. Used to keep track of sync processes.
	 */
	private static volatile long syncThreadId;
	/**
	 * Sync latch used to synchronize all async operations.
	 */
	CountDownLatch syncLatch;
	/**
	 * Directory watcher used to monitor the local map directory and trigger delta sync pushes.
	 */
	DirectoryWatcher watcher;
	
	/**
	 * Builds the manager for one session; the maps directory, the watcher and the local map list
	 * are all set up before the constructor returns.
	 */
	MapManager(ApiClient client, SdkState session, CameraConfig settings) {
		this.httpClient = client;
		this.session = session;
		this.settings = settings;
		maps = new HashMap<String, DragonflyMap>();
		currentMap = ApiEndpoints.emptyValue;
		getMapsDirectory();
		String mapFilesDir = getMapsDirectory();
		try {
			// The watcher reacts to changes of maplist.json and of .osm files, and each change
			// triggers a delta fetch for push.
			watcher = new DirectoryWatcher(Paths.get(mapFilesDir), new String[] {"maplist.json", ".osm"}, new WatcherListener(this));
		}
		catch (Exception e) {
			// Without a watcher the manager still works, but local changes are no longer pushed as
			// deltas.
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: MapManager: FileSystemWatcher not available. Delta push impossible.");
		}
		// Scanning must come before saving so that maplist.json is rewritten from the maps
		// actually found on disk.
		scanLocalMaps();
		saveMapList();
	}
	
	/**
	 * Creates a new map in the local system
	 * @param mapName the map name
	 * @param description (optional) text description
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void createOrUpdateMap(String mapName, String description, CompletionCallback callback) {
		// Runs on its own thread, so the callback fires on that thread and not on the caller's.
		new Thread(new CreateMapTask(this, mapName, description, callback)).start();
	}
	
	/**
	 * Deletes a map from local storage
	 * @param mapName the map name
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void deleteMap(String mapName, CompletionCallback callback) {
		new Thread(new DeleteMapTask(this, mapName, callback)).start();
	}
	
	/**
	 * Updates some of the map details. The map file is kept intact.
	 * @param oldMapName the map's current name
	 * @param newMapName the new map name
	 * @param description (optional) text description
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void renameMap(String oldMapName, String newMapName, String description, CompletionCallback callback) {
		new Thread(new RenameMapTask(this, oldMapName, callback, newMapName, description)).start();
	}
	
	/**
	 * Gets a map object from local storage
	 * @param mapName the map name
	 * @return the map object. Maps can be assigned a status, one of:<br>
	 * <b>1</b>: the map is available locally and in the cloud<br>
	 * <b>0</b>: the map is available locally, but not in the cloud
	 */
	public DragonflyMap getMap(String mapName) {
		return maps.get(mapName);
	}
	
	/**
	 * @return the local list of maps and their details. 
	 */
	public List<DragonflyMap> getMaps() {
		return new ArrayList<DragonflyMap>(maps.values());
	}
	
	/**
	 * Downloads a map from the cloud to local storage
	 * @param mapName the map name
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void downloadMap(String mapName, CompletionCallback callback) {
		// The map name goes into the URL as given, with no encoding.
		String url = ApiEndpoints.mapUrl.replace("<site_id>", session.getSiteId())
				.replace("<map>", mapName);
		String saveAs = mapName + ".osm";
		String destination = this.mapsDirectory;
		// Rejects names such as "../x" whose file would resolve outside the maps directory, before
		// any network request is made.
		if (!isInsideMapsDirectory(saveAs)) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: downloadMap: invalid map name '" + mapName + "'");
			callback.onError("Invalid map name '" + mapName + "'");
			return;
		}
		DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: downloadMap: attempting to download metadata and map file for map '" + mapName + "'");
		httpClient.downloadAsync("GET", session.getSiteUsername(), session.getSitePassword(), url, saveAs, destination, callback);
	}
	
	/**
	 * Uploads a map to the cloud. The associated metadata (description) that gets sent to the server in the same request is automatically retrieved from the corresponding map object in local storage.
	 * @param mapName the map name
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void uploadMap(String mapName, CompletionCallback callback) {
		// The map must already exist locally; if it does not, m is null and null is serialized as
		// the metadata.
		String url = ApiEndpoints.mapsUrl.replace("<site_id>", session.getSiteId());
		DragonflyMap m = getMap(mapName);
		// Only fields marked with the Expose annotation are sent to the server.
		String data = exposeGson.toJson(m);
		DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: uploadMap: request JSON: " + data);
		String fileName = getMapFilePath(mapName);
		DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: uploadMap: attempting to upload metadata and map file for map '" + mapName + "'");
		httpClient.uploadFiles("POST", url, data, fileName, session.getSiteUsername(), session.getSitePassword(), callback);
	}
	
	/**
	 * Updates a map on the server. The map name in the URL can be different from the new map name. 
	 * @param oldMapName the current name of the map in the cloud
	 * @param newMapDetails the new map object containing the details that will overwrite the ones in the corresponding cloud map.
	 * @param updateFile specifies whether the map file should also be uploaded or not (a new version must exist in the local map storage in order for this to work). 
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void updateMap(String oldMapName, DragonflyMap newMapDetails, boolean updateFile, CompletionCallback callback) {
		// The URL uses the old name while the body carries the new details, which lets the server
		// rename the map.
		String url = ApiEndpoints.mapUrl.replace("<site_id>", session.getSiteId())
				.replace("<map>", oldMapName);
		String data = exposeGson.toJson(newMapDetails);
		DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: updateMap: request JSON: " + data);
		// A null file name means only the metadata is sent.
		String fileName = null;
		if (updateFile) {
			fileName = getMapFilePath(newMapDetails.map_name);
			DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: updateMap: attempting to update map file for map '" + oldMapName + "' as well");
		}
		httpClient.uploadFiles("PUT", url, data, fileName, session.getSiteUsername(), session.getSitePassword(), callback);
	}
	
	/**
	 * Get the name of the last map saved by the user. This is not synonymous with the name of the map currently loaded into the camera.
	 * @return the current map name
	 */
	public String getCurrentMap() {
		return currentMap;
	}
	
	/**
	 * Get the path of the local map storage directory
	 * @return the path
	 */
	public String getMapsDirectory() {
		// The path is built lazily once per instance and depends on the site id, so each site
		// gets its own folder, e.g. ./data/maps/<site id>.
		if (mapsDirectory == null) {
			mapsDirectory = "./data/maps" + File.separator + session.getSiteId();
			new File(mapsDirectory).mkdirs();
		}
		return mapsDirectory;
	}
	
	/**
	 * Sorts every map name into exactly one action list by presence on each side, owner, device
	 * and version; it only classifies and changes nothing.
	 */
	MapDeltaResponse computeDeltas(Map<String, DragonflyMap> clientMaps, Map<String, DragonflyMap> serverMaps) {
		MapDeltaResponse md = new MapDeltaResponse();

		/*
		 * While iterating, we need to remember: - maps on the client - maps on the
		 * server
		 */

		Set<String> onClient = new HashSet<String>(clientMaps.keySet());
		Set<String> onServer = new HashSet<String>(serverMaps.keySet());

		/* The "common" set contains maps that are both on the client and server. */
		Set<String> common = new HashSet<String>(onClient);
		common.retainAll(onServer);

		Set<String> clientOnly = new HashSet<String>(onClient);
		clientOnly.removeAll(onServer);

		Set<String> serverOnly = new HashSet<String>(onServer);
		serverOnly.removeAll(onClient);

		List<String> createOnServer = new ArrayList<String>();
		List<String> createOnClient = new ArrayList<String>();
		List<String> updateOnServer = new ArrayList<String>();
		List<String> updateOnClient = new ArrayList<String>();
		List<String> deleteOnServer = new ArrayList<String>();
		List<String> deleteOnClient = new ArrayList<String>();

		// #1 - Maps on the client, but not on the server
		for (String key : clientOnly) {
			// Reads the manager's own maps rather than clientMaps; doSync passes the same map, so
			// the results match.
			DragonflyMap map = maps.get(key);
			// A client-only map is uploaded only when this session owns it and the device matches
			// or is unset; any other client-only map is removed locally.
			if (session.getSiteUsername().equals(map.owner)) {
				if (map.device_id == null || session.getDeviceId().equals(map.device_id)) {
					createOnServer.add(key);
				} else {
					deleteOnClient.add(key);
				}
			} else {
				deleteOnClient.add(key);
			}
		}

		// #2 - Maps on the server, not on the client
		for (String key : serverOnly) {
			DragonflyMap map = serverMaps.get(key);
			// A server-only map owned by this session and device is taken to have been deleted
			// locally, so it is deleted on the server; any other is downloaded.
			if (session.getSiteUsername().equals(map.owner)) {
				if (map.device_id == null || session.getDeviceId().equals(map.device_id)) {
					deleteOnServer.add(key);
				} else {
					createOnClient.add(key);
				}
			} else {
				createOnClient.add(key);
			}
		}

		// #3 - Maps on both the client and the server
		for (String key : common) {
			DragonflyMap clientMap = maps.get(key);
			DragonflyMap serverMap = serverMaps.get(key);
			// A server map without a version is always overwritten from the client. Equal versions
			// produce no action.
			if (serverMap.version != null) {
				// Unboxes clientMap.version, so a null client version throws here.
				if (clientMap.version > serverMap.version) {
					updateOnServer.add(key);
				} else if (serverMap.version > clientMap.version) {
					updateOnClient.add(key);
				}
			} else {
				updateOnServer.add(key);
			}
		}

		md.clientOnly.put("createOnServer", createOnServer);
		md.clientOnly.put("deleteOnClient", deleteOnClient);

		md.serverOnly.put("createOnClient", createOnClient);
		md.serverOnly.put("deleteOnServer", deleteOnServer);

		md.clientAndServer.put("updateOnServer", updateOnServer);
		md.clientAndServer.put("updateOnClient", updateOnClient);
		md.status = "success";

		return md;
	}
	
	/*
	 * Sync steps:
	 * 	- for all client-only maps:
	 * 		- attempt to upload map to server
	 * 		- set status to Available
	 *  - for all server-only maps:
	 *  	- download map to client
	 *  	- set status to Available
	 */
	final void doSync() {
		// Runs the whole sync on the calling thread, waiting for each async step in turn. The
		// flags and latch are shared statics and fields, so only one sync may run at a time.
		DragonflyMap map;
		HashMap<String, DragonflyMap> remoteMaps;
		Object[] res;
		MapDeltaResponse deltas;
		
		syncFailed = false;
		syncSucceeded = false;		
		
		// compute checksums
		for (String name : maps.keySet()) {
			String sum = DragonflyUtilities.computeSha1(getMapFilePath(name));
			map = getMap(name);
			map.checksum = sum;
		}
		
		// Every async step gets a fresh single-count latch, which its callback counts down on both
		// success and error.
		syncLatch = new CountDownLatch(1);
		
		try {
			res = new Object[1];
			syncFailed = false;
			syncSucceeded = false;
			// async, don't forget!
			fetchMapList(new SyncMapListCallback(this, res));
			// Blocks until SyncMapListCallback has filled res or set syncFailed.
			syncLatch.await();
			// Cancellation is only checked between steps; an operation already in flight finishes
			// first.
			if (syncCancelled || syncFailed) {
				return;
			}
			ArrayList<DragonflyMap> remMaps = (ArrayList<DragonflyMap>) res[0];
			remoteMaps = new HashMap<String, DragonflyMap>();
			for (DragonflyMap m : remMaps) {
				remoteMaps.put(m.map_name, m);
			}
			deltas = computeDeltas(maps, remoteMaps);
			if (syncCancelled) return;
			DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: doSync: deltas: " + gson.toJson(deltas));
			// delete client only
			for (String name : deltas.clientOnly.get("deleteOnClient")) {
				syncLatch = new CountDownLatch(1);
				syncFailed = false;
				syncSucceeded = false;
				deleteMap(name, new DeleteLocalMapCallback(this, name));
				syncLatch.await();
				if (syncCancelled || syncFailed) {
					return;
				}
			}
			// delete server only
			for (String name : deltas.serverOnly.get("deleteOnServer")) {
				syncLatch = new CountDownLatch(1);
				syncFailed = false;
				syncSucceeded = false;
				deleteRemoteMap(name, new DeleteRemoteMapCallback(this, name));
				syncLatch.await();
				if (syncCancelled || syncFailed) {
					return;
				}
			}
			// create client only
			for (String name : deltas.clientOnly.get("createOnServer")) {
				syncLatch = new CountDownLatch(1);
				syncFailed = false;
				syncSucceeded = false;
				uploadMap(name, new CreateRemoteMapCallback(this, name));
				syncLatch.await();
				if (syncCancelled || syncFailed) {
					return;
				}
			}
			// update latest
			for (String name : deltas.clientAndServer.get("updateOnServer")) {
				syncLatch = new CountDownLatch(1);
				syncFailed = false;
				syncSucceeded = false;
				// The map file is sent only when the local and remote checksums differ. A null
				// remote checksum throws, which ends the sync as failed.
				updateMap(name, maps.get(name), !(maps.get(name).checksum.equalsIgnoreCase(remoteMaps.get(name).checksum)), new RemoteMapUpdate(this, name));
				syncLatch.await();
				if (syncCancelled || syncFailed) {
					return;
				}
			}
			// download new
			List<String> toDwn = deltas.serverOnly.get("createOnClient");
			// This appends to the createOnClient list held inside deltas, which is acceptable
			// because deltas is discarded after the sync.
			toDwn.addAll(deltas.clientAndServer.get("updateOnClient"));
			for (String name : toDwn) {
				syncLatch = new CountDownLatch(1);
				syncFailed = false;
				syncSucceeded = false;
				downloadMap(name, new MapDownloadCallback(this, remoteMaps, name));
				syncLatch.await();
				if (syncCancelled || syncFailed) {
					return;
				}
			}
			// set all statuses to Available
			for (String name : maps.keySet()) {
				// Reached only when every step succeeded; an early return leaves statuses
				// unchanged.
				maps.get(name).status = 1;
			}
			syncSucceeded = true;
		}
		catch (Exception e) {
			syncFailed = true;
		}
	}
	
	/**
	 * HTTP handler that starts a sync unless a thread with the sync name is still alive; it
	 * replies with the new thread id.
	 */
	public synchronized Object startSync(Request req, Response res) {
		Long runningSync = findSyncThread(null);
		if (runningSync != null) {
			return new ErrorResponse(res, "Sync process with id " + runningSync + " already running.");
		}
		Thread t = new Thread(new SyncRunnable(this));
		// The flag is reset before start so an earlier cancel does not stop the new run.
		syncCancelled = false;
		t.setName("Dragonfly2SDKSyncThread");
		t.start();
		syncThreadId = t.getId();
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("id", t.getId());
		return response;
	}
	
	/**
	 * Sets the cancel flag only when the given id belongs to a live sync thread; doSync stops at
	 * its next check.
	 */
	public Object cancelSync(Request req, Response res) {
		Long requestedThread = null;
		Object resp = null;
		try {
			requestedThread = Long.parseLong(req.params(":id"));
		}
		catch (Exception e) {
			resp = new ErrorResponse(res, "Invalid id " + req.params(":id"));
			return resp;
		}
		if (findSyncThread(requestedThread) != null) {
			resp = new HashMap<String, Object>();
			syncCancelled = true;
			((HashMap<String, Object>)resp).put("status", "cancelled");
		}
		else {
			resp = new ErrorResponse(res, "No sync process with id " + req.params(":id") + " running.");
		}
		return resp;
	}
	
	/**
	 * With no id, reports whether any sync is running. With an id, reports running or, for the
	 * last started sync only, its final outcome.
	 */
	public Object getSyncStatus(Request req, Response res) {
		HashMap<String, Object> resp = new HashMap<String, Object>();
		Long requestedId = null;
		try {
			if (req.params(":id") != null) {
				requestedId = Long.parseLong(req.params(":id"));
			}
		}
		catch (Exception e) {
			return new ErrorResponse(res, "Invalid id " + req.params(":id"));
		}
		Long threadId;
		if ((threadId = findSyncThread(requestedId)) != null) {
			resp.put("status", "running");
			resp.put("id", threadId);
		}
		else {
			if (requestedId == null) {
				resp.put("status", "not running");
			}
			else {
				// Long is compared against a primitive long here, so it unboxes and compares by
				// value.
				if (requestedId != syncThreadId) {
					return new ErrorResponse(res, "No sync process with id " + req.params(":id") + " running.");
				}
				else {
					if (syncCancelled) {
						resp.put("status", "cancelled");
					}
					else {
						if (syncSucceeded) {
							resp.put("status", "finished successfully");
						}
						else {
							resp.put("status", "finished with error");
						}
					}
				}
			}
		}
		return resp;
	}

	void setCurrentMap(String value) {
		currentMap = value;
	}
	
	/**
	 * Writes all maps as a JSON array to maplist.json, which also fires the watcher. Errors are
	 * logged, never thrown.
	 */
	final void saveMapList() {
		synchronized(lock) {
			try {
				String path = mapsDirectory + File.separator + "maplist.json";
				PrintWriter writer = new PrintWriter(path);
				writer.print(gson.toJson(maps.values().toArray()));
				writer.close();
			}
			catch (Exception ex) {
				DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Replaces maps only when the file parses to a non-null array; a missing, empty or unreadable
	 * file is overwritten with the current list.
	 */
	private void loadMapList() {
		synchronized(lock) {
			String path = mapsDirectory + File.separator + "maplist.json";
			if (DragonflyUtilities.fileExists(path)) {
				try {
					Map<String, DragonflyMap> temporarySet = new HashMap<String, DragonflyMap>();
					byte[] buf = DragonflyUtilities.readFileBytes(path);
					String jsonContent = new String(buf);
					DragonflyMap[] list = gson.fromJson(jsonContent, DragonflyMap[].class);
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							temporarySet.put(list[i].map_name, list[i]);
						}
						this.maps = temporarySet;
					}
					else {
						saveMapList();
					}
				}
				catch (Exception ex) {
					saveMapList();
				}
			}
			else {
				saveMapList();
			}
		}
	}
	
	/**
	 * Keeps only maps whose .osm file exists. Files with no list entry are adopted under the
	 * "Lost_and_Found" description.
	 */
	private void scanLocalMaps() {
		loadMapList();
		Map<String, DragonflyMap> localMaps = new HashMap<String, DragonflyMap>();
		File mapFolder = new File(mapsDirectory);
		File[] fileList = mapFolder.listFiles();
		// listFiles returns null if the directory is missing, which would throw here.
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isFile() && getExtension(fileList[i].getName()).equalsIgnoreCase("osm")) {
				String fileNoExt = stripExtension(fileList[i].getName());
				String newName = "";
				if (maps.containsKey(fileNoExt)) {
					localMaps.put(fileNoExt, maps.get(fileNoExt));
				}
				else {
					try {
						String patternStr = "^.*-\\d{10}$"; // match "MAPNAME-secondssince1970"
					    Pattern pattern = Pattern.compile(patternStr);
					    Matcher matcher = pattern.matcher(fileNoExt);
					    if (matcher.matches() && settings.isMapSyncEnabled()) {
					    	// Drops the trailing 11 characters, a dash plus 10 digits, e.g.
					    	// "hall-1700000000" becomes "hall"; only with map sync enabled is the file renamed
					    	// below, so elsewhere the entry keeps the file's name.
					    	newName = fileNoExt.substring(0, fileNoExt.length() - 11);
					    }
					    else {
					    	newName = fileNoExt;
					    }
					    // With map sync enabled the orphan gets a fresh seconds timestamp suffix and its
					    // file is renamed to match.
					    if (settings.isMapSyncEnabled()) {
						    newName += "-" + String.format(Locale.US, "%10d", System.currentTimeMillis() / 1000);
							String oldFilePath = getMapFilePath(fileNoExt);
							String newFilePath = getMapFilePath(newName);
						    File oldFile = new File(oldFilePath);
							File newFile = new File(newFilePath);
							// Any existing target file is removed first, because renameTo may fail
							// when the target exists.
							newFile.delete();
							oldFile.renameTo(newFile);
					    }
					    DragonflyMap lostMap = new DragonflyMap(newName, "Lost_and_Found", session.getSiteUsername(), session.getDeviceId());
					    localMaps.put(newName, lostMap);
					}
					catch (Exception ex) {
						DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Attempt to rename lost local map " + fileNoExt + " to " + newName + " failed. Please delete manually." + ex.getLocalizedMessage());
					}					
				}
			}
		}
		maps = localMaps;
	}
	
	// --- sync ---
	/**
	 * Fetches the list of maps from the server
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void fetchMapList(MapListCallback callback) {
		String url = ApiEndpoints.mapListUrl.replace("<site_id>", session.getSiteId());
		httpClient.sendRequest("GET", url, "", session.getSiteUsername(), session.getSitePassword(), new MapListResponseHandler(this, callback));
	}
	
	/**
	 * Fetches the map delta response from the server by comparing the client with the remote map list
	 * @param callback completion callback used to notify the user when the operation completes
	 */
	public void fetchMapDelta(MapDeltaCallback callback) {
		// The delta is computed client-side from the server list; see DeltaFetchTask.
		fetchMapList(new DeltaFetchTask(this, callback));
	}
	
	private void deleteRemoteMap(String name, CompletionCallback callback) {
		String url = ApiEndpoints.mapUrl.replace("<site_id>", session.getSiteId())
				.replace("<map>", name);
		httpClient.sendRequest("DELETE", url, "", session.getSiteUsername(), session.getSitePassword(), new DeleteMapResponseHandler(this, callback));
	}
	
	// --- utility methods ---
	private static String getExtension(String name) {
		// Returns "" when there is no dot, so names without an extension never match "osm".
		if (name.lastIndexOf(".") < 0) {
			return "";
		}
		return name.substring(name.lastIndexOf(".") + 1, name.length());	
	}
	
	private static String stripExtension(String name) {
		if (name.lastIndexOf(".") < 0) {
			return name;
		}
		return name.substring(0, name.lastIndexOf("."));
	}

	final String getMapFilePath(String mapName) {
		return this.mapsDirectory + File.separator + mapName + ".osm";
	}
	
	/**
	 * Canonical paths resolve ".." and links; the directory itself is rejected as a target.
	 */
	private boolean isInsideMapsDirectory(String fileName) {
		try {
			File base = new File(this.mapsDirectory).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Finds live threads by name. A null id matches any sync thread and returns its id; otherwise
	 * it returns the id only if that thread is alive.
	 */
	private Long findSyncThread(Long id) {
		Long similar = null;
		for (Thread curThread : Thread.getAllStackTraces().keySet()) {
			if (curThread.getName().equals("Dragonfly2SDKSyncThread")) {
				if (id == null) {
					similar = curThread.getId();
					break;
				}
				else {
					if (curThread.getId() == id.longValue()) {
						similar = id;
						break;
					}
				}
			}
		}
		return similar;
	}
}
