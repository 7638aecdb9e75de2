package com.dt.idobox.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;

/**
 * Objects kept as serialized files: under a folder (dir/name), or by key in the app's files
 * folder. A read gives null when the file is missing, unreadable or of another type.
 */
public class SerializableUtils {

	public static Object readSerializableFile(String key, Context context) {
		// The key is a plain file name inside getFilesDir.
		return read(new File(context.getFilesDir(), key));
	}

	public static Object readSerializableFile(String dir, String name) {
		return read(new File(dir, name));
	}

	public static Object readSerializableFile(String dir, String name, Class<?> type) {
		Object o = read(new File(dir, name));
		// A missing file, a failed read or an object of another class all give null.
		return type.isInstance(o) ? o : null;
	}

	/** The type is the list's (Gson's TypeToken); the list is kept as a serialized ArrayList. */
	public static Object readListSerializableFile(String dir, String name, Type type) {
		// This reads like the others: whatever object was written comes back, and callers cast it.
		return read(new File(dir, name));
	}

	public static boolean inputSerializableFile(Object obj, String key, Context context) {
		return write(obj, new File(context.getFilesDir(), key));
	}

	public static boolean inputSerializableFile(String dir, Object obj, String name) {
		return write(obj, new File(dir, name));
	}

	private static Object read(File file) {
		// A missing file or a folder gives null without logging anything.
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean write(Object obj, File file) {
		if (file.getParentFile() != null) {
			// The parent folders are made first so that FileOutputStream can open the file.
			file.getParentFile().mkdirs();
		}
		// The old file is truncated. A write that fails midway leaves a partial file, which later
		// reads as null.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(obj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
