/*
 * Bridges a Cocos2d-x game and a channel SDK: the static AF_ methods look up a method name in a
 * string key-value table and post a message to a main-thread Handler, which invokes that static,
 * parameterless method on SDK by reflection. The table is filled from the cocos2dx block of the
 * AppInfo.properties asset and by registerFunction, so mainActivityContext must run first to set
 * the context, read that file and call globalInit. Results travel the other way: callers post
 * numbered messages through sendMessage or sendEmptyMessage, and the same handler turns them into
 * "NAME/param" strings for Cocos2dxSupportClass.supportReturnResult. Lifecycle hooks, the quit
 * dialog, the device-id report and the phone-state permission check share the static mContext.
 */
package com.zenvenor.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvenor.sdk.SDK;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AFSDK {
	public static final String TAG = "Cocos2dx";

	/**
	 * Message code for a reflective SDK call; its Bundle carries the table key under "key", and
	 * the value lies outside the 1000–2000 result codes this handler also handles.
	 */
	private static final int CALL_FUN = 99999999;
	/**
	 * Used both as the marker searched for in AppInfo.properties and as the Platform value that
	 * mainActivityContext passes to globalInit.
	 */
	private static final String mPlatform = "cocos2dx";
	
	/**
	 * 是否依附于sdk，默认true
	 * false，不依赖sdk的登陆和退出框
	 * 
	 * */
	public static boolean isAttachSDK = true;

	/**
	 * Private, so the only instance comes from getInstance; the constructor body runs after the
	 * field initializers, so mMaps ends up non-null.
	 */
	private AFSDK() {
		mMaps = new HashMap<String, String>();
	}

	private static AFSDK mInstance = null;

	/**
	 * Creates the instance on the first call and returns that same one afterwards; every static
	 * helper goes through it.
	 */
	public static AFSDK getInstance() {
		if (mInstance == null) {
			mInstance = new AFSDK();
		}
		return mInstance;
	}

	public void setValue(String key, String value) {
		mMaps.put(key, value);
	}

	/**
	 * A missing key yields "" with a warning rather than null, so callers such as globalInit can
	 * concatenate the result directly; use containsKey to tell absent from empty.
	 */
	public String getValue(String key) {
		String value = "";
		if (!mMaps.containsKey(key)) {
			Log.w(TAG, "!!! NOT contains key: " + key);
		} else {
			value = mMaps.get(key);
		}
		return value;
	}
	
	public boolean containsKey(String key)
	{
		return mMaps.containsKey(key);
	}
	
	public void deleteKey(String key)
	{
		mMaps.remove(key);
	}

	public void printAllValue() {
		for (Map.Entry<String, String> entry : mMaps.entrySet()) {
			Log.d(TAG, String.format("%s -> %s", entry.getKey(), entry.getValue()));
		}
	}

	/*
	 * 所有初始化，登陆，充值等等结果均通过handler返回给游戏
	 */
	public static int functionID = 0;
	private HashMap<String, String> mMaps = null;
	/**
	 * Bound to the main looper, so every handled message, including reflective SDK calls posted by
	 * callStaticMethod, runs on the UI thread whatever thread sent it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			// 初始化成功
			case 1000:
				sendToGame("INITRESULT", "true");
				break;
			// 初始化失败
			case 1001:
				sendToGame("INITRESULT", "false");
				break;
			// 登陆成功，拼出Game_Used_Uid（正确登录完成的uid）
			case 1002: {
				// game_uid格式：Sdk_Game_Sdk_Uid
				if (MobileInfo.isPlatformChange) {
					ToastMessage("请使用第一次登录游戏的应用登录");
					break;
				}

				// Both values must already be in the table, from AppInfo.properties or setValue;
				// for Sdk "abc" and Game_Sdk_Uid "42" the game receives "LOGINRESULT/abc_42".
				String sdk = mMaps.get("Sdk");
				String sdk_uid = mMaps.get("Game_Sdk_Uid");

				if (TextUtils.isEmpty(sdk) || TextUtils.isEmpty(sdk_uid)) {
					ToastMessage("!!! sdk 或 sdk_uid 为空，请检查");
					break;
				}
				String game_uid = sdk + "_" + sdk_uid;
				mMaps.put("Game_Used_Uid", game_uid);

				sendToGame("LOGINRESULT", game_uid);
				break;
			}
			// 登陆失败
			case 1003: {
				sendToGame("LOGINRESULT", "");
				break;
			}
			// 充值成功
			case 1004:
				sendToGame("PAYRESULT", "true");
				break;
			// 充值失败
			case 1005:
				sendToGame("PAYRESULT", "false");
				break;
			// session有效
			case 1006:
				sendToGame("SESSIONRESULT", "true");
				break;
			// session无效
			case 1007:
				sendToGame("SESSIONRESULT", "false");
				break;
			// 清空uid并返回登录
			case 1008: {
				// Emptied rather than removed, so later getValue calls return "" without the
				// missing-key warning.
				setValue("Game_Sdk_Uid", "");
				setValue("Game_Used_Uid", "");
				sendToGame("BACKTOLOGIN", "");

				break;
			}
			// 用户切换游戏账号
			case 1009:
				sendToGame("ToGame_ChangeAccount", "");
				break;
			// 实名制判断游戏端使用
			case 1010:
				sendToGame("ToGame_AuthenticeState", "");
				break;
			case 2000:
				sendToGame("ToGame_StartUp", "");
				break;
			case CALL_FUN:
				// Set by callStaticMethod; the key is resolved to a method name only now, on the
				// main thread.
				String key = bundle.getString("key");
				doCallStaticMethod(key);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps what and data in a new Message for the main-thread handler; sendMessageDelayed does
	 * the same after delayMillis.
	 */
	public void sendMessage(final int what, final Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void sendMessageDelayed(final int what, final Bundle data, long delayMillis) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(data);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	public void sendEmptyMessage(final int what) {
		handler.sendEmptyMessage(what);
	}

	public void sendEmptyMessageDelayed(final int what, long delayMillis) {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	/**
	 * Joins name and value with a slash, so "PAYRESULT" and "true" become "PAYRESULT/true", and
	 * hands the string over with the callback id stored in functionID.
	 */
	private static void sendToGame(String method, String param) {
		Cocos2dxSupportClass.supportReturnResult(functionID, method + "/" + param);
	}

	/**
	 * Defers the call through the handler instead of invoking it directly, so the caller returns
	 * at once and the SDK method runs later on the UI thread.
	 */
	public static void callStaticMethod(String key) {
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		getInstance().sendMessage(CALL_FUN, bundle);
	}

	/**
	 * Does nothing for an unregistered key; otherwise the stored name must match a static,
	 * parameterless method declared on SDK itself, since getDeclaredMethod skips inherited methods
	 * and invoke gets a null target. Any reflective failure, including an exception thrown inside
	 * the method, is logged and swallowed.
	 */
	private void doCallStaticMethod(String key) {
		if (getInstance().containsKey(key)) {
			String method = "";
			try {
				method = getInstance().getValue(key);
				Method fun = SDK.class.getDeclaredMethod(method);
				fun.invoke(null);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取App信息的方法，并且初始化key-value数组集合
	 */
	private void readAppInfo() {
		// Needs mContext, so mainActivityContext assigns it before calling this.
		AssetManager assetManager = mContext.getAssets();
		try (InputStream inputStream = assetManager.open("AppInfo.properties")) {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String data = "";
			// The loop skips lines until one contains "cocos2dx", then until a line with "{". A
			// missing marker makes readLine return null and throws, which the catch below logs;
			// the asset stream is closed either way.
			while (true) {
				data = br.readLine();
				if (data.contains(mPlatform)) {
					break;
				}
			}

			// Skipped entirely when the marker line itself already contains the opening brace.
			while (!data.contains("{")) {
				data = br.readLine();
			}

			while (true) {
				data = br.readLine();
				if (data.contains("}")) {
					break;
				}

				// Splits at the first "=", so "Sdk = abc" stores Sdk→abc after trimming and
				// "a=b=c" stores a→b=c; a line without "=" makes substring throw, ending parsing
				// with the earlier entries kept.
				String key = data.substring(0, data.indexOf("="));
				String value = data.substring(data.indexOf("=") + 1);

				getInstance().setValue(key.trim(), value.trim());
			}
			
			br.close();
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception e = " + e.toString());
			e.printStackTrace();
		}
	}

	public static void globalSetValue(String key, String value) {
		getInstance().setValue(key, value);
	}

	public static String globalGetValue(String key) {
		return getInstance().getValue(key);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Maps a table key to an SDK method name for later lookups by callStaticMethod or
	 * doCallStaticMethod; registering the same key again replaces the earlier name.
	 */
	public void registerFunction(String registerName, String functionName) {
		getInstance().setValue(registerName, functionName);
	}

	/**
	 * Skipped silently before mainActivityContext sets the context; the context must be an
	 * Activity because the toast is posted to its UI thread.
	 */
	public void ToastMessage(final String message) {
		if (mContext != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Shared by the static helpers and both exit listeners; set only by mainActivityContext and
	 * cast to Activity in several places.
	 */
	static Context mContext = null;

	/***
	 * 初始化
	 */
	public static void globalInit(String platform, int callbackFunctionID) {
		// Stored for sendToGame, which passes it with every result sent to the game.
		functionID = callbackFunctionID;

		// 全局表赋值
		getInstance().setValue("Platform", platform);
		// In the normal startup order this runs after readAppInfo; if Sdk is absent, Channel
		// becomes just "Android_".
		String sdk = getInstance().getValue("Sdk");
		getInstance().setValue("Channel", "Android_" + sdk);

		// 注册SDK实现的方法
		getInstance().registerFunction("Fun_GlobalInit", "globalInit");

		// 调用SDK方法
		callStaticMethod("Fun_GlobalInit");
	}
	
	/**
	 * Runs the registered create hook synchronously and then posts Fun_Init, so the hook always
	 * finishes before the Fun_Init method runs.
	 */
	public static void AF_Init(){
		getInstance().Android_OnCreate(mContext); 
		
		callStaticMethod("Fun_Init");
	}
	
	public static void AF_Login(){
		callStaticMethod("Fun_Login");
	}
	
	public static void AF_SwitchAccount(){
		if(isAttachSDK){
			// Cleared before the switch, so getValue returns "" for both until a later login
			// stores new values.
			getInstance().setValue("Game_Sdk_Uid", "");
			getInstance().setValue("Game_Used_Uid", "");
			callStaticMethod("Fun_SwitchAccount");
		}
		else {
			// Without the attached SDK, the game shows its own login view instead.
			Cocos2dxSupportClass.supportLoginView();
		}
	}
	
	public static void AF_EnterUserCenter(){
		callStaticMethod("Fun_EnterUserCenter");
	}
	
	public static void AF_Charge(){
		callStaticMethod("Fun_Charge");
	}
	
	public static void AF_CheckSessionValid(){
		callStaticMethod("Fun_CheckSession");
	}
	
	public static void AF_CheckAuthenticate(){
		callStaticMethod("Fun_CheckAuthenticate");
	}
	
	public static void AF_OnRoleCreate(){
		callStaticMethod("Fun_OnRoleCreate");
	}
	
	public static void AF_OnEnterGame(){
		callStaticMethod("Fun_OnEnterGame");
	}
	
	public static void AF_OnRoleLevelUp(){
		callStaticMethod("Fun_OnRoleLevelUp");
	}
	/**
	 * Guards against stacking quit dialogs; it is set after show and reset by both dialog
	 * listeners.
	 */
	public static boolean DialogShowing = false;
	@SuppressLint({"InlinedApi", "NewApi"})
	public static void AF_QuitDialog(){
		if (isAttachSDK){
			callStaticMethod("Fun_QuitDialog");
		}else{
			((Activity)mContext).runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						if(!DialogShowing){
				   			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				   			builder.setIcon(android.R.drawable.ic_dialog_info);
							
				   			
				   			TextView tx=new TextView(mContext);//滚动实现
				   			tx.setText("确定要退出游戏吗?");
				   			tx.setTextSize(16.0f);
				   			// Converts 10 dp to pixels, e.g. 20 px at density 2.0; the int cast
				   			// drops any fraction.
				   			float density = mContext.getResources().getDisplayMetrics().density;
				   			tx.setPadding((int)(10 * density), 0, (int)(10 * density), 0);
				   			tx.setMovementMethod(ScrollingMovementMethod.getInstance());
				   			
				   			builder.setView(tx);
							
				   			builder.setPositiveButton("确定", new ExitConfirmListener()); 
				   			builder.setNegativeButton("取消", new ExitCancelListener());
				   			builder.setTitle("提示");
				   			builder.create().show();
				   			DialogShowing = true;
						}
					}
				}
			);
		}
	}
	
	/**
	 * Startup entry point, where the order matters: readAppInfo needs the context, and it must
	 * fill Sdk before globalInit builds Channel. The create hook is registered last, so it
	 * overrides any Fun_Android_On_Create entry from the properties file.
	 */
	public void mainActivityContext(Context context){
		mContext = context;
		
		MobileInfo.getMobileModel();
		
		getInstance().readAppInfo();
		globalInit(mPlatform, 0);
		
		getInstance().registerFunction("Fun_Android_On_Create",
				"androidOnCreate");
	}

	/**
	 * Each lifecycle hook from here on calls its registered SDK method directly on the caller's
	 * thread, not through the handler, and does nothing when its key is unregistered.
	 */
	public void Android_OnCreate(Context context) {
		doCallStaticMethod("Fun_Android_On_Create");
	}

	public void Android_OnStart() {
		doCallStaticMethod("Fun_Android_On_Start");
	}

	public void Android_OnRestart() {
		doCallStaticMethod("Fun_Android_On_Restart");
	}

	public void Android_OnResume() {
		doCallStaticMethod("Fun_Android_On_Resume");
	}

	public void Android_OnPause() {
		doCallStaticMethod("Fun_Android_On_Pause");
	}

	public void Android_OnStop() {
		doCallStaticMethod("Fun_Android_On_Stop");
	}

	public void Android_OnDestroy() {
		doCallStaticMethod("Fun_Android_On_Destroy");
	}

	public void Android_GetFocus() {
		doCallStaticMethod("Fun_Android_Get_Focus");
	}

	public void Android_LostFocus() {
		doCallStaticMethod("Fun_Android_Lost_Focus");
	}

	public void Android_OnConfigurationChanged() {
		doCallStaticMethod("Fun_Android_On_Configuration_Changed");
	}

	/**
	 * Same lookup as doCallStaticMethod, but the SDK method must be static and take (int, int,
	 * Intent) in that order; invoke boxes the two ints.
	 */
	public void Android_OnActivityResult(int requestCode, int resultCode, Intent data) {
		final String key = "Fun_Android_On_Activity_Result";
		if (getInstance().containsKey(key)) {
			String method = "";
			try {
				method = getInstance().getValue(key);
				Method fun = SDK.class.getDeclaredMethod(method, int.class, int.class,
						Intent.class);
				fun.invoke(null, requestCode, resultCode, data);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}

	public void Android_OnNewIntent(Intent intent) {
		final String key = "Fun_Android_On_New_Intent";
		if (getInstance().containsKey(key)) {
			String method = "";
			try {
				method = getInstance().getValue(key);
				// The registered method must take a single Intent parameter.
				Method fun = SDK.class.getDeclaredMethod(method, Intent.class);
				fun.invoke(null, intent);
			} catch (Exception e) {
				Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + method);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hex-encodes the MD5 digest of the string's default-charset bytes as 32 lowercase characters;
	 * returns "" if MD5 is unavailable.
	 */
	public String getMD5(String val) {  
        String signstr = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");  
            md5.update(val.getBytes());  
            byte[] m = md5.digest(); // 计算摘要  
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < m.length; i++) {
                int b = m[i];
                // Maps the signed byte into 0–255, e.g. -1 becomes 255 and prints as "ff".
                if (b < 0) {
                	b += 256;
                }
                // Pads values below 16, so 10 prints as "0a" instead of "a", keeping two
                // characters per byte.
                if (b < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b));
                signstr = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return signstr;
	}
	
	public void sendImei(){
		String channelId = getInstance().getValue("Sdk");	//渠道号
		final String serverid = getInstance().getValue("Game_Server_Id");
		final String uid = getInstance().getValue("Game_Sdk_Uid");
		// For Sdk "abc", server "7" and uid "42" this is "abc_7_42"; absent keys contribute empty
		// parts.
		final String identityId = channelId + "_" + serverid + "_" + uid;
		getInstance().getValue("Game_Sdk_Uid");
		getInstance().getValue("Game_Used_Uid");
		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		// Reading the device id requires the READ_PHONE_STATE permission that getJurisdiction
		// checks and requests.
		final String imei = tm.getDeviceId();/*设备的imei*/
		final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String qdCode1 = getInstance().getValue("qdCode1");
		final String qdCode2 = getInstance().getValue("qdCode2");
		// The parts are concatenated without separators before hashing, e.g. "abc_7_42" + "42" +
		// the imei.
		final String sign = getMD5(identityId + uid + imei);	// md5(identityId + uid + imei)
		String url = getInstance().getValue("Send_Imei_Url");
		final String os = "android";
		RequestParams params = new RequestParams();
		params.put("identityId", identityId);
		params.put("uid", uid);
		params.put("imei", imei);
		params.put("androidId", androidId);
		params.put("qdCode1", qdCode1);
		params.put("qdCode2", qdCode2);
		params.put("serverid", serverid);
		params.put("sign", sign);
		params.put("os", os);
		// Sends every parameter to the URL stored under Send_Imei_Url; the callbacks below handle
		// the response asynchronously.
		HttpUtil.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					response.getInt("state");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

    /**
     * Returns true only when READ_PHONE_STATE is already granted; when a request is made it still
     * returns false, because the user's answer arrives later through the activity's permission
     * callback with request code 1.
     */
    public static Boolean getJurisdiction(){
    	Boolean granted = false;
    	if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    		// Should we show an explanation?
    		if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,Manifest.permission.READ_PHONE_STATE)) {
    			ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    		} else {
    			// When no rationale is wanted, a request is made only on the first start, as
    			// recorded by the FIRSTStart flag, so later calls never prompt again from this
    			// branch.
    			SharedPreferences preferences = mContext.getSharedPreferences("SHARE_APP_TAG", Activity.MODE_PRIVATE);  
        		Boolean isFirst = preferences.getBoolean("FIRSTStart", true);  
        		if(isFirst){
        			preferences.edit().putBoolean("FIRSTStart", false).commit();
        			// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        		}
    		}
    	}else{
    		granted=true;  
    	}
    	
    	return granted;
    }
}
