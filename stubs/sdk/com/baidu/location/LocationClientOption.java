// Stand-in for the Baidu location SDK's options: holds the values the app sets.
package com.baidu.location;

public class LocationClientOption {

	/**
	 * Only scanSpan is ever read here; the SDK also acts on the other options.
	 */
	private boolean openGps;
	private String coorType;
	private int priority;
	private String prodName;
	private int scanSpan;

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

	public int getScanSpan() {
		return scanSpan;
	}
}
