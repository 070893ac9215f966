/*
 * Stand-in for the Baidu location SDK's LocationClientOption: a plain stand-in, not the vendor's code.
 * Keeps the settings the app makes. Only the scan span changes what LocationClient does (repeated fixes);
 * the position always comes from the stand-in's setting, in whatever coordinate type it was given.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int priority;
	String prodName;
	/** Milliseconds between fixes while started; below 1000 means one fix per start/request. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
