/*
 * Classifies the active network as none, Wi-Fi or any other type, and the SDK picks its ad request
 * from that.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetState {

	/**
	 * -1: no connected network, 1: wifi, 2: any other connection
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as none, so it gives -1.
		if (networkInfo == null || !networkInfo.isConnected())
			return -1;
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		return 2;
	}
}
