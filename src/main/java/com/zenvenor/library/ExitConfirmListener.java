/*
 * Clears the quit dialog flag, dismisses the dialog, finishes the activity, then ends the process
 * with System.exit(0).
 */
package com.zenvenor.library;

import android.app.Activity;
import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		AFSDK.DialogShowing = false;
		dialog.dismiss();
		((Activity) AFSDK.mContext).finish();
		System.exit(0);
	}
}
