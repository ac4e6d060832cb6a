/*
 * Keeps one string under the key "url" in a named private preferences file, and getUrl returns
 * null until setUrl has run.
 */
package com.valrora.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the current ad's download link
public class SharedpreferenceUtil {

	private SharedPreferences sp;

	public SharedpreferenceUtil(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void setUrl(String url) {
		sp.edit().putString("url", url).commit();
	}

	public String getUrl() {
		return sp.getString("url", null);
	}
}
