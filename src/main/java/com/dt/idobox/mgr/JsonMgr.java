/*
 * Persists objects as JSON text in files named fileName + ".data" inside Constants.DATADIR,
 * through one shared Gson instance. writeData serialises the object and copies the text to the
 * file in 1024-char chunks. The three readers load the file line by line, adding a newline after
 * each line, and return either the raw text or the text parsed into a Class or a generic Type.
 * Readers print any failure rather than throw it, and return null or "" when the file is absent.
 */
package com.dt.idobox.mgr;

import android.text.TextUtils;

import com.dt.idobox.global.Constants;
import com.dt.idobox.utils.LogHelper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;

public class JsonMgr {

	public static boolean writeData(Object obj, String fileName) {
		long startTime = System.currentTimeMillis() / 1000;
		if (obj != null) {
			BufferedWriter writer = null;
			BufferedReader reader = null;
			try {

				if (TextUtils.isEmpty(fileName)) {
					return false;
				}

				// Recreates the folder in case it is missing, because FileWriter cannot create
				// parent folders.
				initDataDir();

				StringBuilder thePath = new StringBuilder();
				thePath.append(Constants.DATADIR);
				thePath.append(fileName);
				thePath.append(".data");

				// Serialisation runs before the file is opened, so if it fails an existing file is
				// left untouched.
				String objectString = mGson.toJson(obj);

				reader = new BufferedReader(new StringReader(objectString));

				// FileWriter truncates an existing file, so each write replaces the previous
				// content.
				writer = new BufferedWriter(new FileWriter(thePath.toString()));

				char[] buffer = new char[1024];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				writer.flush();
				// Timing is measured in whole seconds, so a fast write logs 0.
				LogHelper.d(JsonMgr.class.getName(), (System.currentTimeMillis() / 1000 - startTime) + " 耗时");
				return true;
			} catch (IOException e) {
			} finally {
				try {
					if (writer != null) {
						writer.flush();
						writer.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static void initDataDir() {
		try {
			File f = new File(Constants.DATADIR);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Type form is for generic targets such as a list of beans, which a plain Class cannot
	 * describe to Gson.
	 */
	public static Object readJsonDataList(String fileName, Type type) {
		Object obj = null;
		try {
			final String thePath = Constants.DATADIR + fileName + ".data";
			File theFile = new File(thePath);
			if (theFile.exists()) {
				InputStream is = new FileInputStream(thePath);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				String line = "";
				String result = "";
				while ((line = reader.readLine()) != null) {
					result += (line + "\n");
				}
				is.close();
				// An empty file returns null without calling Gson.
				if (!TextUtils.isEmpty(result)) {
					// 利用Gson
					obj = mGson.fromJson(result, type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static String readJsonString(String fileName) {
		String result = "";
		try {
			final String thePath = Constants.DATADIR + fileName + ".data";
			File theFile = new File(thePath);
			if (theFile.exists()) {
				InputStream is = new FileInputStream(thePath);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				String line = "";
				while ((line = reader.readLine()) != null) {
					result += (line + "\n");
				}
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static <T> Object readJsonData(String fileName, Class<T> t) {
		Object obj = null;
		try {
			final String thePath = Constants.DATADIR + fileName + ".data";
			File theFile = new File(thePath);
			if (theFile.exists()) {
				InputStream is = new FileInputStream(thePath);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				String line = "";
				String result = "";
				while ((line = reader.readLine()) != null) {
					result += (line + "\n");
				}
				is.close();
				if (!TextUtils.isEmpty(result)) {
					// 利用Gson
					obj = mGson.fromJson(result, t);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * A static initialiser runs when the class loads, before any method here can use it, even
	 * though it is declared last.
	 */
	private static Gson mGson = new Gson();

}
