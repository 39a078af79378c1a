/*
 * Stores strings as UTF-8 bytes and Serializable values as Java serialization bytes, each in a
 * file under the ACache folder of the cache directory. get() builds a new instance over the same
 * folder each time, so all instances for a context see the same files. A write replaces the whole
 * file, and I/O errors are printed and swallowed.
 */
package com.prirotia.recruiter.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A file cache in the app's cache folder: one file per key. Reads give null for a missing or
 * unreadable entry.
 */
public class ACache {
	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		// Runs on each get(); a folder that already exists is left as it is.
		mDir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public void put(String key, String value) {
		write(key, value.getBytes(StandardCharsets.UTF_8));
	}

	public void put(String key, Serializable value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			write(key, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		byte[] data = read(key);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public Object getAsObject(String key) {
		byte[] data = read(key);
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				// A missing class or a corrupt stream lands in the catch below and gives null.
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private File file(String key) {
		// The file name is the key's hashCode, so the key "a" maps to the file "97", and keys with
		// equal hash codes map to the same file.
		return new File(mDir, String.valueOf(key.hashCode()));
	}

	/**
	 * The lock is this instance's only, and instances from separate get() calls do not share it.
	 */
	private synchronized void write(String key, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized byte[] read(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// The buffer is sized from the file length read here; a shorter file makes
				// readFully throw EOFException, which the catch turns into null.
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
