package com.branevan.sbk;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {
	@Before
	public void startApp() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void luaReachesTheActivity() {
		assertEquals("baidu", LuaJavaBridge.doCall("getChannelID", "", false));
	}
}
