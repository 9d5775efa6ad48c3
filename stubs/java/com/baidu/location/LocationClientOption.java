// Stand-in for the Baidu LBS location SDK's LocationClientOption. The stand-in does no positioning,
// so the options are accepted and have no effect.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setAddrType(String addrType) {
	}
}
