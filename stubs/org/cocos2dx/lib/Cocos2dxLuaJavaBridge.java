package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x Lua-Java bridge. The Lua scripts are not here, so each call is logged
 * with its function id and string, which shows every "METHOD/param" that would reach Lua.
 */
public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, luaFunctionId + " " + value);
		// Always 0 here, and Lua is never called; the engine's own method is native and runs the
		// Lua function.
		return 0;
	}
}
