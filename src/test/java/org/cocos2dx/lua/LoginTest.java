/*
 * Login tests. Each test starts the host without phone-state permission and runs globalInit with
 * callback id 5, so every Lua result it checks starts with "5 ". The tests then drive the QQ and
 * WeChat chooser, YSDK's own login notices, session checks, account switching and the name dialog
 * used when no SDK is attached. They check what reached Lua, the stored uid values, toasts and
 * whether dialogs are still showing.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.tencent.tmgp.lmdgwszz.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.MobileInfo;
import com.zenvenor.sdk.SDK;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameHost {

	@Before
	public void launch() throws Exception {
		start(false);
		AFSDK.globalInit("cocos2dx", 5);
		idle();
	}

	@Test
	public void qqLoginIsSavedSoTheNextLoginSkipsTheChooser() {
		AlertDialog chooser = login(R.id.btn_qq);
		String uid = AFSDK.globalGetValue("Game_Sdk_Uid");
		// The stored SDK uid is 32 characters long, and Lua receives it with "ysdk_" in front, the
		// same value that is saved as the used uid.
		assertEquals(32, uid.length());
		assertEquals("5 LOGINRESULT/ysdk_" + uid, lastLua());
		assertEquals("ysdk_" + uid, AFSDK.globalGetValue("Game_Used_Uid"));
		assertFalse(chooser.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Cocos2dxSupportClass.supportLoginView();
		idle();
		// A second login call shows no chooser, because the dialog it shows has no QQ button, and
		// it sends the saved result again.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_qq));
		assertEquals("5 LOGINRESULT/ysdk_" + uid, lastLua());
		// Three entries: the startup message with id 0, the first login result and the repeated
		// one.
		assertEquals(3, lua().size());
	}

	@Test
	public void weChatLoginAndUserCentreAskForTheWeChatUser() {
		login(R.id.btn_wx);
		assertEquals("5 LOGINRESULT/ysdk_" + AFSDK.globalGetValue("Game_Sdk_Uid"), lastLua());
		AFSDK.AF_EnterUserCenter();
		idle();
		assertEquals("queryUserInfo WX", last(logs("YSDKApi")));
	}

	@Test
	public void failedOrRefusedLoginSendsNoResult() {
		// This flag makes the next YSDK login fail, as the failure toast asserted below shows; the
		// chooser stays open for another try.
		YSDKApi.setNextLoginFlag(1002);
		AlertDialog chooser = login(R.id.btn_qq);
		assertEquals("QQ登陆失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(chooser.isShowing());

		// With the platform-change flag set, the same click is refused with a different toast; it
		// is cleared straight away because statics outlive the test.
		MobileInfo.isPlatformChange = true;
		chooser.findViewById(R.id.btn_qq).performClick();
		idle();
		MobileInfo.isPlatformChange = false;
		assertEquals("请使用第一次登录游戏的应用登录", ShadowToast.getTextOfLatestToast());
		// Only the startup message reached Lua, so neither the failed login nor the refused one
		// sent a result.
		assertEquals(1, lua().size());
	}

	/** YSDK tells of a login that the game did not ask for in this run, as its automatic one at a start. */
	@Test
	public void loginNoticeWithoutALoginCallIsHandled() throws Exception {
		// Empties SDK's private static progress field, so the notice below is handled as one the
		// game never asked for in this run.
		Field progress = SDK.class.getDeclaredField("progress");
		progress.setAccessible(true);
		progress.set(null, null);
		YSDKApi.setNextLoginFlag(1002);
		YSDKApi.login(ePlatform.QQ);
		idle();
		assertEquals("QQ登陆失败", ShadowToast.getTextOfLatestToast());
		// The failure flag covered only the first login, so this second notice succeeds and sends
		// a login result.
		YSDKApi.login(ePlatform.QQ);
		idle();
		assertEquals("5 LOGINRESULT/ysdk_" + AFSDK.globalGetValue("Game_Sdk_Uid"), lastLua());
	}

	@Test
	public void sessionIsValidOnlyWithALogin() {
		// Before any login the session check answers false; after a QQ login it answers true.
		AFSDK.AF_CheckSessionValid();
		idle();
		assertEquals("5 SESSIONRESULT/false", lastLua());
		login(R.id.btn_qq);
		AFSDK.AF_CheckSessionValid();
		idle();
		assertEquals("5 SESSIONRESULT/true", lastLua());
	}

	@Test
	public void switchAccountLogsOutAndShowsTheChooserAgain() {
		AlertDialog chooser = login(R.id.btn_qq);
		AFSDK.AF_SwitchAccount();
		idle();
		// Switching account empties both the SDK uid and the used uid.
		assertEquals("", AFSDK.globalGetValue("Game_Sdk_Uid"));
		assertEquals("", AFSDK.globalGetValue("Game_Used_Uid"));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A fresh chooser is showing, not the one that was dismissed, and it offers WeChat again.
		assertTrue(again != chooser && again.isShowing());
		assertNotNull(again.findViewById(R.id.btn_wx));
		AFSDK.AF_CheckSessionValid();
		idle();
		assertEquals("5 SESSIONRESULT/false", lastLua());
	}

	@Test
	public void withoutSdkTheNameDialogLogsInAndKeepsTheName() {
		// With no SDK attached, the login view is a dialog with a name field instead of the
		// chooser.
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportLoginView();
		idle();
		// Confirming an empty name gives a toast and leaves the dialog showing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("用户名为空。", ShadowToast.getTextOfLatestToast());

		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		((EditText) shadowOf(again).getView()).setText(" player1 ");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The name is trimmed: " player1 " reaches Lua and storage as "player1".
		assertEquals("5 LOGINRESULT/player1", lastLua());
		assertEquals("player1", AFSDK.globalGetValue("Game_Sdk_Uid"));

		Cocos2dxSupportClass.supportLoginView();
		idle();
		// The next name dialog is filled in with the stored name.
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("player1", name.getText().toString());
	}
}
