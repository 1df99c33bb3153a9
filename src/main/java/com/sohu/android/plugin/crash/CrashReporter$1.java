package com.sohu.android.plugin.crash;

import java.io.File;

final class CrashReporter$1 implements Runnable {
	private void processJniCrashFiles(File[] files, boolean isJniFile) {
		if (files != null && files.length > 0) {
			com.sohu.android.plugin.crash.CrashReporter.postCrashLogs(files, isJniFile);
			com.sohu.android.plugin.crash.CrashReporter.collector.deleteFiles(files);
		}
	}

	private void processCrashFiles(File[] files, boolean isJniFile) {
		if (files != null && files.length > 0) {
			com.sohu.android.plugin.crash.CrashReporter.postCrashLogs(files, isJniFile);
			com.sohu.android.plugin.crash.CrashReporter.collector.deleteFiles(files);
		}
	}

	@Override
	public final void run() {
		File dir = com.sohu.android.plugin.crash.CrashReporter.collector.getCrashLogDir();
		File[] files = CrashReporter.collector.locateCrashLogFiles(dir);
		processCrashFiles(files, false);

		File jniDir = com.sohu.android.plugin.crash.CrashReporter.collector.getJNICrashLogDir();
		File[] jniFiles = com.sohu.android.plugin.crash.CrashReporter.collector.locateCrashLogFiles(jniDir);
		processJniCrashFiles(jniFiles, true);
	}
}
