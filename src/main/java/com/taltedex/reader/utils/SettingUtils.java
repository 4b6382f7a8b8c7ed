/*
 * Provides screenPermissionCheck, which returns false for any activity, null included.
 */
package com.taltedex.reader.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;

public class SettingUtils {

	public static boolean screenPermissionCheck(Activity activity) {
		if (activity != null) {
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity
					.getSystemService(Activity.DEVICE_POLICY_SERVICE);
		}
		return false;
	}
}
