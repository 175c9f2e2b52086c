// Stand-in for the Baidu map SDK's state of a city's offline package on the device (download ratio in %,
// update = a newer package exists).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int ratio;
	public boolean update;
}
