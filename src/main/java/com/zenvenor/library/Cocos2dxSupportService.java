/*
 * Acts as a service with two modes, chosen by the int extra "type". In download mode it queues the
 * update URL with DownloadManager, saves the download id in "user" preferences and listens for
 * ACTION_DOWNLOAD_COMPLETE. When the saved id completes successfully it opens the package
 * installer, and after any completion of that id it unregisters and stops itself. In push mode,
 * which alarms from Cocos2dxSupportClass trigger, it posts a notification carrying the PUSH_MSG
 * text that reopens AppActivity. It then stops unless a download receiver is registered.
 */
package com.zenvenor.library;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import org.cocos2dx.lua.AppActivity;

@SuppressLint("NewApi")
public class Cocos2dxSupportService extends Service {
	public static final String ACTION = "com.zenvenor.library.Cocos2dxSupportService"; 
	private static final String UPDATEURL = "UpdateUrl"; 
	private static final String DOWNLOADID = "DownloadId";
	
	public static final String PUSH_MSG = "info";
	public static final String SERVICETYPE = "type";
	public static final int TYPE_DOWNLOAD = 1000; 
	public static final int TYPE_PUSH = 1001;
	/**
	 * Serves as both the notification id and the content PendingIntent request code. Each push
	 * takes the current value and then increments it, so earlier notifications are not replaced.
	 * It restarts at 0 in a new process.
	 */
	private static int pendingId = 0;
	
	/**
	 * Non-null while a download is awaited; push mode checks it before stopping the service.
	 */
	private BroadcastReceiver mDownLoadReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent gives type 0, and neither mode runs.
		int type = intent == null ? 0 : intent.getIntExtra(SERVICETYPE, 0);
		
		if (type == TYPE_DOWNLOAD) {
			runAsDownLoadService(intent);
		}
		
		if (type == TYPE_PUSH){
			runAsPushService(intent);
		}
	}
	
	/**
	 * Shows the system downloads screen, then starts this service in download mode with the URL.
	 */
	public static final void createDownloadService(Context context, String updateUrl) {
		Intent actIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
		context.startActivity(actIntent);
		
		Intent serIntent = new Intent(ACTION);
		serIntent.putExtra(SERVICETYPE, TYPE_DOWNLOAD);
		serIntent.putExtra(UPDATEURL, updateUrl);
		serIntent.setPackage(context.getPackageName());
		context.startService(serIntent);
	}
	
	private final void runAsDownLoadService(Intent intent) {
		downloadRegisterReceiver();
		downloadDoUpdate(intent.getStringExtra(UPDATEURL));
	}
	
	/**
	 * Registers at most once per service instance.
	 */
	private final void downloadRegisterReceiver() {
		if (mDownLoadReceiver != null) {
			return;
		}
		mDownLoadReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				downloadDoReceive(context, intent);
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mDownLoadReceiver, filter);
	}
	
	private final void downloadDoReceive(Context context, Intent in) {
		String action = in.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			long id = in.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (downloadIsTarget(context, id)) {
				downloadAutoInstall(context, id);
			}
		}
	}
	
	/**
	 * Only the most recently saved id matches; completions of other downloads are ignored.
	 */
	private final boolean downloadIsTarget(Context context, long id) {
		return downloadLoadId(context) == id;
	}

	private final void downloadDoUpdate(String url){
		DownloadManager d = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		long id = d.enqueue(downloadCreateRequest(url));
		downloadSaveId(this, id);
	}
	
	/**
	 * The service shuts down whether or not the download succeeded, so a failed download ends
	 * without an install.
	 */
	private final void downloadAutoInstall(Context context, long id) {
		DownloadManager d = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor dlCursor = d.query(new DownloadManager.Query().setFilterById(id));
		if (dlCursor.moveToNext() && dlCursor.getInt(dlCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
				== DownloadManager.STATUS_SUCCESSFUL) {
			int i = dlCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			Uri uri = Uri.parse(dlCursor.getString(i));
			downloadDoInstall(uri);
		}
		dlCursor.close();
		downloadServiceDestroy();
	}

	private final void downloadDoInstall(Uri uri) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	private final void downloadServiceDestroy() {
		unregisterReceiver(mDownLoadReceiver);
		Intent serIntent = new Intent(ACTION);
		serIntent.setPackage(getPackageName());
		stopService(serIntent);
	}

	private final DownloadManager.Request downloadCreateRequest(String updateUrl) {
		// The title and file name are the last path segment: a URL ending in "/game.apk" gives
		// "game.apk".
		String appName = updateUrl.substring(updateUrl.lastIndexOf("/") + 1);

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateUrl));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);
		request.setTitle(appName);
		request.setDescription("Rome update");
		request.setMimeType(downloadGetMime(updateUrl));

		// Only with mounted external storage is the file placed in the public "/AFGame_Rome"
		// directory; otherwise DownloadManager picks the location.
		if (downloadGetExStorageState()) {
			request.setDestinationInExternalPublicDir("/AFGame_Rome", appName);
		}
		return request;
	}

	/**
	 * Returns null when the URL's extension has no known MIME type.
	 */
	private final String downloadGetMime(String url) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap
				.getFileExtensionFromUrl(url));
	}

	private final boolean downloadGetExStorageState() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Uses the same "user" preferences file as the test login dialog. commit writes synchronously,
	 * so the id is saved before a completion broadcast is handled.
	 */
	private final void downloadSaveId(Context context, long id) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		sp.edit().putLong(DOWNLOADID, id).commit();
	}

	private final long downloadLoadId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		return sp.getLong(DOWNLOADID, 0);
	}
	
	public static final void createPushService(Context context) {
		Intent serIntent = new Intent(ACTION);
		serIntent.putExtra(SERVICETYPE, TYPE_PUSH);
		serIntent.setPackage(context.getPackageName());
		context.startService(serIntent);
	}
	
	private final void runAsPushService(Intent intent) {
		String info = intent.getStringExtra(PUSH_MSG);
		pushShowNotification(info);
	}
	
	private final void pushShowNotification(String info) {
		NotificationManager manager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(pendingId, pushCreateNotification(info));
		pendingId++;
		
		Intent serIntent = new Intent(ACTION);
		serIntent.setPackage(getPackageName());
		// A push that arrives during a download leaves the service running so the download
		// receiver stays registered.
		if (mDownLoadReceiver == null) {
			stopService(serIntent);
		}
	}
	
	/**
	 * The title and icon are looked up by resource name ("app_name" string, "icon" drawable) in
	 * the app's package.
	 */
	private final Notification pushCreateNotification(String info) {
		Notification.Builder notify = new Notification.Builder(getApplicationContext());
		
		Resources res = getResources();
		int app_name_id = res.getIdentifier("app_name", "string", getPackageName());
		notify.setContentTitle(res.getString(app_name_id));
		notify.setTicker(res.getString(app_name_id));
		notify.setContentText(info);
		notify.setSmallIcon(res.getIdentifier("icon", "drawable", getPackageName()));
		
		notify.setWhen(System.currentTimeMillis());
		notify.setDefaults(Notification.DEFAULT_SOUND);
		notify.setAutoCancel(true);
		notify.setContentIntent(pushCreatePending());
		return notify.build();
	}
	
	/**
	 * Uses a launcher-style intent so tapping the notification brings AppActivity forward.
	 */
	private final PendingIntent pushCreatePending() {
		Intent intent = new Intent();
		intent.setClass(this, AppActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return PendingIntent.getActivity(this, 
				pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
