/* Stand-in for the MobileCore ad SDK (offer wall, slider): an ad service, not rebuilt here. It shows nothing. */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
	public enum LOG_TYPE { DEBUG }

	public enum AD_UNITS { OFFERWALL, SLIDER }

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
	}

	public static void showOfferWall(Activity activity, Object callback) {
	}
}
