/*
 * Startup tests. Each test launches AppActivity and the splash through start without phone-state
 * permission. They check the first Lua message and the default global values, how the splash logo
 * is scaled, how globalInit changes the channel and callback id, the order of lifecycle calls
 * reaching YSDK, shared values, the permission request, a failed SDK init and the MD5 helper.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends GameHost {

	@Test
	public void launchRunsSplashAndInitsSdk() throws Exception {
		start(false);
		// The first Lua message uses callback id 0 and carries an empty parameter.
		assertEquals("0 ToGame_StartUp/", lua().get(0));
		assertTrue(logs("YSDKApi").contains("onCreate " + app.get()));
		// The splash has run to its end and is finishing.
		assertTrue(splash.get().isFinishing());
		assertEquals("cocos2dx", AFSDK.globalGetValue("Platform"));
		assertEquals("1.2.0", AFSDK.globalGetValue("Version"));
		assertFalse(AFSDK.globalGetValue("uuid").isEmpty());
		assertEquals("false", AFSDK.globalGetValue("GetFringe"));
	}

	/**
	 * The 300x100 logo, scaled to the screen's height: wider than the screen, narrower, or as it is.
	 * Android's own bitmaps, as on a device, where an unchanged bitmap is handed back as it is.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void splashLogoFillsTheScreenHeightAndAtMostItsWidth() throws Exception {
		start(false);
		// The 300x100 logo is scaled to the screen height. On a 200x200 screen the 600x200 result
		// is capped at the width, giving 200x200; on 1000x200 it is 600x200; on 1000x100 it stays
		// 300x100.
		String[][] screens = {{"w200dp-h200dp", "200x200"}, {"w1000dp-h200dp", "600x200"}, {"w1000dp-h100dp", "300x100"}};
		for (String[] screen : screens) {
			RuntimeEnvironment.setQualifiers(screen[0]);
			Cocos2dxSupportActivity.createFlashScreenActivity(app.get());
			Robolectric.buildActivity(Cocos2dxSupportActivity.class, next(app.get())).create();
			Bitmap logo = Cocos2dxSupportActivity.bitmap;
			assertEquals(screen[0], screen[1], logo.getWidth() + "x" + logo.getHeight());
			// When Android hands back the same bitmap unchanged, it must not have been recycled.
			assertFalse(screen[0], logo.isRecycled());
		}
	}

	@Test
	public void globalInitSetsChannelAndCallbackId() throws Exception {
		start(false);
		// After globalInit with "qq" and 11, the channel is Android_ysdk, the platform is "qq",
		// and results go to Lua under id 11.
		AFSDK.globalInit("qq", 11);
		idle();
		assertEquals("Android_ysdk", AFSDK.globalGetValue("Channel"));
		assertEquals("qq", AFSDK.globalGetValue("Platform"));
		AFSDK.AF_CheckSessionValid();
		idle();
		assertEquals("11 SESSIONRESULT/false", lastLua());
	}

	@Test
	public void lifecycleReachesYsdk() throws Exception {
		start(false);
		Activity activity = app.get();
		int before = logs("YSDKApi").size();
		app.pause().stop().restart().resume().newIntent(new Intent("push"));
		activity.startActivityForResult(new Intent("pick"), 7);
		shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, null);
		app.pause().stop().destroy();
		List<String> calls = new ArrayList<String>();
		// Only the first word of each YSDKApi log is kept. handleIntent comes from onNewIntent,
		// and onActivityResult from the result delivered to the activity.
		for (String log : logs("YSDKApi").subList(before, logs("YSDKApi").size())) {
			calls.add(log.split(" ")[0]);
		}
		assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onResume", "handleIntent",
				"onActivityResult", "onPause", "onStop", "onDestroy"), calls);
		// The last lifecycle call was made with this same activity.
		assertTrue(last(logs("YSDKApi")).contains(activity.toString()));
	}

	@Test
	public void sharedValuesAndVersion() throws Exception {
		start(false);
		AFSDK.globalSetValue("Game_Role_Name", "hero");
		assertEquals("hero", AFSDK.globalGetValue("Game_Role_Name"));
		// A key that was never set reads as "", not null.
		assertEquals("", AFSDK.globalGetValue("Never_Set"));
		assertEquals("1.2.0", Cocos2dxSupportClass.supportGetVersion());
		Cocos2dxSupportClass.supportSetImmersive(app.get());
		// Immersive mode sets some system UI visibility flags on the decor view.
		assertTrue(app.get().getWindow().getDecorView().getSystemUiVisibility() != 0);
	}

	@Test
	public void phoneStatePermissionIsAskedOnce() throws Exception {
		start(false);
		// The launch asked for phone-state permission. getJurisdiction answers false without
		// asking again, so the last request is unchanged, and true once the permission is granted.
		ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
		assertFalse(AFSDK.getJurisdiction());
		assertSame(asked, shadowOf(app.get()).getLastRequestedPermission());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(AFSDK.getJurisdiction());
	}

	@Test
	public void failedInitToastsAndInitsAgainWhileUnregisteredKeysAreIgnored() throws Exception {
		start(false);
		// These calls come before globalInit, so no callback id is registered: nothing reaches Lua
		// beyond startup, and no exception is logged.
		AFSDK.AF_CheckAuthenticate();
		AFSDK.AF_OnRoleCreate();
		AFSDK.AF_OnRoleLevelUp();
		idle();
		assertEquals(1, lua().size());
		assertFalse(logs("Cocos2dx").toString().contains("Exception"));

		// A failed init result under id 0 shows a retry toast and creates YSDK again, without
		// passing anything to Lua.
		Cocos2dxSupportClass.supportReturnResult(0, "INITRESULT/false");
		idle();
		assertEquals("SDK初始化失败, 重试", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Collections.frequency(logs("YSDKApi"), "onCreate " + app.get()));
		assertEquals(1, lua().size());
	}

	@Test
	public void md5IsLowercaseHexWithLeadingZeros() {
		// MD5 of "abc" as lowercase hex; the byte 0x01 must stay two digits, as "01".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AFSDK.getInstance().getMD5("abc"));
	}
}
