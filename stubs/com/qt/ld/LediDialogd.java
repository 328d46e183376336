package com.qt.ld;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Ledi channel SDK's start-up call: it logs its arguments.
 */
public class LediDialogd {

	public static void quick(Activity activity, String gameId, String channelId) {
		Log.i("LediDialogd", "quick " + gameId + " " + channelId);
	}
}
