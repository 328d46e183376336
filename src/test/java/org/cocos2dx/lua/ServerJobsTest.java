/*
 * Tests of the jobs that reach the local game server: charging, entering the game, and sending the
 * machine code. enterRole starts the host with phone-state permission, runs globalInit with
 * callback id 4, logs in with QQ and fills in the role and charge values. Each test then starts a
 * job and uses waitFor to poll the main looper, because loopj posts the server's answer there. The
 * tests check the requests the server recorded, the YSDK and "Operateed" logs, toasts and the
 * waiting dialog.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tmgp.lmdgwszz.R;
import com.tencent.ysdk.api.YSDKApi;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.MobileInfo;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that reach the game server: charge, enter game and machine code. */
public class ServerJobsTest extends GameHost {

	private void enterRole() throws Exception {
		start(true);
		AFSDK.globalInit("cocos2dx", 4);
		login(R.id.btn_qq);
		// Money "6" shows up as 60 in the getcpid request and in YSDK's recharge, and as 600.0 in
		// the Payment log.
		String[][] values = {{"Game_Charge_Money", "6"}, {"Game_Charge_Type", "1"}, {"Game_Server_Id", "3"},
				{"Game_Server_Name", "S3"}, {"Game_Role_Identityid", "r9"}, {"Game_Role_Name", "hero"},
				{"Game_Money_Name", "钻石"}, {"Game_Role_Level", "12"}};
		for (String[] value : values) {
			AFSDK.globalSetValue(value[0], value[1]);
		}
	}

	private String charge() throws Exception {
		// Emptied first, so the value returned afterwards is the new order's id and not one left
		// over from an earlier charge.
		AFSDK.globalSetValue("Game_Charge_Cpid", "");
		Cocos2dxSupportClass.supportGameCharge();
		// The charge is done once a Payment entry has been logged under the "Operateed" tag.
		waitFor(() -> logs("Operateed").toString().contains("Payment"));
		return AFSDK.globalGetValue("Game_Charge_Cpid");
	}

	@Test
	public void unpaidChargeReportsFail() throws Exception {
		enterRole();
		String order = charge();
		assertTrue(last(requests("/client/getcpid")).contains("amount=60"));
		// No pay state is set, so the payment is cancelled: a toast is shown, the Payment log ends
		// in fail, and no /pay callback is sent.
		assertEquals("recharge 1 60", last(logs("YSDKApi")));
		assertEquals("用户取消支付", ShadowToast.getTextOfLatestToast());
		assertEquals("Payment [3, S3, hero, r9, " + order + ", 钻石, 60, 600.0, 60钻石, " + order + ", fail]",
				last(logs("Operateed")));
		assertTrue(requests("/pay").isEmpty());
	}

	@Test
	public void paidChargeCallsBackTheServer() throws Exception {
		enterRole();
		// Pay state 0 makes the next YSDK payment succeed, as the success log asserted below
		// shows.
		YSDKApi.setNextPayState(0);
		String order = charge();
		// The waiting dialog is taken while it shows and is waited on until it closes, after the
		// /pay callback.
		Dialog waiting = ShadowDialog.getLatestDialog();
		waitFor(() -> !waiting.isShowing());
		assertFalse(waiting.isShowing());
		String pay = last(requests("/pay"));
		// The callback carries the order id, 60 coins and platform qq.
		assertTrue(pay, pay.contains("cporderid=" + order) && pay.contains("coinNum=60") && pay.contains("platform=qq"));
		assertTrue(last(logs("Operateed")).endsWith(", success]"));
	}

	/** An order server that answers the wrong thing: not found, an error page, or a list. */
	@Test
	public void failedOrderToastsAndAllowsAnotherCharge() throws Exception {
		enterRole();
		String url = AFSDK.globalGetValue("Client_Url");
		// Port 0 lets the system pick a free port, read back just below.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		reply(other, "/page/getcpid", 502, "<html><body>Bad Gateway</body></html>");
		reply(other, "/list/getcpid", 200, "[]");
		other.start();
		String base = "http://127.0.0.1:" + other.getAddress().getPort();
		// Three order URLs that fail: a path the game server does not serve, a 502 HTML page, and
		// a 200 answer holding an empty JSON array.
		for (String client : new String[] {url.replace("/client", "/none"), base + "/page", base + "/list"}) {
			AFSDK.globalSetValue("Client_Url", client);
			int toasts = ShadowToast.shownToastCount();
			Cocos2dxSupportClass.supportGameCharge();
			// The toast count is taken before each charge, so each bad answer must produce exactly
			// one new toast.
			waitFor(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(client, toasts + 1, ShadowToast.shownToastCount());
			assertEquals("订单获取失败", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		other.stop(0);
		AFSDK.globalSetValue("Client_Url", url);
		// Once the real URL is back, a charge gets an order id starting with "CP", so the failures
		// left nothing blocked.
		assertTrue(charge().startsWith("CP"));
	}

	/**
	 * Serves one fixed body with the given status; the length is sent with the headers, and the
	 * exchange is closed after the body is written.
	 */
	private static void reply(HttpServer server, String path, int status, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void enterGameReportsImeiAndRole() throws Exception {
		enterRole();
		AFSDK.AF_OnEnterGame();
		waitFor(() -> !requests("/imei").isEmpty());
		String uid = AFSDK.globalGetValue("Game_Sdk_Uid");
		// The sign is the MD5 of "ysdk_3_" plus the uid twice plus the literal text "null"; server
		// id 3 also appears in the identityId.
		String sign = AFSDK.getInstance().getMD5("ysdk_3_" + uid + uid + "null");
		String imei = requests("/imei").get(0);
		assertTrue(imei, imei.contains("identityId=ysdk_3_" + uid) && imei.contains("sign=" + sign));
		// The role entry carries level 12 and two empty trailing fields.
		assertEquals("roleInfo1 [3, S3, hero, r9, 12, , ]", last(logs("Operateed")));
	}

	@Test
	public void sdkInitSendsMachineCodeAndTheAnswerSetsPlatformChange() throws Exception {
		// Starting the host alone, without globalInit, already sends the machine code.
		start(true);
		waitFor(() -> !requests("/machinecode").isEmpty());
		String sign = AFSDK.getInstance().getMD5("null" + "ysdk" + "android" + "machinecode");
		List<String> sent = requests("/machinecode");
		assertTrue(last(sent), last(sent).contains("sign=" + sign));
		// The flag is set by hand and the code is sent again; the server's answer clears it.
		MobileInfo.isPlatformChange = true;
		MobileInfo.sendMachineCode();
		waitFor(() -> !MobileInfo.isPlatformChange);
		assertFalse(MobileInfo.isPlatformChange);
	}
}
