/*
 * Captures crashes and sends the stored crash logs to a remote HTTP endpoint. init builds a shared
 * CrashCollector, can register a native crash file path, and in the main process starts a
 * background thread. That thread posts the Java crash files and then the native ones, deleting
 * each batch afterwards. Each log is sent as a URL-encoded crash form field, with query parameters
 * for a Base64 cid, a device id built from hardware identifiers, the pid given to init and the
 * protocol version. init must run first, because the upload and identifier methods read the static
 * appContext, collector and pid.
 */
package com.sohu.android.plugin.crash;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.android.plugin.utils.Base64;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.ProcessUtils;
import com.sohu.newsclient.crash.report.NativeCrashInit;

import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class CrashReporter {
	public static final String PROTOCOL_VERSION = "29";

	private static String pid;
	// 设置上传日志需要的appContext
	private static Context appContext;
	/**
	 * Shared by saveError and the uploader thread; it is null until init runs, so saveError does
	 * nothing before then.
	 */
	static CrashCollector collector = null;
	// 上传时需要使用的cid，为空时上传0
	static String cid = null;

	/**
	 * 启动线程上报
	 */
	private static void uploadCrashLogsAsync() {
		Thread thread = new Thread(new CrashLogUploader());
		thread.start();
	}

	/**
	 * 日志上报
	 */
	static void postCrashLogs(File[] files, boolean isJniFile) {
		Log.d("CrashDemos", "postCrashLog");
		// 降序排序
		Arrays.sort(files, new NameDescendingComparator());

		// After the descending sort, files are posted from the greatest name down; for timestamp
		// names of equal length, like the .stacktrace files init creates, that means newest first.
		for (File file : files) {
			// Empty files are skipped here but are still deleted by the caller along with the rest
			// of the batch.
			if (file.length() > 0) {
				String crashLog = null;
				// A native log is rebuilt from its separately read time and content through
				// createCrashInfo with no throwable or thread; if either part is empty, crashLog
				// stays null and nothing is posted.
				if (isJniFile) {
					String crashTime = CrashCollector.readJniCrashTime(file);
					String jniCrashContent = CrashCollector
							.readJniCrashContent(file);
					// 可能没有读到数据
					if (!TextUtils.isEmpty(jniCrashContent) && !TextUtils.isEmpty(crashTime)){
						crashLog = collector.createCrashInfo(null, null,
								jniCrashContent, crashTime);
					}
				} else {
					crashLog = CrashCollector.readFileAsString(file);
				}

				try {
					// 使用UTF-8编码
					if (!TextUtils.isEmpty(crashLog)){
						String params4Post = "crash="
								+ URLEncoder.encode(crashLog, "utf-8");
						// The boolean result is ignored, so a failed post does not keep the file
						// from being deleted afterwards.
						postErrorInfoToRemoteServer(params4Post);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String getSubscriberIdOrNull() {
		String IMSI = null;
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE));
			// Any exception, such as a missing phone-state permission, is swallowed and the method
			// returns null.
			IMSI = telephonyManager.getSubscriberId();
		} catch (Exception ex) {
		}
		return IMSI;
	}

	private static String getDeviceIdOrNull() {
		String imei = null;
		try {
			imei = ((TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Throwable e) {
		}
		return imei;
	}

	private static String getMacAddress() {
		String mac = null;
		try {
			WifiManager wifimanager = (WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifimanager.getConnectionInfo();
			mac = wifiinfo.getMacAddress();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mac;
	}

	private static String getDeviceUuid() {
		final TelephonyManager tm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null id into the text "null", so hashCode below never sees
		// null.
		final String tmDevice = "" + getDeviceIdOrNull();
		String simSerial = null;
		try {
			simSerial = tm.getSimSerialNumber();
		} catch (Throwable e) {
		}
		final String tmSerial = "" + simSerial;
		final String androidId = ""
				+ Settings.Secure.getString(
				appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the Android id's hash; the low bits combine the device id
		// hash shifted left 32 with the SIM serial hash.
		final UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * 1 bit: Device Id 1 bit: IMSI 1 bit: MAC 1 bit: DeviceUUID
	 *
	 * Device info
	 */
	private static String getGid() {
		// The result is a fixed prefix, four 0/1 flag digits and a 32-character MD5 hex digest.
		String imei = getDeviceIdOrNull();
		String imsi = getSubscriberIdOrNull();
		String mac = getMacAddress();
		String deviceUUID = getDeviceUuid();

		short useDeviceId = 0;
		short useIMSI = 0;
		short useMac = 0;

		StringBuffer buf = new StringBuffer();

		useDeviceId = (byte) (TextUtils.isEmpty(imei) ? 0 : 1);
		useIMSI = (byte) (TextUtils.isEmpty(imsi) ? 0 : 1);
		useMac = (byte) (TextUtils.isEmpty(mac) ? 0 : 1);

		// Each short appends as one digit; for example IMEI present, IMSI missing, MAC present
		// gives "101", then "1" for the UUID.
		buf.append(useDeviceId);
		buf.append(useIMSI);
		buf.append(useMac);
		buf.append(TextUtils.isEmpty(deviceUUID) ? 0 : 1);

		StringBuffer str = new StringBuffer();
		String idMd5 = "";
		// The UUID is hashed only when IMEI, IMSI and MAC are all empty; otherwise the three are
		// concatenated, and a null one appends as "null".
		if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(imsi)
				&& TextUtils.isEmpty(mac)) {
			idMd5 = MD5Utils.hexdigest32(deviceUUID);
		} else {
			str.append(imei).append(imsi).append(mac);
			idMd5 = MD5Utils.hexdigest32(str.toString());
		}

		StringBuilder sb = new StringBuilder();
		sb.append("02ffff1106");
		sb.append(buf.toString());
		sb.append(idMd5);
		return sb.toString();
	}

	/**
	 * 初始化异常拦截
	 */
	public static void init(Context context, String pid) {
		init(context, pid, true, false);
	}

	/**
	 * 初始化异常拦截
	 */
	public static void init(Context context, String pid,
			boolean enableNativeCrashLog) {
		init(context, pid, enableNativeCrashLog, false);
	}

	/**
	 * 初始化异常拦截
	 */
	public static void init(Context context, String pid,
			boolean enableNativeCrashLog, boolean isClient) {
		// The application context is stored because it lives as long as the static fields that
		// hold it.
		appContext = context.getApplicationContext();
		collector = new CrashCollector(appContext, isClient);
		CrashReporter.pid = pid;
		// 捕获Native异常信息
		if (enableNativeCrashLog) {
			// native crash file path
			String filePath = collector.getJNICrashLogDir().getAbsolutePath()
					+ File.separator + System.currentTimeMillis()
					+ ".stacktrace";
			// The file name comes from the current time in milliseconds, so each init points the
			// native handler at a new file in the JNI directory.
			NativeCrashInit.init(appContext, filePath);
		}
		// ProcessUtils must be set up before isMainProcess is asked, and only the main process
		// starts the upload thread.
		ProcessUtils.init(appContext);
		// 检查上传异常日志
		if (ProcessUtils.isMainProcess()) {
			uploadCrashLogsAsync();
		}
	}

	// 上报错误信息
	public static boolean postErrorInfoToRemoteServer(String crashData) {
		try {
			Log.d("CrashDemos", "postErrorInfoToRemoteServer");
			// base64 encode
			String cidValue = cid == null ? "0" : cid;
			// A null cid is sent as "0"; the Base64 text is URL-encoded as well, because it can
			// contain '+', '/' and '='.
			byte[] encodedBytes = Base64.encode(cidValue.getBytes("utf-8"));
			String p1 = URLEncoder
					.encode(new String(encodedBytes), "utf-8");
			// The device id is computed again for every post.
			String gid = getGid();
			String urlstr = "https://api.crashreport.example/api/crash/v2/upload.go" + "?p1=" + p1
					+ "&gid=" + gid + "&pid=" + pid + "&apiVersion="
					+ PROTOCOL_VERSION;
			URL url = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			// The body is already form-encoded text of the form crash=....
			byte[] postData = crashData.getBytes();
			OutputStream output = conn.getOutputStream();
			try {
				output.write(postData);
			} finally {
				output.close();
			}
			int code = conn.getResponseCode();
			conn.disconnect();
			// Only HTTP 200 counts as success; any other status or any exception returns false.
			if (code == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * 主动捕获并保存入文件
	 */
	public static void saveError(Throwable e) {
		if (collector != null) {
			// The report is written to a file and is posted by the uploader after a later init in
			// the main process.
			collector.saveErrorReportAsFile(e, Thread.currentThread());
		}
	}

	/**
	 * 设置上传用户信息
	 */
	public static void setCid(String _cid) {
		cid = _cid;
	}

	public CrashCollector getCrashCollector() {
		return collector;
	}

	static final class CrashLogUploader implements Runnable {
		private void processJniCrashFiles(File[] files, boolean isJniFile) {
			if (files != null && files.length > 0) {
				postCrashLogs(files, isJniFile);
				// Files are deleted whether or not their posts succeeded.
				collector.deleteFiles(files);
			}
		}

		private void processCrashFiles(File[] files, boolean isJniFile) {
			if (files != null && files.length > 0) {
				postCrashLogs(files, isJniFile);
				collector.deleteFiles(files);
			}
		}

		@Override
		public final void run() {
			// Java crash logs are handled before native ones.
			File dir = collector.getCrashLogDir();
			File[] files = collector.locateCrashLogFiles(dir);
			processCrashFiles(files, false);

			File jniDir = collector.getJNICrashLogDir();
			File[] jniFiles = collector.locateCrashLogFiles(jniDir);
			processJniCrashFiles(jniFiles, true);
		}
	}

	/**
	 * A raw Comparator, so the Object overload casts and delegates to the File version; for names
	 * "a" and "b", compareTo gives -1, and negating it puts "b" first.
	 */
	static final class NameDescendingComparator implements Comparator {
		public final int compare(File file1, File file2) {
			return -file1.getName().compareTo(file2.getName());
		}

		@Override
		public final int compare(Object o1, Object o2) {
			return compare((File) o1, (File) o2);
		}
	}
}
