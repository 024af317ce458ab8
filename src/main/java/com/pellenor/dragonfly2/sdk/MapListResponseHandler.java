/*
 * Turns the server's map list reply into a List of DragonflyMap for a MapListCallback.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.ArrayList;
import java.util.List;

class MapListResponseHandler implements ResponseCallback {
	final MapListCallback callback;
	final MapManager manager;
	
	MapListResponseHandler(MapManager manager, MapListCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}
	
	@Override
	public void onResponse(String fromServer) {
		try {
			ApiResponse resp = manager.gson.fromJson(fromServer, ApiResponse.class);
			if (resp.status.equals("error")) {
				callback.onError(resp.message);
			}
			else {
				// The message field itself holds a JSON array of maps, so it is decoded a second
				// time.
				DragonflyMap[] maps = manager.gson.fromJson(resp.message, DragonflyMap[].class);
				List<DragonflyMap> outlist = new ArrayList<DragonflyMap>();
				for (int i = 0; i < maps.length; i++) {
					outlist.add(maps[i]);
				}
				callback.onMapList(outlist);
			}
		}
		catch (Exception e) {
			// Any failure in either decoding step, including a null array, ends here with one
			// generic message.
			callback.onError("Could not decode map list fetch server response");
		}
	}
}
