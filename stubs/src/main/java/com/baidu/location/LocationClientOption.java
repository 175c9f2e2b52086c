// Stand-in for the Baidu location SDK's client options. The stand-in has one mode, gives the device's own
// coordinates with no direction and waits for a fix as long as it takes, so only the scan span and the
// address flag change what it does; the other setters accept their value.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/** A span of 1000 ms or more repeats the fix at that interval while started; less gives one fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setTimeOut(int timeOut) {
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
