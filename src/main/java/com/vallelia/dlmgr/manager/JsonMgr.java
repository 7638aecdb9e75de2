/*
 * Saves objects as Gson JSON text in Constants.DATADIR under the given name plus ".data", and
 * reads them back. writeData ensures the directory exists through initDataDir, serialises the
 * object and copies the text into the file in 1024-char chunks. The readers load the whole file
 * line by line and then parse it with Gson, either into a reflective Type or into a class. A
 * missing file, an empty file or an exception gives null, except readJsonString, which returns the
 * text gathered so far. One static Gson instance serves all calls.
 */
package com.vallelia.dlmgr.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallelia.dlmgr.common.Constants;
import com.vallelia.dlmgr.common.LogHelper;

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

	
	private static Gson mGson = new Gson();
	
	public static boolean writeData(Object obj, String fileName){
		
		// Time is taken in whole seconds, so the logged duration is often 0.
		long startTime = System.currentTimeMillis()/1000;
		
		if(obj != null){
			BufferedWriter bufWriter = null;
			BufferedReader bufReader = null;
			boolean copied = false;
			try {
				// An empty name fails before any directory is created.
				if(TextUtils.isEmpty(fileName))
					return false;
				
				initDataDir();
				
				String realName = Constants.DATADIR + fileName + ".data";
				String data = mGson.toJson(obj);
				
				bufReader = new BufferedReader(new StringReader(data));
				// FileWriter truncates any existing file with the same name.
				bufWriter = new BufferedWriter(new FileWriter(realName));
				char[] buf = new char[1024];
				int len;
				while((len = bufReader.read(buf)) != -1){
					bufWriter.write(buf, 0, len);
				}
				// The flag decides who closes the streams: the finally block handles only
				// unfinished copies, and a finished copy is closed below, where a close failure
				// can still return false.
				copied = true;
				
			} catch (IOException e) {
				// The finally block still runs after this return, closing the writer for a failed
				// copy.
				return false;
			}finally{
				// only clean up here when the copy did not complete
				if(!copied){
					try {
						if(bufWriter != null){
							bufWriter.flush();
							bufWriter.close();
						}
							if(bufReader != null)
								bufReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Flushing before close pushes buffered chars to the file.
			try {
				bufWriter.flush();
				bufWriter.close();
				bufReader.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			long elapsed = System.currentTimeMillis()/1000 - startTime;
			LogHelper.d(JsonMgr.class.getName(), elapsed + " 耗时");
			
			return true;
		}
		
		return false;
	}
	
	public static void initDataDir(){
		try {
			
			File folder = new File(Constants.DATADIR);
			// mkdirs also creates missing parent folders; any exception is only printed.
			if(!folder.exists()){
				folder.mkdirs();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Object readJsonDataList(String fileName, Type type){
		
		try {
			
			File file = new File(Constants.DATADIR + fileName + ".data");
			// A missing file skips straight to returning null.
			if(file.exists()){
			
				
				InputStream inStream = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(inStream);
				BufferedReader bufReader = new BufferedReader(isr);
				
				String data = "";
				String line;
				// Each line gains "\n", so a file without a final newline is read back with one
				// added; Gson ignores the trailing whitespace.
				while((line = bufReader.readLine()) != null)
					data += line + "\n";
				
				inStream.close();
				
				// An empty file yields null instead of a parse.
				if(!TextUtils.isEmpty(data)){
					
					// Malformed JSON throws here, and the catch below turns it into a null result.
					return mGson.fromJson(data, type);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return null;
		
	}
	
	public static String  readJsonString( String fileName ){

		// Starting from "", a missing file gives an empty string rather than null.
		String data = "";

		try {

			File file = new File(Constants.DATADIR + fileName + ".data");
			if(file.exists()){


				InputStream inStream = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(inStream);
				BufferedReader bufReader = new BufferedReader(isr);


				String line;
				while((line = bufReader.readLine()) != null)
					data += line + "\n";

				inStream.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}



		return data;
	}
	
	/**
	 * The return type is Object, so callers must cast to the class they passed.
	 */
	public static <T> Object readJsonData(String fileName, Class<T> cls){
		
		try {
			
			File file = new File(Constants.DATADIR + fileName + ".data");
			if(file.exists()){
			
				
				InputStream inStream = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(inStream);
				BufferedReader bufReader = new BufferedReader(isr);
				
				String data = "";
				String line;
				while((line = bufReader.readLine()) != null)
					data += line + "\n";
				
				inStream.close();
				
				if(!TextUtils.isEmpty(data)){
					
					return mGson.fromJson(data, cls);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return null;
		
	}
}
