// Stand-in for the Baidu LBS location SDK's BDLocationListener: the callback LocationClient reports to.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
