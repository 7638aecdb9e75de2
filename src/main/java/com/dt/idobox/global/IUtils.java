/*
 * Static helpers for app start-up and common UI chores. initDIR chooses a base folder and stores
 * it, with the IBOX subfolders, in Constants. It uses the app cache dir when DeviceUtil reports
 * -1, and external storage otherwise. clearCacheDownloadAPK here and JsonMgr elsewhere build their
 * paths from those fields, so initDIR has to run before them. initScreenSize and
 * initBoxServerUrlVersion likewise fill Constants from the default display and string resources.
 * The other methods stand alone: name hashing, double-click throttling, version comparison, HTML
 * stripping, keyboard and window-flag toggles, and copying an APP config into a ToolBoxVO.
 */
package com.dt.idobox.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dt.idobox.R;
import com.dt.idobox.bean.APP;
import com.dt.idobox.bean.ToolBoxVO;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.utils.DeviceUtil;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.MD5;
import com.dt.idobox.utils.PackageUtils;
import com.dt.idobox.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IUtils {
	/**
	 * Marker file created inside the IBOX folder; a .nomedia file tells Android's media scanner to
	 * skip that folder and its contents.
	 */
	private static String nomedia_file_name = ".nomedia";

	public static void initDIR(Context context) {
		Log.e("kotlin", "initDir");
		long size = DeviceUtil.getSdCardCountSize();
		if(size == -1){
			// getCacheDir() is private to the app, so the whole IBOX tree lands there whenever
			// DeviceUtil returns -1.
			Constants.BASEDIR = context.getCacheDir() + File.separator;
		}else{
			Constants.BASEDIR = Environment.getExternalStorageDirectory()+ File.separator;
		}
		// IBOXDIR has no trailing separator, while ICONDIR, DOWNDIR and DATADIR end in one so a
		// file name can be appended directly, as JsonMgr does; e.g. with BASEDIR "/sdcard/"
		// DATADIR becomes "/sdcard/IBOX/data/".
		Constants.IBOXDIR = Constants.BASEDIR + "IBOX";
		Constants.ICONDIR = Constants.BASEDIR + "IBOX/";
		Constants.DOWNDIR = Constants.BASEDIR + "IBOX/download/";
		Constants.DATADIR = Constants.BASEDIR + "IBOX/data/";

		File dir = new File(Constants.BASEDIR);
		if (!dir.exists()) {
			dir.mkdirs();
			// The flag is set only when the base folder itself had to be created, not when only a
			// subfolder was missing.
			Constants.isFirstInitDownDir = true;
		}

		dir = new File(Constants.ICONDIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		dir = new File(Constants.DOWNDIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		dir = new File(Constants.DATADIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The two-argument File constructor supplies the separator that IBOXDIR lacks.
		File ctrlFile = new File(Constants.IBOXDIR, nomedia_file_name);
		if (!ctrlFile.exists()) {
			try {
				ctrlFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static void initScreenSize(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Pixel sizes are read once and stored, so a later rotation is not reflected until this
		// method is called again.
		int width = display.getWidth();
		int height = display.getHeight();

		Constants.SCREEN_WIDTH = width;
		Constants.SCREEN_HEIGHT = height;
	}

	public static void initBoxServerUrlVersion(Context context) {
		// The GP flag takes precedence: the test server URL is used only when isGPVersion is false
		// and isTestServer is true.
		if (Constants.isGPVersion) {
			Constants.SERVER = context.getString(R.string.ido_intl_toolbox_server_url);
		} else {
			if (Constants.isTestServer) {
				Constants.SERVER = context.getString(R.string.ido_test_toolbox_server_url);
			} else {
				Constants.SERVER = context.getString(R.string.ido_toolbox_server_url);
			}

		}
	}

	/**
	 * 由下载地址的MD5和版本号拼出APK文件名
	 * 
	 * @param url 下载地址
	 * @param code 版本号
	 * @return MD5加密的名字
	 */
	public static String getMD5APKName(String url, String code) {
        // Example: url "a" and code "12" give MD5.getMessageDigest of the bytes of "a", followed
        // by "12.apk"; getBytes uses the platform default charset.
        return MD5.getMessageDigest(url.getBytes()) + code + ".apk";
	}

	public static String getMD5Name(String original) {
		return MD5.getMessageDigest(original.getBytes());
	}

	public static Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * 函数功能说明 判断是否双击事件
	 * 
	 * @return 是否双击
	 */
	private static long lastClickTime;

	/**
	 * One static timestamp is shared by all callers. A call within 500 ms of the last recorded one
	 * returns true and resets the timestamp to 0, so the next call counts as a fresh first click.
	 * Example: calls at t, t+300 and t+600 ms return false, true, false.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 500) { // 快速点击两次的时间间隔
			lastClickTime = 0;
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 函数功能说明 版本是否已更新
	 * 
	 * @param pack 包名
	 * @param version 版本号
	 * @return 是否已更新
	 */
	public static boolean isNewUpdate(Context context, String pack, String version) {
		try {
			if (TextUtils.isEmpty(pack) || TextUtils.isEmpty(version)) {
				return false;
			}
			// -1 is the fallback passed to PackageUtils, so a package it reports as -1 counts as
			// not updated.
			int versionCode = PackageUtils.getVersionCode(context, pack, -1);
			if (versionCode == -1) {
				return false;
			}
			// Example: version "12" against installed code 11 returns true; a non-numeric version
			// throws NumberFormatException and ends in false through the catch.
			return Integer.parseInt(version) > versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 清除已缓存下来的APK
	 * 
	 * @return
	 */
	public static boolean clearCacheDownloadAPK() {
		// Becomes true whenever no exception escapes, so true does not mean that any file was
		// deleted.
		boolean clearCacheSuc = false;
		try {
			File f = new File(Constants.DOWNDIR);
			long currentFileSize = DeviceUtil.getFileCountSize(f);
			// Files are pruned only while the folder is over CACHEAPKSIZE, and then only those
			// older than CACHEAPKTIME, so the folder can stay over the limit after the loop.
			if (currentFileSize > Constants.CACHEAPKSIZE) {
				LogHelper.d("ToolBoxUtils", "over cache size,clear");
				File list[] = f.listFiles();
				int listLen = list.length;
				for (int j = 0; j < listLen; j++) {
					// Both times are truncated to seconds before subtracting, giving an age in
					// seconds to compare with CACHEAPKTIME.
					long age = System.currentTimeMillis() / 1000 - list[j].lastModified() / 1000;
					if (age > Constants.CACHEAPKTIME) {
						LogHelper.d("ToolBoxUtils", list[j].getName() + ":delete");
						list[j].delete();
					}
				}
			}
			clearCacheSuc = true;
		} catch (Exception e) {
		}
		return clearCacheSuc;
	}

	public static String getIconNameByUrl(String url) {
		String name = "";
		// Example: "a/b/icon.png" gives "icon.png"; with no slash lastIndexOf is -1, so the whole
		// url is returned.
		int index = url.lastIndexOf("/");
		name = url.substring(index + 1, url.length());
		return name;
	}

	public static void inflaterToast(Context context, String s) {
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * 每天统计一次通知栏存活，方法同步执行
	 * 
	 * @param context
	 */
	public static synchronized void statisticNotifcationDayAlive(Context context) {
		try {
			// Both times are epoch seconds. The stored time moves forward only when the position
			// is 1, so for any other position the day check repeats on every call.
			long curTime = System.currentTimeMillis() / 1000;
			long preTime = GlobalConfigMgr.getStatisticNotifiAliveTime(context);
			boolean isSameDay = TimeUtil.checkSameDay(curTime, preTime);
			if (!isSameDay) {
				int position = INotifiMgr.getPositionByPkgName(context.getPackageName());
				if (position == 1) {
					LogHelper.d("analysis", "通知栏 alive +1");

					GlobalConfigMgr.setStatisticNotifiAliveTime(context, System.currentTimeMillis() / 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean closeKeyboard(View v, Context c) {
		// A null view returns false without touching the input method service; otherwise the
		// result is that of hideSoftInputFromWindow.
		if (v == null)
			return false;

		InputMethodManager inputMethodManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		return inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static boolean isShowKeyboard(Activity activity) {
		// softInputMode combines state and adjust bits, so this is true only when the whole value
		// equals SOFT_INPUT_STATE_UNSPECIFIED; any adjust bit set makes it false.
		int type = activity.getWindow().getAttributes().softInputMode;
		return type == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
	}

	public static void hideStatusBar(boolean fullScreen, boolean hideActionBar, Activity activity) {
		// A null activity makes the call a no-op.
		if (activity == null) {
			return;
		}
		final Window window = activity.getWindow();
		if (fullScreen) {
			if (hideActionBar) {
				// Clearing uses the same flags, so both branches must stay in step.
				window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			window .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (hideActionBar) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * 去掉 html 标签， 返回纯文本
	 * 
	 * @param inputString
	 * @return
	 */
	public static String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		String textStr = "";
		Pattern p_script;
		Matcher m_script;
		Pattern p_style;
		Matcher m_style;
		Pattern p_html;
		Matcher m_html;
		Pattern p_html1;
		Matcher m_html1;

		// Any exception leaves textStr empty, so a null input or a regex failure returns ""
		// instead of partly stripped text.
		try {
			// Script and style blocks go whole, with their bodies, before the generic tag passes below.
			String regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>"; // 定义script的正则表达式{或<script[^>]*?>[\\s\\S]*?<//script> }
			String regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>"; // 定义style的正则表达式{或<style[^>]*?>[\\s\\S]*?<//style> }
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
			// This pass has no closing '>' and removes a tag left unterminated at the end, e.g.
			// "text<b" becomes "text".
			String regEx_html1 = "<[^>]+";
			p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
			m_script = p_script.matcher(htmlStr);
			htmlStr = m_script.replaceAll(""); // 过滤script标签

			p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
			m_style = p_style.matcher(htmlStr);
			htmlStr = m_style.replaceAll(""); // 过滤style标签

			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			// Example: "<p>Hi</p>" becomes "Hi"; entities such as &amp; are left as they are.
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			p_html1 = Pattern.compile(regEx_html1, Pattern.CASE_INSENSITIVE);
			m_html1 = p_html1.matcher(htmlStr);
			htmlStr = m_html1.replaceAll(""); // 过滤html标签

			textStr = htmlStr;

		} catch (Exception e) {
		}

		return textStr;// 返回文本字符串
	}

	/**
	 * 函数功能说明 获取异常堆栈信息
	 * 
	 * @return
	 */
	public static String getStackTraceString(Throwable tr) {
		// A null throwable gives "" instead of a trace.
		if (tr == null) {
			return "";
		}
		final Writer sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Fields are copied in sequence inside the try, so a null appConfig returns an empty
	 * ToolBoxVO, and a later failure keeps the fields already set.
	 */
	public static ToolBoxVO syncAppConfigArrayANDToolSearch(APP appConfig) {
		ToolBoxVO toolBoxVO = new ToolBoxVO();
		try {
			ToolBoxVO.extInfo2 extInfo2 = new ToolBoxVO.extInfo2();
			// state is always 1 here, and the icon is copied both into extInfo2 and into the
			// top-level icon field.
			extInfo2.state = 1;
			extInfo2.icon = appConfig.icon;
			toolBoxVO.extInfo2 = extInfo2;

			ToolBoxVO.extInfo3 extInfo3 = new ToolBoxVO.extInfo3();
			// With no download block, downloadDoneAlert, downloadAuto and downloadUrl keep their
			// ToolBoxVO defaults.
			if (appConfig.download != null) {
				extInfo3.downloadDoneAlert = appConfig.download.doneAlert ? 1 : 0;
			}

			extInfo3.marketPackage = appConfig.marketPackage;
			toolBoxVO.extInfo3 = extInfo3;
			toolBoxVO.packageName = appConfig.packageName;
			if (appConfig.download != null) {
				toolBoxVO.downloadAuto = appConfig.download.auto;
				toolBoxVO.downloadUrl = appConfig.download.url;
			}
			toolBoxVO.versionCode = appConfig.versionCode;
			toolBoxVO.name = appConfig.name;
			toolBoxVO.icon = appConfig.icon;
			toolBoxVO.code = appConfig.code;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toolBoxVO;
	}

	public static void initImageLoaderConfig(Context context) {
		// Guards against initialising the ImageLoader singleton twice; it is given the application
		// context, so the loader holds no Activity.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

}
