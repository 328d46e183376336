/*
 * Clears the quit dialog's open flag and dismisses it when the user cancels.
 */
package com.zenvenor.library;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {

	public void onClick(DialogInterface dialog, int which) {
		AFSDK.DialogShowing = false;
		dialog.dismiss();
	}
}
