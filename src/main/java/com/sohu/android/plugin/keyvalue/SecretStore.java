/*
 * Keeps key/value pairs in memory as checksummed Base64 text and mirrors them to a properties file
 * in a fixed hidden directory on external storage. The constructor loads the file once, and only
 * when storage is mounted. putValue changes only the in-memory set, so saveProperties must follow
 * to persist it, and that call rewrites the whole file. getValue returns null for a missing key or
 * for one whose check digit fails.
 */
package com.sohu.android.plugin.keyvalue;

import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 本地文件存储的敏感信息，防止篡改
 */
public class SecretStore {

	/**
	 * Holds encoded values exactly as they appear in the file; it stays empty when storage is
	 * unmounted or loading fails.
	 */
	Properties properties = new Properties();

	public SecretStore() {

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String strDirPath = Environment.getExternalStorageDirectory() + File.separator + ".SohuPushSDK";
			File zoneDirFile = new File(strDirPath);
			if (!zoneDirFile.exists()) {
				zoneDirFile.mkdirs();
			}
			//读取明文的文件
			String secretInfoPath = strDirPath + File.separator + "kvsecretinfo.properties";
			File file = new File(secretInfoPath);
			loadProperties(file);
		}
	}

	private void loadProperties(File file) {
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				try {
					properties.load(in);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
	}

	public String getValue(String key) {
		// An empty stored string is returned as is, without decoding.
		String value = properties.getProperty(key, null);

		if( !TextUtils.isEmpty(value) ) {
			value = ChecksumCodec.decodeChecked(value);
		}
		return value;
	}

	/**
	 * 存储文件到本地，本地存储使用明文
	 */
	public void saveProperties() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String strDirPath = Environment.getExternalStorageDirectory() + File.separator + ".SohuPushSDK";
			File dirFile = new File(strDirPath);
			// A plain file occupying the directory path is deleted so the directory can be created
			// in its place.
			if (!dirFile.isDirectory()) {
				dirFile.delete();
				dirFile.mkdir();
				//仍不是目录时再尝试创建多级目录
				if (!dirFile.isDirectory()) {
					dirFile.mkdirs();
				}
			}

			String decryFilePath = strDirPath + File.separator + "kvsecretinfo.properties";

			FileOutputStream fos = null;
			try {
				fos= new FileOutputStream(decryFilePath);
				// Writes every current entry with no comment line, replacing the previous file
				// contents.
				properties.store(fos, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	public void putValue(String key,String value) {
		// A null value encodes to null and is skipped, leaving any earlier value for the key in
		// place.
		value = ChecksumCodec.addChecksum(value);
		if( value!=null )
			properties.setProperty(key, value);
	}
}
