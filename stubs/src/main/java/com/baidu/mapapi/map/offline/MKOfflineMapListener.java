// Stand-in for the Baidu map SDK's offline map listener: told of download progress on the main thread.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
