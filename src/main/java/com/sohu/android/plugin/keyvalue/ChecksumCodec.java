/*
 * Wraps a string as Base64 text plus one check digit, and unwraps such text, giving null when the
 * digit does not match or any step throws.
 */
package com.sohu.android.plugin.keyvalue;

import android.util.Base64;

import java.util.zip.CRC32;

public class ChecksumCodec {

	/**
	 * 字符串转成base64的string，然后追加其CRC32值的最后一位数字作为校验位
	 * @param src 原始字符串
	 * @return 编码结果，src为null或出错时返回null
	 */
	public static String addChecksum(String src) {
		String secret = null;

		if( src != null ) {
			try {
				byte[] srcbytes = src.getBytes();

				//计算checksum
				CRC32 crc32 = new CRC32();
				crc32.update(srcbytes);
				long checksum = crc32.getValue();

				//base64编码
				byte[] encodeSrc = Base64.encode(srcbytes, Base64.DEFAULT);

				StringBuilder builder = new StringBuilder();
				builder.append(new String(encodeSrc));

				//获取checksum最后一位数字
				long last_one_num = checksum % 10;

				// CRC32 values are never negative, so the remainder is one digit from 0 to 9; a
				// checksum of 1234567893 appends 3. It is placed after the line break that
				// Base64.DEFAULT ends its output with.
				builder.append(last_one_num);

				secret = builder.toString();
			} catch (Exception e) {
				// nothing
			}
		}

		return secret;
	}

	/**
	 * 解码，并校验最后一位校验数字
	 * @param src 带校验位的base64字符串
	 * @return 解码结果，校验失败或出错时返回null
	 */
	public static String decodeChecked(String src) {
		String decrypted = null;

		if( src!=null && src.length() > 1 ) {

			// A last character that is not a digit makes parseInt throw, and the catch turns that,
			// like invalid Base64, into null.
			try {

				//获取src最后一位下标
				int src_check_num = src.length() - 1;

				//获取src最后一位数字
				char src_last_one_code = src.charAt(src_check_num);

				//src校验值
				long src_check = Integer.parseInt(src.substring(src_check_num));

				//获取src_flag
				//截取最后一位
				String src_flag = src.substring(0, src.length() - 1);


				byte[] decodeSrc = Base64.decode(src_flag.getBytes(), Base64.DEFAULT);

				//计算checksum
				CRC32 crc32 = new CRC32();
				// Hashes the decoded text's default-charset bytes, which are the same bytes
				// addChecksum hashed.
				crc32.update(new String(decodeSrc).getBytes());
				long checksum = crc32.getValue();

				//获取checksum最后一位数字
				long last_one_num = checksum % 10;

				if( src_check == last_one_num ) {
					decrypted = new String(decodeSrc);
				}
			} catch (Exception e) {
				//noting
			}
		}

		return decrypted;
	}
}
