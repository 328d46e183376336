package com.ledi.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Ledi channel statistics SDK: each report is logged with its arguments.
 */
public class Operateed {
	public static final String TAG = "Operateed";

	public static void getChannelInfo(Context context) {
		Log.i(TAG, "getChannelInfo");
	}

	public static void dologin(Activity activity, String uid, String extra) {
		Log.i(TAG, "dologin " + uid + " " + extra);
	}

	public static void roleInfo1(Activity activity, String serverId, String serverName, String roleName,
			String roleId, String roleLevel, String vipLevel, String createTime) {
		Log.i(TAG, "roleInfo1 " + Arrays.asList(serverId, serverName, roleName, roleId, roleLevel, vipLevel, createTime));
	}

	public static void Payment(Activity activity, String serverId, String serverName, String roleName,
			String roleId, String orderId, String goodsName, int goodsCount, double amount, String goodsId,
			String cpOrderId, String result) {
		Log.i(TAG, "Payment " + Arrays.asList(serverId, serverName, roleName, roleId, orderId, goodsName,
				goodsCount, amount, goodsId, cpOrderId, result));
	}
}
