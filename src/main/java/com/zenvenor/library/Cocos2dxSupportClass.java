/*
 * Bridges a Cocos2d-x Lua game to Android through static methods that share one Context, an
 * AlarmManager and a list of scheduled PendingIntents. supportClassInit must run first: it stores
 * the context, creates the alarm service and list, and writes the app version and a device
 * identifier into AFSDK's key/value store. Calls from the game then open login, web view, update
 * and charge flows, posting UI work to the Activity's UI thread. They also schedule local
 * notifications that start Cocos2dxSupportService in push mode. Results go back to Lua through
 * supportReturnResult on the GL thread, and the charge flow fetches an order id from a server
 * before calling AFSDK.AF_Charge.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Cocos2dxSupportClass {
	/**
	 * Shared by every method; it is cast to Activity for UI-thread work and to Cocos2dxActivity
	 * for GL-thread work, so it must be such an activity.
	 */
	private static Context mContext;
	private static AlarmManager mAlarm;
	/**
	 * Holds every PendingIntent the two push setters scheduled so supportStopPush can cancel them;
	 * its size also becomes the request code of the next one.
	 */
	private static List<PendingIntent> mPendingList;
	private static PowerManager.WakeLock mLock;
	private static String VERSION_DEFAULT = "1.0.0";
	/**
	 * Makes supportGameCharge ignore repeat calls until the order-id request finishes; volatile
	 * because it is set by the caller and cleared inside the HTTP callbacks.
	 */
	private static volatile boolean isGettingCpid = false;

	/**
	 * Failing here on null keeps later getSystemService calls and casts from running against a
	 * missing context.
	 */
	private static final void setContext(Context m) {
		if (m == null)
			throw new RuntimeException("context is null");
		mContext = m;
	}

	/**
	 * createAlarmManager reads mContext, so setContext has to run before this.
	 */
	private static final void initInstance() {
		createAlarmManager();
		createPendingList();
	}

	/**
	 * Created once; a repeated init keeps the existing service handle.
	 */
	private static final void createAlarmManager() {
		if (mAlarm == null) {
			mAlarm = (AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
		}
	}

	/**
	 * Created once, so a repeated init keeps the intents already scheduled and their request-code
	 * count.
	 */
	private static final void createPendingList() {
		if (mPendingList == null) {
			mPendingList = new ArrayList<PendingIntent>();
		}
	}

	@SuppressWarnings("unused")
	private static final void createWakeLock() {
		if (mLock == null) {
			mLock = ((PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lock");
			mLock.acquire();
		}
	}

	private static final void initData() {
		setVersionData();
		setUuidData();
	}

	/**
	 * Falls back to VERSION_DEFAULT if the package lookup throws, then stores the result under
	 * "Version".
	 */
	private static final void setVersionData() {
		String currentVersion = VERSION_DEFAULT;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			currentVersion = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		AFSDK.getInstance().setValue("Version", currentVersion);
	}

	/**
	 * Tries ANDROID_ID first, then the telephony device id when that is empty or equals the one
	 * fixed value rejected below, then a random UUID. Lookup exceptions are swallowed so each step
	 * just falls through. A random UUID is regenerated on every init, so that fallback differs
	 * between launches.
	 */
	private static final void setUuidData() {
		String deviceId = null;
		try {
			deviceId = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		if (StringUtil.isEmpty(deviceId)
				|| "9774d56d682e549c".equals(deviceId)) {
			deviceId = null;
			try {
				deviceId = ((TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
			} catch (Exception e) {
			}
		}

		if (StringUtil.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
		}
		AFSDK.getInstance().setValue("uuid", deviceId);
	}

	/**
	 * Same lookup as setVersionData but returns the name instead of storing it.
	 */
	public static final String supportGetVersion() {
		String currentVersion = VERSION_DEFAULT;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			currentVersion = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentVersion;
	}

	/**
	 * Throws ClassCastException unless mContext is an Activity.
	 */
	private static final void runOnUiThread(Runnable r) {
		((Activity) mContext).runOnUiThread(r);
	}

	/**
	 * Runs on the UI thread, posted by supportGameCharge, because it builds and shows a
	 * ProgressDialog. The success and failure paths both dismiss the dialog and clear
	 * isGettingCpid so another charge can start.
	 */
	private static final void chargeAction() {
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取订单号");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		String config = AFSDK.getInstance().getValue("Client_Url");
		// "Client_Url" holds a base address; a base of X gives the endpoint X/getcpid.
		String url = config + "/getcpid";

		HttpUtil.get(url, getConfigureParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int status = response.getInt("status");
							// Any other status only closes the dialog, with no toast and no
							// charge.
							if (status == 1) {
								JSONObject data = response.getJSONObject("data");
								String orderid = data.getString("orderid");

								// The order id is stored first, then AF_Charge is called.
								AFSDK.getInstance().setValue(
										"Game_Charge_Cpid", orderid);
								AFSDK.AF_Charge();
							}
						} catch (JSONException e) {
							AFSDK.getInstance().ToastMessage("订单获取失败");
						} finally {
							progressDialog.dismiss();
							isGettingCpid = false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable,
							JSONObject errorResponse) {
						AFSDK.getInstance().ToastMessage("订单获取失败");
						progressDialog.dismiss();
						isGettingCpid = false;
					}

					// A JSON array body counts as a failure.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						onFailure(statusCode, headers, null, (JSONObject) null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					// A non-JSON body is also sent to the JSONObject failure handler, so every
					// failure shows the same toast and resets the same state.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
	}

	/**
	 * Builds the order query from values in AFSDK's store. amount is Game_Charge_Money times Rate,
	 * truncated to an int: 6.5 and 10 give "65", while 1.25 and 3 give 3.75, sent as "3".
	 */
	private static final RequestParams getConfigureParams() {
		RequestParams params = new RequestParams();
		params.add("platform", "android");

		String identityName = AFSDK.getInstance().getValue("Game_Role_Name");
		params.add("identityName", identityName);

		String serverId = AFSDK.getInstance().getValue("Game_Server_Id");
		params.add("serverid", serverId);

		String identityId = AFSDK.getInstance().getValue("Game_Role_Identityid");
		params.add("identityId", identityId);

		String payType = AFSDK.getInstance().getValue("Game_Charge_Type");
		// An empty or missing pay type is sent as "0".
		if (TextUtils.isEmpty(payType)) {
			payType = "0";
		}
		params.add("payType", payType);

		// Double.valueOf throws on null or non-numeric text, so both stored values must be
		// numbers.
		String coinNum = String
				.valueOf((int) (Double.valueOf(
						AFSDK.getInstance().getValue("Game_Charge_Money")).doubleValue() *
						Double.valueOf(
						AFSDK.getInstance().getValue("Rate")).doubleValue()));
		params.add("amount", coinNum);
		params.add("qdcode1",AFSDK.getInstance().getValue("qdCode1"));
		params.add("qdcode2",AFSDK.getInstance().getValue("qdCode2"));

		return params;
	}

	/**
	 * The request code is the list size before the caller adds this intent, so the first push gets
	 * 0 and the next gets 1, keeping the PendingIntents distinct. FLAG_UPDATE_CURRENT replaces the
	 * extras if a code repeats. Codes keep counting after supportStopPush, because it only
	 * cancels.
	 */
	private static PendingIntent getPendingIntent(String msg) {
		Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction(Cocos2dxSupportService.ACTION);
		intent.putExtra(Cocos2dxSupportService.PUSH_MSG, msg);
		intent.putExtra(Cocos2dxSupportService.SERVICETYPE,
				Cocos2dxSupportService.TYPE_PUSH);

		return PendingIntent.getService(
				mContext.getApplicationContext(), mPendingList.size(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Order matters: context first, then the alarm service and list that need it, then the version
	 * and uuid data.
	 */
	public static void supportClassInit(Context m) {
		setContext(m);
		initInstance();
		initData();
	}

	/**
	 * Releases the wake lock only if createWakeLock acquired one.
	 */
	public static final void supportClassDestroy() {
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	public static final Context supportGetContext() {
		if (mContext == null) {
			throw new RuntimeException("context is null");
		}
		return mContext;
	}

	/**
	 * The two INITRESULT messages are handled here and never reach Lua: true closes the support
	 * activity after 500 ms, false shows a toast and calls AF_Init again. Every other message is
	 * passed to Lua function fFunctionID through runOnGLThread, because Cocos2d-x runs Lua on the
	 * GL thread.
	 */
	public static final void supportReturnResult(final int fFunctionID,
			final String fMsg) {
		if("INITRESULT/true".equals(fMsg)){
			Cocos2dxSupportActivity.finishActivityDelay(500);
		}else if("INITRESULT/false".equals(fMsg)){
			AFSDK.getInstance().ToastMessage("SDK初始化失败, 重试");
			AFSDK.AF_Init();
		}else{
			((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fFunctionID,fMsg);
				}
			});
		}
	}

	/**
	 * With an attached SDK the SDK's own login runs; otherwise a local username dialog appears.
	 * Both are posted to the UI thread.
	 */
	public static void supportLoginView() {
		if (AFSDK.isAttachSDK) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AFSDK.AF_Login();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					testLoginDialog();
				}
			});
		}
	}

	public static final void supportWebviewActivity(String url) {
		Cocos2dxSupportActivity.createWebViewActivity(mContext, url);
	}

	/**
	 * An empty url does nothing; a null url throws.
	 */
	public static final void supportUpdate(String ver, String url, String info) {
		if (url.length() != 0) {
			Cocos2dxSupportActivity.createUpdateActivity(
					supportGetContext(), ver, url, info);
		}
	}

	public static final void supportGameCharge() {
		// The flag is set before posting, so calls made while the request is pending are ignored.
		if (!isGettingCpid) {
			isGettingCpid = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					chargeAction();
				}
			});
		}
	}

	public static void supportStartPush() {
		// Sends this fixed request message to the game's Lua callback.
		supportReturnResult(AFSDK.functionID, "ToGame_GetLocalNotificationData");
	}

	/**
	 * Cancels every alarm scheduled so far; the list entries remain.
	 */
	public static void supportStopPush() {
		for (PendingIntent pi : mPendingList) {
			mAlarm.cancel(pi);
		}
	}

	public static final void supportSetOnTimePush(String time, String msg) {
		// time is in seconds from now: "60" first fires a minute later, then every 7 days.
		long delay = System.currentTimeMillis() + Long.parseLong(time) * 1000;
		PendingIntent pi = getPendingIntent(msg);
		// Cancelling first clears any alarm already set with a matching PendingIntent.
		mAlarm.cancel(pi);
		mPendingList.add(pi);
		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, delay,
				AlarmManager.INTERVAL_DAY * 7, pi);
	}

	public static final void supportSetCountPush(String time, String msg) {
		// Same delay rule as supportSetOnTimePush, but the alarm fires once.
		long delay = System.currentTimeMillis() + Long.parseLong(time) * 1000;
		PendingIntent pi = getPendingIntent(msg);
		mAlarm.cancel(pi);
		mPendingList.add(pi);
		mAlarm.set(AlarmManager.RTC_WAKEUP, delay, pi);
	}

	/**
	 * Applies only above Honeycomb. It skips the setter when the flags already match, to avoid
	 * resetting the same state.
	 */
	public static final void supportSetImmersive(final Activity activity) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			View decorView = activity.getWindow().getDecorView();
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			if (decorView.getSystemUiVisibility() != flags) {
				decorView.setSystemUiVisibility(flags);
			}
		}
	}

	/**
	 * Fallback login used when no SDK is attached. It prefills the last name saved in "user"
	 * preferences; an empty entry reopens the dialog. Otherwise it stores the name as
	 * Game_Sdk_Uid, reports "LOGINRESULT/<name>" to Lua and saves the name.
	 */
	private static void testLoginDialog() {
		final SharedPreferences sp = mContext.getSharedPreferences("user",
				Context.MODE_PRIVATE);

		final EditText editText = new EditText(mContext);
		editText.setText(sp.getString("username", ""));

		// Above Honeycomb the Holo dark theme is used; otherwise the device-default dark theme.
		int theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			theme = AlertDialog.THEME_HOLO_DARK;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, theme);
		builder.setTitle("用户名").setView(editText);
		builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				String user = editText.getText().toString().trim();
				if ("".equals(user)) {
					AFSDK.getInstance().ToastMessage("用户名为空。");
					dialog.dismiss();
					testLoginDialog();
				} else {
					AFSDK.getInstance().setValue("Game_Sdk_Uid", user);

					String loginMsg = "LOGINRESULT/" + user;
					supportReturnResult(AFSDK.functionID, loginMsg);
					sp.edit().putString("username", user).commit();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

}
