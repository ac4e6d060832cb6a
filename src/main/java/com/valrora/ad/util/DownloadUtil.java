package com.valrora.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DownloadUtil {

	// The SDK's folder on external storage, for the ad images and the game apk
	public static String getRootPath(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "valrora").getPath();
	}

	// Returns the response body, or "" (no JSON) when the request fails
	public String getForJSON(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!copy(url, out))
			return "";
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// Saves the image under the root path with the URL's file name; null when the download fails
	public Bitmap getForBitmapAndSave(String url, Context context) {
		// For example, ".../img/a.png" is saved as "a.png" in the root folder. An earlier file of
		// that name is overwritten.
		File file = new File(getRootPath(context), url.substring(url.lastIndexOf('/') + 1));
		if (!download(url, file))
			return null;
		return BitmapFactory.decodeFile(file.getPath());
	}

	public void adShowStatistics(String url) {
		// The reply is read and then thrown away. Only the request itself counts, and a failure is
		// ignored.
		copy(url, new ByteArrayOutputStream());
	}

	public void adClickStatistics(String url) {
		copy(url, new ByteArrayOutputStream());
	}

	// Downloads url into file; false when the download fails
	public static boolean download(String url, File file) {
		// The SDK folder may not exist yet, and FileOutputStream cannot create it.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			return copy(url, out);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This gives true only after the whole body has been written. A 4xx reply makes openStream
	 * throw, so a missing file gives false.
	 */
	private static boolean copy(String url, OutputStream out) {
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
