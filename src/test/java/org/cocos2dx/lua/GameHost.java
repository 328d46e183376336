package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.tencent.ysdk.api.YSDKApi;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.MobileInfo;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared set-up: Android launches AppActivity, the game-server URLs point at the stand-in, and the
 * splash runs to its end, as on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHost {
	/**
	 * Static and made once, so later tests and test classes in the run share it; port 0 takes a
	 * free port.
	 */
	protected static GameServer server;
	protected ActivityController<AppActivity> app;
	protected ActivityController<Cocos2dxSupportActivity> splash;

	protected void start(boolean phoneState) throws Exception {
		if (server == null) {
			server = new GameServer(0);
		}
		// Statics live on from one test to the next in a Robolectric sandbox: reset what a test changes.
		server.requests.clear();
		AFSDK.isAttachSDK = true;
		AFSDK.DialogShowing = false;
		YSDKApi.logout();
		// Granted before setup, so the launch finds the permission already held; without it the
		// app asks for it, as StartTest checks.
		if (phoneState) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		}
		app = Robolectric.buildActivity(AppActivity.class).setup();
		// Reset after setup, not before, so nothing the launch does is left over.
		MobileInfo.isPlatformChange = false;
		// These values are read after setup, so they are the launched app's; a URL without
		// ":18080" stays unchanged.
		for (String key : new String[] {"Client_Url", "Pay_Callback_Url", "Send_Imei_Url", "Send_MachineCode_Url"}) {
			AFSDK.globalSetValue(key, AFSDK.globalGetValue(key).replace(":18080", ":" + server.getPort()));
		}
		// The splash is built from the intent that AppActivity.onCreate started.
		splash = Robolectric.buildActivity(Cocos2dxSupportActivity.class, next(app.get())).setup();
		idle();
	}

	/** Opens the login as Lua does and presses a button of the chooser. */
	protected static AlertDialog login(int button) {
		Cocos2dxSupportClass.supportLoginView();
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		chooser.findViewById(button).performClick();
		idle();
		return chooser;
	}

	/**
	 * Takes the intent off the queue, so a second call gives the next one, or null if none is
	 * left.
	 */
	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the main looper, delayed messages included. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	/** Waits for an answer from the game server, which loopj posts to the main looper. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up quietly after 5 s and leaves the failure to the caller's asserts.
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			// The posted answers run here; the sleep gives the server thread time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** What reached Lua, as "functionId METHOD/param". */
	protected static List<String> lua() {
		return logs(Cocos2dxLuaJavaBridge.TAG);
	}

	protected static String lastLua() {
		return last(lua());
	}

	protected static <T> T last(List<T> list) {
		// Throws IndexOutOfBoundsException on an empty list.
		return list.get(list.size() - 1);
	}

	/** The game server's requests whose path starts so. */
	protected static List<String> requests(String path) {
		List<String> list = new ArrayList<String>();
		// The server's thread adds to this list while the test reads it.
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(path)) {
					list.add(request);
				}
			}
		}
		return list;
	}

	protected static List<String> logs(String tag) {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			list.add(item.msg);
		}
		return list;
	}
}
