/*
 * Loads the qd.json channel parameters from assets and the package's versionCode and versionName
 * into static fields, once, in Init. The getters only return those fields, so Init must run first:
 * until then constant is null and both version strings are empty.
 */
package com.vellalia.sdk;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

// 渠道参数：读取assets里随包发布的qd.json，以及应用的版本信息
public class Constant {

	// 渠道参数文件，含appId、cid、s_url、b_url
	private static final String FILE = "qd.json";

	private static JSONObject constant = null;
	private static String version = "";
	private static String versionName = "";

	public static void Init(Application app) {
		try {
			InputStream in = app.getAssets().open(FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The whole file is buffered before it is decoded as UTF-8, so a multi-byte character
			// split across two 1024-byte reads still decodes correctly.
			constant = new JSONObject(out.toString("UTF-8"));
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// For example, versionCode 3 becomes "3", which QdSdkBaseTest checks.
			version = String.valueOf(info.versionCode);
			versionName = info.versionName;
		} catch (Exception e) {
			// Any failure leaves the fields that were not yet set as they were, for example
			// constant null when the asset is missing.
			Log.e("Qd", "error in reading " + FILE + "!");
			e.printStackTrace();
		}
	}

	public static JSONObject GetConstant() {
		return constant;
	}

	// 渠道号即cid
	public static String getChannel() {
		return constant.optString("cid");
	}

	public static String getVersion() {
		return version;
	}

	public static String getVersionName() {
		return versionName;
	}
}
