/*
 * Drives the Lua-Java bridge against an activity built by Robolectric and checks each path by the
 * strings it yields: callbacks into registered Lua functions, platform sign-in, manifest values,
 * game params, HTTP requests to a local server, network and device info, push messages, toasts,
 * notifications and parameter joining. Lua functions are simulated by Java lambdas put into the
 * static table of Cocos2dxLuaJavaBridge, so each test asserts on what those lambdas recorded.
 */
package com.branevan.sbk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.baidu.platform.BaiduPlatform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {
	private AppActivity activity;

	@Before
	public void startApp() {
		// setup() runs the activity through onCreate, so AppActivity.getInstance() is set before
		// each test body runs.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** the Lua function registered under luaFunctionId and key, and what it was called with */
	private static List<String> luaFunction(String key, int luaFunctionId) {
		// Records every string the function is called with, in call order, so the caller can
		// assert on the whole sequence.
		final List<String> calls = new ArrayList<String>();
		Cocos2dxLuaJavaBridge.putLuaFunction(luaFunctionId, calls::add);
		LuaJavaBridge.addCallback(key, luaFunctionId);
		return calls;
	}

	@Test
	public void luaReachesTheActivity() {
		assertEquals("baidu", LuaJavaBridge.doCall("getChannelID", "", false));
	}

	@Test
	public void callbacksReachTheLuaFunctionOfTheirKey() {
		List<String> first = luaFunction("k", 1);
		LuaJavaBridge.callbackLua("k", "msg");
		List<String> second = luaFunction("k", 2);
		// The one-argument form reaches Lua with an empty string, which is why second ends up as
		// [""].
		LuaJavaBridge.callbackLua("k");
		// adding the key again released the old function
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(1, "late");
		assertEquals(Arrays.asList("msg"), first);
		assertEquals(Arrays.asList(""), second);
	}

	@Test
	public void platformSignInReachesLua() {
		// Trace: login with nobody signed in sends {"state":0}; after signIn("li") it sends state
		// 1 with the name; logout returns "" and fires onUserLogout once with ""; the last login
		// sends state 0 again because logout cleared the user.
		List<String> login = luaFunction("onUserLogin", 10);
		List<String> logout = luaFunction("onUserLogout", 11);
		LuaJavaBridge.doCall("login", "", true);
		BaiduPlatform.signIn("li");
		LuaJavaBridge.doCall("login", "", true);
		assertEquals("", LuaJavaBridge.doCall("logout", "", true));
		LuaJavaBridge.doCall("login", "", true);
		assertEquals(Arrays.asList("{\"state\":0}", "{\"state\":1,\"name\":\"li\"}", "{\"state\":0}"), login);
		assertEquals(Arrays.asList(""), logout);
	}

	@Test
	public void appInfoComesFromTheManifest() {
		// Both values come from the manifest used by the test build; a key missing from the
		// meta-data gives null rather than "".
		assertEquals("1.0", LuaJavaBridge.doCall("getVersionName", "", false));
		assertEquals("1", LuaJavaBridge.doCall("getVersionCode", "", false));
		assertNull(LuaJavaBridge.getMetaValue("NO_SUCH_KEY"));
	}

	@Test
	public void gameParamsAreKeptAndBadCallsGiveEmpty() {
		// The content must be JSON with key and value; the non-JSON "level=4" still returns "" but
		// leaves the stored 3 untouched, and an unknown api also gives "".
		assertEquals("", LuaJavaBridge.doCall("setGameParam", "{\"key\":\"level\",\"value\":\"3\"}", false));
		assertEquals("3", LuaJavaBridge.getGameParam("level"));
		assertEquals("", LuaJavaBridge.doCall("setGameParam", "level=4", false));
		assertEquals("3", LuaJavaBridge.getGameParam("level"));
		assertEquals("", LuaJavaBridge.doCall("noSuchApi", "x", false));
	}

	@Test
	public void accountCheckAndHttpCallsReachTheServer() throws Exception {
		// answers with the method, the path and the request's body
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// The \A delimiter makes the whole body one token; an empty body has no token, hence
			// the hasNext check.
			Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ (body.hasNext() ? body.next() : "")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			LuaJavaBridge.doCall("setGameParam", "{\"key\":\"checkURL\",\"value\":\"" + base + "/check\"}", false);
			// checkPlatFormAccount POSTs its argument as the body to the URL stored under the
			// checkURL game param.
			assertEquals("POST /check\nuid=1&token=t", LuaJavaBridge.checkPlatFormAccount("uid=1&token=t"));
			assertEquals("GET /user?uid=1", LuaJavaBridge.get(base + "/user?uid=1"));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped the requests fail, and both calls are expected to return ""
		// rather than throw.
		assertEquals("", LuaJavaBridge.checkPlatFormAccount("uid=1&token=t"));
		assertEquals("", LuaJavaBridge.get(base + "/user"));
	}

	@Test
	public void animationIntervalIsSetFromFramesPerSecond() {
		// "30" frames per second becomes an interval of 1/30 s; the non-numeric "fast" leaves the
		// previous interval in place.
		LuaJavaBridge.doCall("setAnimationInterval", "30", false);
		assertEquals(1.0 / 30, Cocos2dxRenderer.getAnimationInterval(), 1e-9);
		LuaJavaBridge.doCall("setAnimationInterval", "fast", false);
		assertEquals(1.0 / 30, Cocos2dxRenderer.getAnimationInterval(), 1e-9);
	}

	@Test
	public void networkStatusFollowsTheNetworks() {
		// The shadow lets the test switch networks on and off under the bridge's status checks.
		ShadowConnectivityManager networks = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Robolectric starts with the mobile network connected and the Wi-Fi not
		assertEquals("3g", LuaJavaBridge.doCall("getNetWorkStatus", "", false));
		assertTrue(LuaJavaBridge.isNetworkConnected());
		networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi connected as well, the status reported changes from "3g" to "wifi".
		assertEquals("wifi", LuaJavaBridge.getNetworkStatus());
		networks.setActiveNetworkInfo(null);
		// With no active network the status is the empty string.
		assertEquals("", LuaJavaBridge.getNetworkStatus());
		networks.clearAllNetworks();
		// Clearing every network is what makes isNetworkConnected false.
		assertFalse(LuaJavaBridge.isNetworkConnected());
	}

	@Test
	public void deviceIdAndStoragePath() {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		assertEquals("0a:1b:2c:3d:4e:5f", LuaJavaBridge.doCall("getDeviceID", "", false));
		// Android 6.0 and later hide the MAC behind one placeholder for every device
		shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:00");
		// With only the placeholder MAC available, getDeviceID is expected to fall back to the
		// secure ANDROID_ID setting.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", LuaJavaBridge.doCall("getDeviceID", "", false));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage path is returned only while the state is MEDIA_MOUNTED; any other state
		// gives "".
		assertEquals(Environment.getExternalStorageDirectory().getPath(), LuaJavaBridge.doCall("getSDCardPath", "", false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", LuaJavaBridge.doCall("getSDCardPath", "", false));
	}

	@Test
	public void pushInitMessageIsGivenBack() {
		// The message passed to initPushService is what getPushInitMsg later returns.
		LuaJavaBridge.initPushService("welcome");
		assertEquals("welcome", LuaJavaBridge.doCall("getPushInitMsg", "", false));
	}

	@Test
	public void toastShowsOnlyAMessage() {
		LuaJavaBridge.makeToast("");
		// An empty message shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		LuaJavaBridge.makeToast("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeLocalNotificationCancelsItsKey() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(7, new Notification());
		manager.notify(8, new Notification());
		LuaJavaBridge.removeLocalNotification(7);
		assertNull(shadowOf(manager).getNotification(7));
		// Only id 7 is cancelled, so id 8 remains as the single notification.
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void linkStringJoinsParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "li si");
		params.put("amount", "1&2");
		// With both flags off, pairs are joined raw in the map's insertion order, so the & inside
		// a value is not escaped.
		assertEquals("name=li si&amount=1&2", LuaJavaBridge.createLinkString(params, false, false));
		// With both flags on, the keys are sorted (amount before name) and values are URL-encoded:
		// & becomes %26 and the space becomes +.
		assertEquals("amount=1%262&name=li+si", LuaJavaBridge.createLinkString(params, true, true));
	}
}
