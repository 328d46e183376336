/*
 * Sign-in and payment here answer without the QQ or WeChat app, and the signed-in record lives
 * only in a static field, so it is lost when the process ends, whereas YSDK keeps the login record
 * across app starts so that getLoginRecord can sign a returning player in.
 */
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.UUID;

/**
 * Stand-in for Tencent YSDK, the sign-in and payment service. No QQ or WeChat app is here: a login
 * signs in at once with a fresh record, and a recharge answers unpaid unless a test's own call set
 * the next answer. Lifecycle calls are logged.
 */
public class YSDKApi {
	public static final String TAG = "YSDKApi";

	private static UserListener userListener;
	private static BuglyListener buglyListener;
	private static UserLoginRet record;
	private static int nextLoginFlag = 0;
	private static int nextPayState = 1;

	/** A test's own call: the next login answers with this flag (0 signs in). */
	public static void setNextLoginFlag(int flag) {
		nextLoginFlag = flag;
	}

	/** A test's own call: the next recharge answers with this pay state (1 is unpaid). */
	public static void setNextPayState(int payState) {
		nextPayState = payState;
	}

	public static void onCreate(Activity activity) {
		Log.i(TAG, "onCreate " + activity);
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume " + activity);
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause " + activity);
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop " + activity);
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy " + activity);
	}

	public static void onRestart(Activity activity) {
		Log.i(TAG, "onRestart " + activity);
	}

	public static void handleIntent(Intent intent) {
		Log.i(TAG, "handleIntent " + intent);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
	}

	public static void setUserListener(UserListener listener) {
		userListener = listener;
	}

	public static void setBuglyListener(BuglyListener listener) {
		buglyListener = listener;
	}

	public static void queryUserInfo(ePlatform platform) {
		Log.i(TAG, "queryUserInfo " + platform);
	}

	public static void login(ePlatform platform) {
		final UserLoginRet ret = new UserLoginRet();
		ret.flag = nextLoginFlag;
		nextLoginFlag = 0;
		ret.platform = platform == ePlatform.QQ ? 1 : 2;
		if (ret.flag == 0) {
			ret.open_id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			ret.pf = "desktop_m_" + platform.name().toLowerCase();
			ret.pf_key = UUID.randomUUID().toString();
			ret.pay_token = UUID.randomUUID().toString();
			ret.access_token = UUID.randomUUID().toString();
			record = ret;
		} else {
			ret.ret = 1;
			ret.msg = "login failed, flag " + ret.flag;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				userListener.OnLoginNotify(ret);
			}
		});
	}

	public static int getLoginRecord(UserLoginRet ret) {
		if (record == null) {
			ret.ret = 1;
			ret.flag = 3100;
			ret.platform = 0;
			return 0;
		}
		ret.ret = 0;
		ret.flag = 0;
		ret.platform = record.platform;
		ret.open_id = record.open_id;
		ret.pf = record.pf;
		ret.pf_key = record.pf_key;
		ret.msg = record.msg;
		ret.pay_token = record.pay_token;
		ret.access_token = record.access_token;
		return record.platform;
	}

	public static void logout() {
		record = null;
	}

	public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
			String ysdkExt, final PayListener listener) {
		Log.i(TAG, "recharge " + zoneId + " " + saveValue);
		final PayRet ret = new PayRet();
		ret.payState = nextPayState;
		nextPayState = 1;
		if (ret.payState == 0) {
			ret.realSaveNum = Integer.parseInt(saveValue);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.OnPayNotify(ret);
			}
		});
	}
}
