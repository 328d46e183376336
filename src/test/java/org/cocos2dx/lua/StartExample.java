package org.cocos2dx.lua;

import com.tencent.tmgp.lmdgwszz.R;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the Android host's and the Lua scripts' part. Android launches AppActivity and the
 * splash, Lua initialises the bridge, opens the login and the player presses QQ. Run it with
 * mvn test -Dtest=StartExample
 */
public class StartExample extends GameHost {

	@Test
	public void run() throws Exception {
		// Port 18080 is the one in the default URLs, so start keeps this server and the replace
		// changes nothing. Later classes in the same run share it.
		server = new GameServer(18080);
		start(true);
		AFSDK.globalInit("cocos2dx", 7);
		Cocos2dxSupportClass.supportLoginView();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_qq).performClick();
		idle();
		System.out.println("What reached Lua (function id, METHOD/param):");
		for (String line : lua()) {
			System.out.println("  " + line);
		}
	}
}
