/*
 * Performs two static device checks whose results go into public flags and AFSDK's store.
 * sendMachineCode sends the device id and two channel codes with an MD5 signature, and sets
 * isPlatformChange from the server's status. getMobileModel marks tall or notched screens and
 * writes "GetFringe" as "true" or "false". mContext is read from AFSDK when the class loads, so
 * AFSDK's context must exist before MobileInfo is first used.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileInfo {

	private static Context mContext = AFSDK.getInstance().getContext();
	public static boolean isMobilePSize = false;
	public static boolean isPlatformChange = false;
	
	public static void sendMachineCode(){
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String qdCode1 = AFSDK.getInstance().getValue("qdCode1");
		String qdCode2 = AFSDK.getInstance().getValue("qdCode2");
		String machineCodeUrl = AFSDK.getInstance().getValue("Send_MachineCode_Url");
		String machineCodeSign = AFSDK.getInstance().getValue("MachineCode_Sign");
		String os = "android";
		
		StringBuffer sb = new StringBuffer();
		sb.append(imei);
		sb.append(qdCode1);
		sb.append(qdCode2);
		sb.append(machineCodeSign);
		// The signature is the MD5 of imei, qdCode1, qdCode2 and MachineCode_Sign joined with no
		// separators; only the hash is sent, never MachineCode_Sign itself. StringBuffer appends a
		// null value as "null".
		String sign = AFSDK.getInstance().getMD5(sb.toString());
		
		RequestParams params = new RequestParams();
		params.put("imei", imei);
		params.put("qdCode1", qdCode1);
		params.put("qdCode2", qdCode2);
		params.put("os", os);
		params.put("sign", sign);
		
		HttpUtil.get(machineCodeUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int status = response.getInt("status");
					// Status 0 sets the flag and any other status clears it; a reply without a
					// numeric status leaves the previous value.
					if(status == 0){
						isPlatformChange = true;
					}else{
						isPlatformChange = false;
					}
				} catch (JSONException e) {}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers,throwable, errorResponse);
			}
		});
	}
	
	public static void getMobileModel() {
		//判断手机尺寸
		WindowManager wm = ((Activity) mContext).getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
		// A ratio between 2.0 and 2.2 counts as tall: 1080×2280 gives about 2.11 and qualifies,
		// while 1080×1920 gives about 1.78 and does not. In landscape the ratio is below 1, so
		// only the feature check below can match.
		double displayRatio = 1.0 * height / width;
		
		if(2.0 < displayRatio && displayRatio < 2.2){
			isMobilePSize = true;
		}
		
		//判断品牌
		if(mContext.getPackageManager().
				hasSystemFeature("com.oppo.feature.screen.heteromorphism")){
			isMobilePSize = true;
		}
		
		// isMobilePSize is never reset here, so once true it stays true for the process.
		if(isMobilePSize){
			AFSDK.getInstance().setValue("GetFringe", "true");
		}else{
			AFSDK.getInstance().setValue("GetFringe", "false");
		}
	}
}
