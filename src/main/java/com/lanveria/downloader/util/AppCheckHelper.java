/*
 * Answers package queries from the game's Lua side and can launch another installed app. The
 * Message handlers read a JSON string from the Bundle key "data" and look up either an installed
 * package or an APK file on disk. They then post a JSON reply event on the Lua thread. A missing
 * package still produces a reply, with "package_exist" set to "false". A JSON or lookup exception
 * is caught and printed, so no event is sent in that case.
 */
package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.util.JsonUtil;
import com.lanveria.ynqujing.main.GameActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppCheckHelper {
	/**
	 * 判断app是否安装成功
	 */
	public static boolean isAppInstalled(Context context,String packageName){
		// Stays false when getPackageInfo throws NameNotFoundException, so callers get false for
		// an absent package rather than an exception.
		boolean isAppInstalled = false;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try{
			// Only whether a non-null PackageInfo comes back matters here; the activity list that
			// GET_ACTIVITIES adds is not read.
			info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if(info != null){
				isAppInstalled = true;
			}
		}catch(NameNotFoundException e){
			e.printStackTrace();
		}
		return isAppInstalled;
	}
	
	/**
	 * Returns null when the package is not installed. It shares its name with the Message overload
	 * below, which calls it.
	 */
	public static PackageInfo getAppInfo(Context context,String packageName){
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try{
			info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}catch(NameNotFoundException e){
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Parses an APK archive at a file path without installing it; PackageManager returns null when
	 * the archive cannot be parsed.
	 */
	public static PackageInfo getUninstalledApkInfo(Context context,String path){
		PackageManager pm = context.getPackageManager();
		return pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
	}
	
	public static void getApkInfo(Context context,Message msg){
		try {
			Bundle bundle = msg.getData();
			// Expects data such as {"apk_path": "..."}; a missing key makes getString throw
			// JSONException, which the catch below absorbs, so no reply is sent.
			String data = bundle.getString("data");
			JSONObject jsObj = new JSONObject(data);
			String path = jsObj.getString("apk_path");
			final PackageInfo info = getUninstalledApkInfo(context, path);
			// Every value is a string: for example, versionCode 12 is stored as "12", and
			// package_exist is the text "true" or "false".
			Map m = new HashMap();
			if(info != null){
				m.put("package_exist", "true");
				m.put("package_version_code", info.versionCode + "");
				m.put("package_version_name", info.versionName);
				m.put("package_name", info.packageName);
			}else{
				m.put("package_exist", "false");
			}
			final JsonUtil jsonUtil = new JsonUtil(m);
			// The reply is raised as the Lua event "getUninstallApkInfo" from inside
			// runOnLuaThread; jsonUtil is final so the Runnable can capture it.
			GameActivity.mActivity.runOnLuaThread(new Runnable(){
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getUninstallApkInfo", jsonUtil.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void getAppInfo(Context context,Message msg){
		try {
			Bundle bundle = msg.getData();
			String data = bundle.getString("data");
			JSONObject jsObj = new JSONObject(data);
			// Same request shape, keyed by "package_name" and resolved against installed packages;
			// the reply event is "getInstalledAppInfo".
			String packageName = jsObj.getString("package_name");
			final PackageInfo info = getAppInfo(context, packageName);
			Map m = new HashMap();
			if(info != null){
				m.put("package_exist", "true");
				m.put("package_version_code", info.versionCode + "");
				m.put("package_version_name", info.versionName);
				m.put("package_name", info.packageName);
			}else{
				m.put("package_exist", "false");
			}
			final JsonUtil jsonUtil = new JsonUtil(m);
			GameActivity.mActivity.runOnLuaThread(new Runnable(){
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("getInstalledAppInfo", jsonUtil.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void startNewApp(Context context,Message msg){
		try {
			Bundle bundle = msg.getData();
			String data = bundle.getString("data");
			JSONObject jsObj = new JSONObject(data);
			String packageName = jsObj.getString("package_name");
			// Packages that are not installed are skipped silently; any exception from getting or
			// starting the launch intent is caught below and only printed.
			if(isAppInstalled(context, packageName)){
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
