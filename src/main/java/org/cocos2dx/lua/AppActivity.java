/*
 * Keeps the running activity in a static field so static bridge code can reach it, and maps
 * platform API names coming from Lua onto sign-in calls whose results are passed back through the
 * bridge.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.platform.BaiduPlatform;
import com.branevan.qmgs.baidu.R;
import com.branevan.sbk.LuaJavaBridge;

public class AppActivity extends Activity {
	// 当前运行的activity
	private static AppActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on each creation; getInstance returns null until the first onCreate runs.
		instance = this;
	}

	public static AppActivity getInstance() {
		return instance;
	}

	/**
	 * 取得Manifest中设置的渠道号
	 */
	public static String getChannelID() {
		return LuaJavaBridge.getMetaValue("CHANNEL_ID");
	}

	public static int getIcon() {
		return R.drawable.icon;
	}

	/**
	 * 执行平台接口
	 * @param api 接口名
	 * @param content 参数
	 * @return 返回执行结果
	 */
	public String doCall(String api, String content) {
		if ("login".equals(api)) {
			LuaJavaBridge.onUserLogin(BaiduPlatform.login());
		}
		else if ("logout".equals(api)) {
			BaiduPlatform.logout();
			LuaJavaBridge.onUserLogout();
		}

		// Any other api name falls through here and returns "" with no effect.
		return "";
	}
}
