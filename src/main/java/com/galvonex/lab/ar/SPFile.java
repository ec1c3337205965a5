package com.galvonex.lab.ar;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: read whole files or streams, save bytes or JPEG bitmaps, make and clear folders.
 */
public class SPFile {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readData(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	public static byte[] readData(String pathName) throws IOException {
		return readData(new File(pathName));
	}

	public static byte[] readData(File file) throws IOException {
		return readData(new FileInputStream(file));
	}

	public static boolean fileExists(String pathName) {
		return pathName != null && new File(pathName).exists();
	}

	/**
	 * Makes the folder and its missing parents. A null path is ignored.
	 */
	public static void createDirs(String path) {
		if (path != null) {
			new File(path).mkdirs();
		}
	}

	public static void saveData(byte[] data, String pathName) throws IOException {
		saveData(data, new File(pathName));
	}

	/**
	 * Writes the bytes to the file, replacing it; missing parent folders are made.
	 */
	public static void saveData(byte[] data, File file) throws IOException {
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	/**
	 * Saves the bitmap as a JPEG of the given quality (0-100).
	 */
	public static void saveData(Bitmap bitmap, String pathName, int quality) throws IOException {
		final File file = new File(pathName);
		final File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
				throw new IOException("cannot compress " + pathName);
			}
		} finally {
			os.close();
		}
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Deletes the files inside the folder, and the folders under it with their contents. The
	 * folder itself stays. A plain file path deletes that file.
	 */
	public static void deleteFiles(String path) {
		final File dir = new File(path);
		if (dir.isDirectory()) {
			final File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteFiles(f.getPath());
					}
					f.delete();
				}
			}
		} else {
			dir.delete();
		}
	}
}
