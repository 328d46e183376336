package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHost {

	@Test
	public void launchRunsSplashAndInitsSdk() throws Exception {
		start(false);
		assertEquals("0 ToGame_StartUp/", lua().get(0));
		assertTrue(logs("YSDKApi").get(0).startsWith("onCreate"));
		assertTrue(splash.get().isFinishing());
	}
}
