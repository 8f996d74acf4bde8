/*
 * Loads a properties resource from the class path and writes a Properties object to a file path.
 * getInstance keeps the first object, while mContext is static, so every constructor call replaces
 * it for all instances.
 */
package com.example.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	private static Context mContext;
	private static PropertiesUtils mInstance;

	public PropertiesUtils(Context context) {
		this.mContext = context;
	}

	public static PropertiesUtils getInstance(Context contex) {
		if (mInstance == null) {
			mInstance = new PropertiesUtils(contex);
		}
		return mInstance;
	}

	public Properties getNetConfigProperties() {
		Properties props = new Properties();
		// Loaded from the class path root, not from assets. If the resource is missing or loading
		// throws, the returned properties may be empty.
		try (InputStream in = PropertiesUtils.class.getResourceAsStream("/FastdfsClient.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Replaces any earlier file content, and store also writes a header comment and a timestamp
	 * line; any exception returns false.
	 */
	public static boolean saveConfig(Context context, String file, Properties p) {
		try {
			File fil = new File(file);
			if (!fil.exists()) {
				fil.createNewFile();
			}
			try (FileOutputStream ou = new FileOutputStream(fil)) {
				p.store(ou, "");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
