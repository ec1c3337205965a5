package com.galvonex.lab.ar;

import android.content.Context;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.vo.SPSettingData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the bundled data: the service zip (raw "querysetting") into the files folder, and the
 * databases (raw "database", raw "userdatabase") into the database folder. Also keeps the push
 * click log.
 */
public class SPFileAdapter implements SPServiceConst, SPDbConst {
	private static final String RAW_SERVICE_ZIP = "querysetting";
	private static final String RAW_DATABASE = "database";
	private static final String RAW_USER_DATABASE = "userdatabase";

	private Context mContext;

	public SPFileAdapter(Context context) {
		mContext = context;
	}

	private String filesPath(String name) {
		return SPEnv.APP_DATA_FILES_PATH + File.separator + name;
	}

	/**
	 * True when the service XML is unpacked, at the top of the files folder or in the locale
	 * folder.
	 */
	public boolean serviceDataExists() {
		if (SPFile.fileExists(filesPath(XML_NAME))) {
			return true;
		}
		final int id = SPEnv.getResourceId(mContext, "string", "config_locale_folder");
		return id != 0 && SPFile.fileExists(filesPath(mContext.getString(id) + File.separator + XML_NAME));
	}

	/**
	 * Copies the bundled service zip to files/<zip>.
	 */
	public void installXml(String zip) throws IOException {
		copyRaw(RAW_SERVICE_ZIP, new File(filesPath(zip)));
	}

	/**
	 * Unpacks files/<zip> into the files folder.
	 */
	public void unzip(String zip) throws IOException {
		unzip(new ZipInputStream(new FileInputStream(filesPath(zip))));
	}

	/**
	 * Unpacks every entry into the files folder, keeping the entry's folders, and closes the
	 * stream. Entries that would land outside the files folder are skipped.
	 */
	public void unzip(ZipInputStream zis) throws IOException {
		final File root = new File(SPEnv.APP_DATA_FILES_PATH);
		final String rootPath = root.getCanonicalPath() + File.separator;
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				final File target = new File(root, entry.getName());
				if (!target.getCanonicalPath().startsWith(rootPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(target);
				try {
					int count;
					while ((count = zis.read(buffer)) != -1) {
						os.write(buffer, 0, count);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * The update time written in the service XML inside files/<zip>, or null when the zip is
	 * missing or holds no service XML.
	 */
	private String getZipUpdateTime(String zip) {
		if (!SPFile.fileExists(filesPath(zip))) {
			return null;
		}
		try {
			final ZipInputStream zis = new ZipInputStream(new FileInputStream(filesPath(zip)));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					final String name = entry.getName();
					if (!entry.isDirectory() && (name.equals(XML_NAME) || name.endsWith("/" + XML_NAME))) {
						final byte[] xml = readEntry(zis);
						final SPSettingData setting = new SPSettingData();
						new SPServiceSaxParser(new ByteArrayInputStream(xml), "AppLayer", setting);
						return setting.getKeyMap() == null ? null : setting.getUpdateTime();
					}
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
		}
		return null;
	}

	private static byte[] readEntry(InputStream is) throws IOException {
		final java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			bos.write(buffer, 0, count);
		}
		return bos.toByteArray();
	}

	/**
	 * True when files/<zip> holds service data whose update time differs from the data in use.
	 */
	public boolean isNewAvailableFile(String zip) {
		final String zipTime = getZipUpdateTime(zip);
		if (zipTime == null || zipTime.length() == 0) {
			return false;
		}
		final String usedTime = SPConfig.getPreferenceString(mContext, "pref_service_updatetime");
		return !zipTime.equals(usedTime);
	}

	/**
	 * True when files/<zip> exists and holds newer service data than the data in use.
	 */
	public boolean hasUpdateFile(String zip) {
		return SPFile.fileExists(filesPath(zip)) && isNewAvailableFile(zip);
	}

	/**
	 * Copies the bundled POI database to the database folder as database.db. With overwrite
	 * false an existing file is still replaced, since the database helper calls this when it
	 * finds no tables.
	 */
	public void installDb(boolean overwrite) throws IOException {
		copyRaw(RAW_DATABASE, mContext.getDatabasePath(DATABASE_NAME));
	}

	/**
	 * Copies the bundled user database (favourites, search log) as userdatabase.db.
	 */
	public void installUserDb(boolean overwrite) throws IOException {
		copyRaw(RAW_USER_DATABASE, mContext.getDatabasePath(USER_DATABASE_NAME));
	}

	private void copyRaw(String rawName, File target) throws IOException {
		final int id = SPEnv.getResourceId(mContext, "raw", rawName);
		if (id == 0) {
			throw new IOException("raw/" + rawName + " is missing");
		}
		SPFile.saveData(SPFile.readData(mContext.getResources().openRawResource(id)), target);
	}

	/**
	 * Appends one "mid,uid" line to files/push_click.log.
	 */
	public void saveC2DMClickLog(String message) {
		try {
			OutputStream os = new FileOutputStream(filesPath(C2DM_LOG_NAME), true);
			try {
				os.write((message + "\n").getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
		}
	}

	public void deleteC2DMClickLog() {
		new File(filesPath(C2DM_LOG_NAME)).delete();
	}
}
