/*
 * Stand-in for cocos2d-x's bridge into its Lua VM; the engine is not rebuilt here.
 * The host (the Lua side; here a test) puts a Java callback under a Lua function id.
 */
package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {
	public interface LuaFunction {
		void call(String value);
	}

	private static Map<Integer, LuaFunction> luaFunctions = new HashMap<Integer, LuaFunction>();

	public static void putLuaFunction(int luaFunctionId, LuaFunction function) {
		luaFunctions.put(luaFunctionId, function);
	}

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		LuaFunction function = luaFunctions.get(luaFunctionId);
		if (function != null) {
			function.call(value);
		}
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		luaFunctions.remove(luaFunctionId);
	}
}
