/*
 * Tests of screens opened from Lua. Each test starts with phone-state permission granted and runs
 * globalInit with callback id 2. The tests cover the quit dialog with and without the SDK, the
 * packaged help page in a web view, the update dialog with its download service, and local push
 * alarms and notifications. Robolectric only records the activities and services that are started,
 * so the tests build the next started one themselves from the recorded intent. The
 * LegacyStorageRequest shadow lets the update download go to a public folder.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.Cocos2dxSupportService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/** Quit dialogs, web view, update and local push. */
public class ScreensTest extends GameHost {
	/**
	 * Taken after start, and used to reach system services, the preferences, broadcasts and the
	 * recorded service starts.
	 */
	private Application application;

	@Before
	public void launch() throws Exception {
		start(true);
		AFSDK.globalInit("cocos2dx", 2);
		idle();
		application = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the latest alert dialog. If a quit dialog is already showing and no new one is
	 * built, this is the old dialog, which the no-SDK test relies on.
	 */
	private static AlertDialog quit() {
		AFSDK.AF_QuitDialog();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void quitDialogWithSdkCancels() {
		AlertDialog dialog = quit();
		// With the SDK attached the quit dialog has its own title, different from the one used
		// without the SDK, and cancelling it closes it.
		assertEquals("退出", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitDialogWithoutSdkShowsOnceUntilCancelled() {
		AFSDK.isAttachSDK = false;
		AlertDialog dialog = quit();
		assertEquals("提示", shadowOf(dialog).getTitle());
		// Without the SDK the static DialogShowing flag is set, and a second quit request returns
		// the same dialog instead of building another.
		assertTrue(AFSDK.DialogShowing);
		assertSame(dialog, quit());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling clears the flag and closes the dialog, so the next request builds a new
		// dialog.
		assertFalse(AFSDK.DialogShowing || dialog.isShowing());
		assertTrue(quit() != dialog);
	}

	@Test
	public void webViewLoadsPackagedPageAndBackCloses() {
		Cocos2dxSupportClass.supportWebviewActivity("assets/help.html");
		Cocos2dxSupportActivity page = Robolectric.buildActivity(Cocos2dxSupportActivity.class, next(app.get()))
				.setup().get();
		// The content root's second child is the web view. The first view inside its first child
		// is clicked, and that click finishes the page.
		ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) root.getChildAt(1);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * On a device an app that targets 25 keeps legacy storage, so its download may go to any public
	 * folder; Robolectric's request allows only the standard ones, as for targets from 29 on.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * The real Request behind this shadow, returned so that calls on it can still be chained.
		 */
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Creates the public folder if it is missing and sets the destination under it through
			// the base class, without checking which folder type was asked for.
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			return request;
		}
	}

	@Test
	@Config(shadows = LegacyStorageRequest.class)
	public void updateShowsDialogAndDownloadServiceInstallsTheApk() {
		// With empty URLs no update activity is started.
		Cocos2dxSupportClass.supportUpdate("2.0.0", "", "");
		assertNull(next(app.get()));
		Cocos2dxSupportClass.supportUpdate("2.0.0", "http://127.0.0.1/game.apk", "http://127.0.0.1/info");
		Robolectric.buildActivity(Cocos2dxSupportActivity.class, next(app.get())).setup();
		assertEquals("版本升级: 2.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long id = startDownload();
		assertEquals("http://127.0.0.1/game.apk", download(id).getUri().toString());

		// A completion broadcast carrying another download's id (the stored id plus one) starts
		// nothing.
		completeDownload(id + 1);
		assertNull(next(app.get()));
		// Only once the stored download is marked successful does its completion start the
		// installer, with the APK MIME type and a uri ending in game.apk.
		download(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		completeDownload(id);
		Intent install = next(app.get());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().toString().endsWith("game.apk"));
	}

	/** A download that fails, and the service started again by Android with no intent. */
	@Test
	public void downloadServiceReleasesAFailedDownloadAndSurvivesARestart() {
		// A failed download starts no installer, and afterwards no receiver for download
		// completion is left registered.
		long id = startDownload();
		download(id).setStatus(DownloadManager.STATUS_FAILED);
		completeDownload(id);
		assertNull(next(app.get()));
		for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
			assertFalse(wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

		// Android restarts a service by passing a null intent; the test passes as long as this
		// call does not throw.
		Robolectric.buildService(Cocos2dxSupportService.class).create().get().onStartCommand(null, 0, 2);
	}

	/** Starts the download service as the update screen does and returns the download's id. */
	private long startDownload() {
		// Before the service is started, the download view is opened; the service is then built
		// from the recorded start and run once.
		Cocos2dxSupportService.createDownloadService(application, "http://127.0.0.1/game.apk");
		assertEquals("android.intent.action.VIEW_DOWNLOADS", next(app.get()).getAction());
		Robolectric.buildService(Cocos2dxSupportService.class, shadowOf(application).getNextStartedService())
				.create().startCommand(0, 1);
		// The service stores the download id under "DownloadId" in the "user" preferences; 0 comes
		// back if nothing was stored.
		return application.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("DownloadId", 0);
	}

	private ShadowDownloadManager.ShadowRequest download(long id) {
		DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
		return shadowOf(shadowOf(downloads).getRequest(id));
	}

	private void completeDownload(long id) {
		// Idling after the broadcast lets the download service's receiver run on the main looper
		// before the test asserts.
		application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void updateWithoutSdkShowsTheDebugDialog() {
		// Without the SDK the update screen shows a dialog titled DEBUG instead of the version
		// dialog.
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportUpdate("2.0.0", "http://127.0.0.1/game.apk", "");
		Robolectric.buildActivity(Cocos2dxSupportActivity.class, next(app.get())).setup();
		assertEquals("DEBUG", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void localPushShowsNotificationThatOpensTheGame() throws Exception {
		// Starting push asks Lua for the local notification data under callback id 2.
		Cocos2dxSupportClass.supportStartPush();
		idle();
		assertEquals("2 ToGame_GetLocalNotificationData", lastLua());

		// The support class keeps its AlarmManager in the private static mAlarm, read here so the
		// scheduled alarms can be inspected.
		Field field = Cocos2dxSupportClass.class.getDeclaredField("mAlarm");
		field.setAccessible(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) field.get(null));
		// Stopping first leaves only the two alarms set below to count.
		Cocos2dxSupportClass.supportStopPush();
		// A count push of "60" seconds fires about 60000 ms from now; the check allows 1000 ms
		// either way.
		Cocos2dxSupportClass.supportSetCountPush("60", "体力已满");
		// The on-time push is a repeating alarm with a seven-day interval.
		Cocos2dxSupportClass.supportSetOnTimePush("3600", "活动开始");
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(60000, set.get(0).triggerAtTime - System.currentTimeMillis(), 1000);
		assertEquals(AlarmManager.INTERVAL_DAY * 7, set.get(1).getIntervalMs());

		// Alarms do not fire here, so the service is run by hand with the intent saved in the
		// first alarm's PendingIntent.
		Intent fired = shadowOf(set.get(0).operation).getSavedIntent();
		Robolectric.buildService(Cocos2dxSupportService.class, fired).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification shows the count push's text, and tapping it opens AppActivity.
		Notification shown = last(shadowOf(manager).getAllNotifications());
		assertEquals("游戏", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("体力已满", shown.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());

		// Stopping push cancels both alarms.
		Cocos2dxSupportClass.supportStopPush();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
