/*
 * Connects Lua game scripts to Android Java. Lua registers callback function ids under string keys
 * through addCallback, and Java later invokes them by key through callbackLua, for example on
 * login or logout. Lua calls doCall to reach either the activity's channel handler or doLocalCall,
 * which answers device, version, network and push queries and stores key/value settings in
 * gameParams. Those settings feed checkPlatFormAccount, which reads "checkURL" and posts to it
 * with at most two attempts. All state sits in static fields, so every caller shares one copy for
 * the life of the process.
 */
package com.branevan.sbk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class LuaJavaBridge {
	// 用于存放lua注册的回调方法id
	private static Map<String, Integer> luaFuncMap = new HashMap<String, Integer>();
	// 用于存放游戏参数设置
	private static Map<String, String> gameParams = new HashMap<String, String>();
	// 通知消息
	private static String pushInitMsg = "";
	/**
	 * 将lua注册的method id以字符串名称存入map，以便使用时使用名称回调lua函数，原method id释放
	 * @param key 回调字串
	 * @param luaFunc 注册时的数值id
	 */
	public static void addCallback(String key, int luaFunc){
		// A key that is already registered has its old id passed to releaseLuaFunction before
		// being replaced, so only the newest id stays mapped; a new key simply adds an entry.
		Integer luaFuncOld = luaFuncMap.get(key);
		if (luaFuncOld != null){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncOld);
		}

		luaFuncMap.put(key, luaFunc);
	}

	/**
	 * 执行调用，平台接口或本地接口
	 * @param api
	 * @param content
	 * @param bChannel 是否为平台接口
	 * @return 返回执行结果
	 */
	public static String doCall(String api, String content, boolean bChannel) {
		// Any exception from either path is printed and swallowed, and together with the null
		// check below, Lua always receives a string: empty when the call failed, returned null or
		// named an unknown api.
		String result = null;
		try {
			if (bChannel) {
				// A null activity instance would throw here and end up as "".
				result = AppActivity.getInstance().doCall(api, content);
			} else {
				result = doLocalCall(api, content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (result == null) {
			result = "";
		}

		return result;
	}

	private static String doLocalCall(String api, String content)
			throws Exception {
		// Dispatch is by exact api string, and unmatched names fall through to the final "".
		// getPushInitMsg returns whatever initPushService last stored, or "" before any call.
		if ("getPushInitMsg".equals(api)){
			return pushInitMsg;
		}

		if("getSDCardPath".equals(api)){
			String state = Environment.getExternalStorageState();
			// Only mounted external storage yields a path; any other state, such as removed,
			// returns "".
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				return Environment.getExternalStorageDirectory().getPath();
			}

			return "";
		}
		else if ("getDeviceID".equals(api)){
			return getLocalMacAddress(AppActivity.getInstance());
		}
		else if ("getChannelID".equals(api)){
			return AppActivity.getChannelID();
		}
		else if ("setAnimationInterval".equals(api)){
			// content is frames per second, turned into seconds per frame: "60" gives 1.0/60 ≈
			// 0.0167. Non-numeric text throws NumberFormatException, while "0" gives Infinity in
			// double math. This branch then falls through to return "".
			Cocos2dxRenderer.setAnimationInterval(1.0/Integer.parseInt(content));
		}
		else if ("getVersionName".equals(api)){
			Context context = AppActivity.getInstance();
			PackageManager packMgr = context.getPackageManager();
			PackageInfo packInfo = packMgr.getPackageInfo(context.getPackageName(), 0);
			return packInfo.versionName;
		}
		else if ("getVersionCode".equals(api)){
			Context context = AppActivity.getInstance();
			PackageManager packMgr = context.getPackageManager();
			PackageInfo packInfo = packMgr.getPackageInfo(context.getPackageName(), 0);
			// versionCode is returned as decimal text, so 12 becomes "12".
			return String.valueOf(packInfo.versionCode);
		}
		else if ("setGameParam".equals(api)){
			// content must be a JSON object with "key" and "value", e.g.
			// {"key":"checkURL","value":"..."}. A missing field throws JSONException, which doCall
			// turns into "", and a repeated key overwrites the earlier value.
			JSONObject jsonObj = new JSONObject(content);
			String key = jsonObj.getString("key");
			String value = jsonObj.getString("value");
			gameParams.put(key, value);
			return "";
		}
		else if ("getNetWorkStatus".equals(api)){
			return getNetworkStatus();
		}
		
		return "";
	}

	/**
	 * 取得Manifest中设置的meta-data
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(String metaKey) {
		// Returns null, not "", when the activity or key is null, the manifest has no meta-data
		// bundle, the key is absent or the package lookup fails.
		String returnValue = null;
		Context context = AppActivity.getInstance();
		if ((context == null) || (metaKey == null))
			return returnValue;
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				returnValue = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			;
		}
		return returnValue;
	}

	/*
	 * 回调lua，回传空消息
	 */
	public static void callbackLua(String api){
    	callbackLua(api, "");
    }

	/**
	 * 回调lua
	 * @param api 注册回调时的字串
	 * @param msg 回传消息
     */
	public static void callbackLua(String api, String msg) {
		// Keys never registered through addCallback are ignored silently, so Java may signal
		// events that Lua has not subscribed to.
		Integer luaFunc = luaFuncMap.get(api);
		if (luaFunc != null){
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, msg);
		}
	}

	public static void initPushService(String msg){
		pushInitMsg = msg;
	}
	
	public static String getGameParam(String key){
		// Yields null for keys never set through setGameParam.
		return gameParams.get(key);
	}
	
	public static void makeToast(final String msg) {
		// Null or empty messages are skipped, so no blank toast is shown.
		if (!TextUtils.isEmpty(msg)){
			Toast.makeText(AppActivity.getInstance(), msg,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public static String getNetworkStatus() {
		//check wifi connection
		ConnectivityManager conManager = (ConnectivityManager)AppActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null) return "";
		NetworkInfo network = conManager.getActiveNetworkInfo();
		// Wifi is checked before mobile, so with both up the answer is "wifi". A connecting state
		// counts the same as connected. "3g" is reported for any connected mobile network, and no
		// available active network gives "".
		if (network != null && network.isAvailable())
		{
			NetworkInfo.State state = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING){
		    	return "wifi";
		    }
		    
		    state = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING){
		    	return "3g";
		    }
		}
		
		return "";
	}
	
    /**
     * Unlike getNetworkStatus, this scans every reported network, and any Throwable, including a
     * missing activity, yields false.
     */
    public static boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AppActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (NetworkInfo networkInfo : networkInfos) {
                        if (networkInfo.isConnectedOrConnecting()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
 
        return false;
    }
    
    public static String checkPlatFormAccount(String msg){
    	String checkUrl = getGameParam("checkURL");
    	String checkResult = "";
    	
    	// A second request is sent only when the first post returned "", which post gives on any
    	// failure; a non-empty reply ends the loop. If checkURL was never set, the null URL makes
    	// post fail and return "".
    	for (int mark =0;mark <2 && checkResult.equals("");mark++){
    		checkResult = post(checkUrl, msg);
    	}
    	
    	return checkResult;
    }
    
    /**
     * @param key 
     * @param title 标题
     * @param content 内容
     * @param second 毫秒
     */
    @SuppressLint("NewApi")
    private static void addLocalNotification(int key,String title,String content, long second){
    	// Any notification already shown under this key is cancelled before the new one is posted
    	// with the same id.
    	removeLocalNotification(key);
    	
    	Context context = AppActivity.getInstance();
    	NotificationManager notificationManager = (NotificationManager)
    			context.getSystemService(Context.NOTIFICATION_SERVICE); 
    	
    	Intent intent = new Intent(context, AppActivity.class);//点击通知栏要打开的目标Activity
    	Notification.Builder builder = new Notification.Builder(context);
    	    	    	    	
    	// Tapping opens AppActivity. With request code 0 and FLAG_UPDATE_CURRENT, every
    	// notification built here shares one PendingIntent, whose extras are updated each time.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
    	builder.setContentIntent(contentIntent).
    	setSmallIcon(AppActivity.getIcon()).
    	setTicker(content);//通知栏出现的值

    	builder.setDefaults(Notification.DEFAULT_SOUND);

    	// The displayed timestamp is set 10,000 ms ahead of the current time.
    	builder.setWhen(System.currentTimeMillis() + 10000L);
    	//设置这个标志当用户单击面板就可以让通知将自动取消
    	builder.setAutoCancel(true);
    	builder.setContentTitle(title);
    	builder.setContentText(content);
    	
    	Notification notification = builder.build();
    	notificationManager.notify(key, notification);//id是唯一值
    }
    
    public static void removeLocalNotification(int key) {  
        NotificationManager notificationManager = (NotificationManager)
        		AppActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);  
        // Cancelling an id that was never posted has no effect.
        notificationManager.cancel(key);
    }  
    
    /**
     * 获取当前设备的MAC 地址，系统不给出MAC时（6.0起为02:00:00:00:00:00）取ANDROID_ID
     * @param ctx
     * @return
     */
    public static String getLocalMacAddress(Context ctx) {
    	WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // 获取当前wifi连接
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();  
        // 获取MAC地址
        String result = wifiInfo.getMacAddress();  
        // A null MAC becomes "", the fixed placeholder value is swapped for ANDROID_ID, and any
        // other value is returned as reported.
        if (result == null || result == "") {
        	result = "";
        } else if ("02:00:00:00:00:00".equals(result)) {
        	result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return result;
    }
    
    public static void onUserLogin(String userName){
    	try {
			JSONObject properties = new JSONObject();
			// A null userName sends {"state":0} to the "onUserLogin" callback, and any other name
			// sends {"state":1,"name":...}. JSON errors are swallowed, so no callback happens
			// then.
			if (null == userName) {
				properties.put("state",  0);
	        } else {
	        	properties.put("state",  1);
				properties.put("name",  userName);
	        } 
			
			String msg = properties.toString();
			callbackLua("onUserLogin", msg);
		} catch (Exception e) {
			;
		}
    }
    
    public static void onUserLogout(){
    	callbackLua("onUserLogout");
    }
    
    /**
     * 访问指定链接
     * @param postUrl 访问地址
     * @param paramContent 传送参数
     * @return
     */
	public static String post(String postUrl, String paramContent) {
		// The body is written unchanged, so the caller must pass text that is already
		// form-encoded, for example from createLinkString with encode true.
		StringBuffer responseMessage = null;
		OutputStreamWriter writer = null;
		InputStream in = null;
		try {
			responseMessage = new StringBuffer();
			URL url = new URL(postUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			// Only the connect timeout is set, at 6000 ms. No read timeout is set, so a stalled
			// server can block reading.
			connection.setConnectTimeout(6000);

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "Keep-Alive");
			// 维持长连接
			connection.setRequestProperty("Charset", "UTF-8");

			writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(paramContent);

			writer.flush();
			in = connection.getInputStream();

			// The reply is decoded as UTF-8 and appended one char at a time. An exception prints
			// the URL and parameters and keeps whatever was read so far.
			BufferedReader read = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			int ch;
			while ((ch = read.read()) != -1) {
				responseMessage.append((char) ch);
			}

			System.out.println(responseMessage);

		} catch (Exception e) {
			System.out.println("url=" + postUrl + "?" + paramContent + "\n e="
					+ e);
		} finally {
			try {
				in.close();
				writer.close();
			} catch (Exception e2) {
				System.out.println("paramContent=" + paramContent + "|err=" + e2);
			}
		}

		// responseMessage is created first inside the try, so this returns partial or empty text,
		// never null.
		return responseMessage == null ? "":responseMessage.toString();
	}
	
	public static String get(String strUrl){
		 BufferedReader in = null;
		 
         String result = null;
         try {
         	System.out.println("send getmethod=" + strUrl);
             URL url = new URL(strUrl);
             
             HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
             connection.setDoInput(true);
             connection.setDoOutput(false);
             connection.setRequestMethod("GET");
             connection.setUseCaches(false);
             connection.setInstanceFollowRedirects(true);
             connection.setConnectTimeout(6000);

             connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
   		     connection.setRequestProperty("Connection", "Keep-Alive");
   		     connection.setRequestProperty("Charset", "UTF-8");
   		     
             in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
             
             String lines;
             StringBuffer linebuff = null;
             System.out.println("============Contents of get request===============");
             linebuff = new StringBuffer("");
             // readLine strips line terminators, so a multi-line body comes back joined with no
             // separators: "a\nb" becomes "ab". This reader uses the platform default charset,
             // unlike post.
             while ((lines = in.readLine()) != null) {
                 linebuff.append(lines);
             }
             System.out.println(linebuff);
             System.out.println("============Contents of get request ends==========");
             result = linebuff.toString();
         } catch (Exception e) {
         	System.out.println("getmethod is err=" + e);
         	e.printStackTrace();
         } finally {
        	 try {
        		 if(in != null) {
        			 in.close();
        		 }
		   } catch(Exception e) {
			   e.printStackTrace();
		   }
		 }
         
         // Any failure leaves result null, which is mapped to "" so callers only need an emptiness
         // check.
         if (result == null) {
         	result = "";
         }
         
         return result;
	}
    
    /** 
     * 把数组所有元素按照“参数=参数值”的模式用“&”字符拼接成字符串，可选排序及对参数值做urlencode 
     * @param params 需要参与字符拼接的参数组 
     * @param encode 是否需要对值做urlencode 
     * @param sort 是否需要按参数名排序 
     * @return 拼接后字符串 
     */  
    public static String createLinkString(Map<String, String> params, boolean encode, boolean sort) {  
        // Keys are copied into a list so they can be sorted without touching the map. Without
        // sort, the order is whatever the map's key set yields.
        List<String> keys = new ArrayList<String>(params.keySet());
        if (sort) Collections.sort(keys);  
  
        String prestr = "";  
  
        for (int i = 0; i < keys.size(); i++) {  
            String key = keys.get(i);  
            String value = params.get(key);  
            if (encode) {  
                try {  
                    // Form encoding turns spaces into "+" and "&" into "%26". If the encoding is
                    // not supported, the whole string is abandoned and "" is returned.
                    value = URLEncoder.encode(value, "utf-8");  
                } catch (UnsupportedEncodingException e) {  
                    return "";  
                }  
            }  
            // Example: {b=2, a=1} with sort true gives "a=1&b=2", and an empty map gives "".
            // Without encode, values are inserted unchanged.
            if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符  
                prestr = prestr + key + "=" + value;  
            } else {  
                prestr = prestr + key + "=" + value + "&";  
            }  
        }  
  
        return prestr;  
    }
}
