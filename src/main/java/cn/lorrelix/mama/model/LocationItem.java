/*
 * Mutable holder for one location fix; toString joins province through street number with no
 * separators and leaves out time, coordinates and addrStr.
 */
package cn.lorrelix.mama.model;

public class LocationItem {
	public String time = "";
	public double lng = 0;
	public double lat = 0;
	public String province = "";
	public String city = "";
	public String district = "";
	public String street = "";
	public String streetNumber = "";
	public String addrStr = "";

	@Override
	public String toString() {
			return province + city + district + street + streetNumber;
	}
}
