// Stand-in for the Baidu LBS location SDK's BDLocation: a fix that carries only the city name.
package com.baidu.location;

public class BDLocation {

	private final String city;

	BDLocation(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
