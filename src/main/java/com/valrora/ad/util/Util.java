/*
 * Static helpers that read device and app facts from an Android Context. The two connectivity
 * checks rely on the integer type code from NetState, and the other helpers query display metrics,
 * the Wi-Fi service and the package manager.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

public class Util {

	public static boolean isNetworking(Context context) {
		// -1: no network found
		if (NetState.getAPNType(context) == -1)
			return false;
		else
			return true;
	}

	public static boolean isWifi(Context context) {
		// 1: wifi connection
		if (NetState.getAPNType(context) == 1)
			return true;
		else
			return false;
	}

	/**
	 * The result is a three-element array in the fixed order width pixels, height pixels, density,
	 * so callers read it by index.
	 */
	public static float[] getWidthAndHeigth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new float[] { dm.widthPixels, dm.heightPixels, dm.density };
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();

		return wifiInfo.getMacAddress();
	}

	/**
	 * 获取应用程序名称
	 */
	public static String getApplicationName(Context context) {

		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			// This package's own ApplicationInfo is looked up with flags 0.
			packageManager = context.getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
		// Every space is removed, so a label such as "My App" becomes "MyApp".
		return applicationName.replaceAll(" ", "");
	}
}
