// Stand-in for the Baidu location SDK's fix: plain fields with the getters the app reads; a test sets the city.
package com.baidu.location;

public class BDLocation {

	/**
	 * Only the city can be set here; every other getter gives null or 0.0, whereas the SDK fills
	 * them from positioning.
	 */
	private String time;
	private double longitude;
	private double latitude;
	private String province;
	private String city;
	private String district;
	private String street;
	private String streetNumber;
	private String addrStr;

	public String getTime() {
		return time;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
