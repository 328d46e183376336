/*
 * Launcher activity of the Cocos2d-x host. On create it hands itself to the support class and to
 * the AFSDK singleton, then starts the splash activity. Each later lifecycle, focus,
 * configuration, activity-result and new-intent callback first runs the superclass and then calls
 * the matching AFSDK method. The static createUpdateActivity builds its intent from the context
 * that the support class keeps, so it needs onCreate to have run first.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity: sets up the support classes, opens the splash and forwards the
 * Android callbacks to the SDK through AFSDK.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the AFSDK and splash calls, so both of them find the support class already
		// given this activity.
		Cocos2dxSupportClass.supportClassInit(this);
		AFSDK.getInstance().mainActivityContext(this);
		Cocos2dxSupportActivity.createFlashScreenActivity(this);
	}

	/**
	 * Static, so it needs no activity instance; the context comes from the support class, and with
	 * no context the intent cannot be built or started.
	 */
	public static void createUpdateActivity(String version, String updateUrl, String updateInfoUrl) {
		Context context = Cocos2dxSupportClass.supportGetContext();
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		// The three strings travel as extras under these keys, so the receiving activity must read
		// them back by the same keys.
		intent.putExtra("activity_type", 1002);
		intent.putExtra("version", version);
		intent.putExtra("update_url", updateUrl);
		intent.putExtra("update_info_url", updateInfoUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AFSDK.getInstance().Android_OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AFSDK.getInstance().Android_OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AFSDK.getInstance().Android_OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AFSDK.getInstance().Android_OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AFSDK.getInstance().Android_OnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AFSDK.getInstance().Android_OnDestroy();
		// Torn down after AFSDK has been told of the destroy, the reverse of the order used in
		// onCreate.
		Cocos2dxSupportClass.supportClassDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus gained and focus lost go to two separate AFSDK calls, not one call with a flag.
		if (hasFocus) {
			AFSDK.getInstance().Android_GetFocus();
		} else {
			AFSDK.getInstance().Android_LostFocus();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AFSDK.getInstance().Android_OnConfigurationChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AFSDK.getInstance().Android_OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AFSDK.getInstance().Android_OnNewIntent(intent);
	}
}
