package com.sohu.android.plugin.crash;

import java.io.File;
import java.util.Comparator;

final class CrashReporter$2 implements Comparator {
	public final int compare(File file1, File file2) {
		return -file1.getName().compareTo(file2.getName());
	}

	@Override
	public final int compare(Object o1, Object o2) {
		return compare((File) o1, (File) o2);
	}
}
