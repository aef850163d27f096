/*
 * Stand-in for the Baidu platform's sign-in SDK, which is not rebuilt here.
 * Nobody is signed in unless a test's own call to signIn(name) signs someone in.
 */
package com.baidu.platform;

public class BaiduPlatform {
	private static String userName = null;

	public static void signIn(String name) {
		userName = name;
	}

	/** the signed-in user's name, or null when nobody is signed in */
	public static String login() {
		return userName;
	}

	public static void logout() {
		userName = null;
	}
}
