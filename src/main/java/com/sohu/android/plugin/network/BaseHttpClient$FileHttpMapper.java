package com.sohu.android.plugin.network;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseHttpClient$FileHttpMapper extends BaseHttpClient$HttpResponseMapper {

	BaseHttpClient$HttpProgressCallBack progressCallBack;
	String baseDir;

	public BaseHttpClient$FileHttpMapper(String path, BaseHttpClient$HttpProgressCallBack httpProgressCallBack) {
		baseDir = path;
		progressCallBack = httpProgressCallBack;
	}

	
	protected String buildFilePath(URL url) {
		StringBuilder builder = new StringBuilder()
				.append(baseDir)
				.append(File.separator)
				.append(url.getHost())
				.append(File.separator)
				.append(url.getPath());
		return builder.toString();
	}

	private static boolean hasParentSegment(URL url) {
		if ("..".equals(url.getHost())) {
			return true;
		}
		for (String segment : url.getPath().split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public File mapEntity(HttpURLConnection conn) throws IOException {
			File file = null;
			RandomAccessFile aRandomAccessFile = null;
			long totalSize = conn.getContentLength();
			long currentLocation = 0 ;
			String contentRange = conn.getHeaderField("Content-Range");
			if(!TextUtils.isEmpty(contentRange)) {
				String[] result = contentRange.trim().split("bytes ");
				String[] bytes = result[1].split("-");
				currentLocation = Long.valueOf(bytes[0]);
				String[] sizes = bytes[1].split("/");
				totalSize = Long.valueOf(sizes[1]);
			}

			try {

				InputStream inputStream = conn.getInputStream();

				if (hasParentSegment(conn.getURL())) {
					throw new IOException("Invalid download path: " + conn.getURL());
				}
				file = new File(buildFilePath(conn.getURL()));
				File parentDir = file.getParentFile();
				if (!parentDir.isDirectory()) {
					//如果存在这个文件，则删除
					parentDir.delete();
					parentDir.mkdirs();
				}
				aRandomAccessFile = new RandomAccessFile(file, "rws");
				// An unknown length (-1) leaves the file at the part before currentLocation.
				aRandomAccessFile.setLength(totalSize < 0 ? currentLocation : totalSize);
				aRandomAccessFile.seek(currentLocation);


				byte buf[] = new byte[1024 * 4];
				if (progressCallBack != null) {
					progressCallBack.onBegin(conn.getURL(), file, conn.getContentType());
					progressCallBack.onProgress(totalSize, currentLocation);
				}
				do {
					int numread = inputStream.read(buf);
					if (numread < 0)
						break;

					aRandomAccessFile.write(buf, 0, numread);
					currentLocation += numread;
					if (progressCallBack != null) {
						progressCallBack.onProgress(totalSize, currentLocation);
					}
				} while (true);
				if (totalSize < 0 && progressCallBack != null) {
					progressCallBack.onProgress(currentLocation, currentLocation);
				}
			} catch (IOException e) {
				throw e;
			} finally {

				if (aRandomAccessFile != null) {
					try {
						aRandomAccessFile.close();
					} catch (Exception ex) {
					}
				}
			}
			return file;
	}
}
