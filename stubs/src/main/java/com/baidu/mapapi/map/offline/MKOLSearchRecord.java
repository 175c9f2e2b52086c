// Stand-in for the Baidu map SDK's offline package record of a city (size in bytes).
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
