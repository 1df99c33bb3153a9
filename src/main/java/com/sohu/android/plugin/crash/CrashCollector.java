/*
 * Handles crashes from the moment it is constructed by installing itself as the process-wide
 * default uncaught exception handler. On a crash it writes a JSON report to
 * <files>/crash/<millis>.stacktrace and can copy the report to the clipboard with a toast. It then
 * waits three seconds and kills the process. createCrashInfo builds the report from either a Java
 * throwable or native crash text, plus device, memory, storage, network, app version, channel and
 * installed-plugin details. The static readers split a native crash file into its first line, the
 * time, and the remaining lines, the content.
 */
package com.sohu.android.plugin.crash;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.sohu.android.plugin.STeamerConfiguration;
import com.sohu.android.plugin.internal.SHPluginLoader;
import com.sohu.android.plugin.internal.SHPluginMananger;
import com.sohu.android.plugin.utils.Base64;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.android.plugin.utils.NetWorkUtils;
import com.sohu.android.plugin.utils.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashCollector implements Thread.UncaughtExceptionHandler {
	private Context context;
	private boolean copyToClipboard;

	/***
	 * 设置全局的UncaughtExceptionHandler。初始化并生效。
	 * 
	 * @param context
	 * @param enableCopyToClipboard
	 */
	public CrashCollector(Context context, boolean enableCopyToClipboard) {
		this.context = context;
		this.copyToClipboard = enableCopyToClipboard;
		// Replaces any earlier default handler; that handler is not kept or called later.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Returns total, not free, bytes of the data partition as block size times block count. For
	 * example, 4096 × 1000 = 4,096,000, computed in long.
	 */
	private long getTotalDataSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	@SuppressWarnings("resource")
	private String formatStackTrace(Throwable exception) {
		StringBuilder crashStackTrace = new StringBuilder();
		crashStackTrace.append("==== Stack Trace ====\n");
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		crashStackTrace.append(result.toString());
		crashStackTrace.append('\n');

		Throwable cause = exception.getCause();
		if (cause != null) {
			result = new StringWriter();
			printWriter = new PrintWriter(result);
			cause.printStackTrace(printWriter);
			crashStackTrace.append("==== Root Cause ====\n");
			crashStackTrace.append(result.toString());
			crashStackTrace.append('\n');
		}
		printWriter.close();

		return crashStackTrace.toString();
	}

	/**
	 * Reads the file line by line with the default charset, ending each line with '\n'. Any error
	 * returns what was read so far, possibly an empty string.
	 */
	public static String readFileAsString(File file) {

		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		String temp = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

			while (null != (temp = reader.readLine())) {
				builder.append(temp).append('\n');
			}

		} catch (Exception ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Same as readFileAsString, but drops the first line, which readJniCrashTime returns instead.
	 */
	public static String readJniCrashContent(File file) {

		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		String temp = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			int lineNo = 0;
			while (null != (temp = reader.readLine())) {
				lineNo++;
				if (lineNo == 1)
					continue;
				builder.append(temp).append('\n');
			}

		} catch (Exception ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Returns the first line only, or null when the file is empty or can't be read.
	 */
	public static String readJniCrashTime(File file) {

		String temp = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			temp = reader.readLine();

		} catch (Exception ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return temp;
	}

	/***
	 * 根据系统信息创建崩溃日志
	 * 
	 * @return 崩溃日志
	 */
	public String createCrashInfo(Throwable exception, Thread thread, String jniContent, String jniCrashTime) {
		// A Java throwable takes priority over jniContent. If neither is given, the stack stays
		// null. Any exception while building the report makes the method return null.
		String crashReportContent = null;
		JSONObject crashInfo;
		try {
			crashInfo = new JSONObject();
			String crashTraceContent = null;
			if (exception != null) {
				crashTraceContent = formatStackTrace(exception);
				crashInfo.put("type", "java");
			} else {
				if (!TextUtils.isEmpty(jniContent)) {
					crashTraceContent = jniContent;
					crashInfo.put("type", "jni");
				}
			}
			crashInfo.put("stack", crashTraceContent);
			crashInfo.put("stackMd5", MD5Utils.MD5(crashTraceContent));
			crashInfo.put("processName", ProcessUtils.getProcessName());
			if (thread != null) {
				crashInfo.put("threadName", thread.getName());
			}

			JSONObject crashContext = new JSONObject();
			if (CrashReporter.cid != null) {
				// p1 is the reporter's cid as UTF-8, Base64-encoded and then URL-encoded, or an
				// empty string when no cid is set.
				crashContext.put("p1",
						URLEncoder.encode(new String(Base64.encode(CrashReporter.cid.getBytes("utf-8"))), "utf-8"));
			} else {
				crashContext.put("p1", "");
			}
			crashContext.put("uid", 5);
			crashContext.put("platform", "Android");
			// Versions come from the context's own package. A lookup failure is caught at the end,
			// and the whole report becomes null.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			crashContext.put("version", packageInfo.versionName);
			crashContext.put("build", packageInfo.versionCode);
			crashContext.put("machineId", Build.MODEL.replace(" ", ""));
			crashContext.put("platformVersion", Build.VERSION.RELEASE);

			DisplayMetrics metrics = new DisplayMetrics();
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(metrics);
			// Screen size in dp, pixels divided by density: 1080 × 1920 px at density 3.0 gives
			// "360.0*640.0".
			crashContext.put("ssize", String.format("%s*%s", (metrics.widthPixels / metrics.density) + "",
					(metrics.heightPixels / metrics.density) + ""));
			crashContext.put("screenResolutio", display.getWidth() + "x" + display.getHeight());

			ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(outInfo);
			// Records available memory, not total memory.
			crashContext.put("ram", outInfo.availMem);
			crashContext.put("rom", getTotalDataSpace());
			crashContext.put("cpu", Build.CPU_ABI);
			// A native crash keeps the time string read from its file; otherwise the current time
			// in milliseconds is used.
			if (!TextUtils.isEmpty(jniCrashTime)) {
				crashContext.put("ctime", jniCrashTime);
			} else {
				crashContext.put("ctime", System.currentTimeMillis());
			}
			// Network lookup failures are ignored. Types other than 1–4 leave "net" out.
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				int netWorkType = NetWorkUtils.getNetWorkType(cm);
				// 1: wifi; 2, 3, 4: mobile networks
				if (netWorkType == 1) {
					crashContext.put("net", "wifi");
				} else if (netWorkType == 2 || netWorkType == 3
						|| netWorkType == 4) {
					crashContext.put("net", "mobile");
				}
			} catch (Exception e) {
			}
			crashContext.put("ui", Build.HOST);
			crashContext.put("packageName", packageInfo.packageName);

			SHPluginMananger mananger = SHPluginMananger.sharedInstance(context);
			List<String> plugins = mananger.getAllInstalledPlugins();
			JSONArray installedPlugins = new JSONArray();
			// Each installed plugin is loaded to read its current version. A failure other than a
			// JSONException here aborts the whole report through the outer catch.
			for (int i = 0; i < plugins.size(); i++) {
				JSONObject plugin = new JSONObject();
				try {
					SHPluginLoader loader = mananger.loadPlugin(plugins.get(i));
					plugin.put("pluginName", plugins.get(i));
					plugin.put("pluginVer", loader.getCurrentVersion());
				} catch (JSONException e) {
					exception.printStackTrace();
				}
				installedPlugins.put(plugin);
			}

			String channelID = STeamerConfiguration.getInstance().getChannelID();
			JSONObject ext = new JSONObject();
			ext.put("installedPluigns", installedPlugins);
			ext.put("channel", channelID);
			crashContext.put("ext", ext);

			JSONObject crashBody = new JSONObject();
			crashBody.put("crashInfo", crashInfo);
			crashBody.put("crashContext", crashContext);
			crashReportContent = crashBody.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		return crashReportContent;
	}

	/**
	 * Delete results are ignored, and fs must not be null.
	 */
	public void deleteFiles(File[] fs) {
		for (File f : fs) {
			f.delete();
		}
	}

	/**
	 * Created on every call. Saved reports go here, and native crash files are looked up in the
	 * "jnicrash" sibling below.
	 */
	public File getCrashLogDir() {

		File dir = new File(context.getFilesDir(), "crash");
		dir.mkdirs();
		return dir;
	}

	public File getJNICrashLogDir() {

		File dir = new File(context.getFilesDir(), "jnicrash");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Matches only names ending in ".stacktrace". listFiles returns null if the folder is missing
	 * or unreadable.
	 */
	public File[] locateCrashLogFiles(File folder) {
		return folder.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".stacktrace")) {
					return true;
				}
				return false;
			}
		});
	}

	public void saveErrorReportAsFile(Throwable throwable, Thread thread) {

		FileOutputStream fos = null;
		try {
			// Named by the current time in milliseconds, so two reports in the same millisecond
			// share one file.
			String fileName = "" + System.currentTimeMillis() + ".stacktrace";
			File file = new File(getCrashLogDir(), fileName);

			fos = new FileOutputStream(file);

			String report = createCrashInfo(throwable, thread, null, null);
			// If createCrashInfo returned null, this write throws, and the catch below leaves the
			// file empty.
			fos.write(report.getBytes("utf-8"));
			if (copyToClipboard) {
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(report);
				Toast.makeText(context, "发生崩溃,已复制到粘贴板", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The trace goes to stderr before the report is saved.
		ex.printStackTrace(System.err);
		saveErrorReportAsFile(ex, thread);
		try {
			// The pause comes before the kill, so the toast shown after saving has time on screen.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The process is killed directly, and System.exit follows if the kill returns. No earlier
		// handler runs.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
