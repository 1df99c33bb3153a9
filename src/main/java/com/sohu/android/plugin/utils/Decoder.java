/*
 * Percent-decodes the parts of a URL (path, fragment, user info and query string) using the
 * charset given at construction. Each public method handles null or empty input itself and then
 * passes the text to decodeText. decodeText copies plain characters and optionally turns '+' into
 * a space. It hands each run of %XX triplets to readPercentBytes so the run's bytes are decoded
 * together. parseQueryString builds a multimap from the decoded keys and values.
 */
package com.sohu.android.plugin.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;

import io.mikael.urlbuilder.util.UrlParameterMultimap;

/**
 * 解码器定义
 * 
 */
public class Decoder {
    /**
     * 编码字符集
     */
    protected final Charset charset;
    
    /**
     * 创建解码器
     * 
     * @param charset
     *            编码字符集
     */
    public Decoder(Charset charset) {
        this.charset = charset;
    }
    
    /**
     * 解码字符串
     * 
     * @param text
     *            将解码的字符串
     * @param plusAsSpace
     *            True表示将加号解码为空格符
     * @return 解码后获得的字符串
     */
    protected String decodeText(String text, boolean plusAsSpace) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, len = text.length(); i < len; ++i) {
            char c = text.charAt(i);
            if (c == '+' && plusAsSpace) {
                builder.append(' ');
            } else if (c != '%') {
                builder.append(c);
            } else if (len < (i + 3)) {
                builder.append(text.substring(i,
                        Math.min(text.length(), i + 2)));
                i += 2;
            } else {
                // Decoding the whole run at once lets a character encoded as several bytes come
                // out whole rather than in separate pieces.
                byte[] bytes = readPercentBytes(text, i);
                CharBuffer decoded = charset.decode(ByteBuffer.wrap(bytes));
                builder.append(decoded);
                // Skips the triplets just consumed. A run of two yields 2 bytes, so i advances by
                // 2*3-1 = 5, and the loop's ++i then moves past all 6 characters.
                i += (bytes.length * 3 - 1);
            }
        }
        return builder.toString();
    }
    
    /**
     * 读取字符串百分比字节
     * 
     * @param text
     *            目标字符串
     * @param start
     *            起始字符位置
     * @return 百分比字节组
     */
    protected byte[] readPercentBytes(String text, int start) {
        // Sized to the text length as an upper bound on the byte count; only the first bcount
        // bytes are returned.
        byte[] bytes = new byte[text.length()];
        int bcount = 0;
        // Stops at the first character that is not '%', or at a '%' without two following
        // characters, so the run covers only complete consecutive triplets. Non-hex digits make
        // parseInt throw NumberFormatException, which propagates to the caller.
        for (int i = start, len = bytes.length; i < len;) {
            char c = text.charAt(i);
            if (c != '%') {
                break;
            }
            if (len < (i + 3)) {
                break;
            }
            int value = Integer.parseInt(text.substring(i + 1, i + 3), 16);
            bytes[bcount++] = (byte) value;
            i += 2;
            ++i;
        }
        return Arrays.copyOfRange(bytes, 0, bcount);
    }
    
    /**
     * 解码URI的片段信息
     * 
     * @param fragment
     *            将解码的片段信息
     * @return 解码的片段信息
     */
    public String decodeFragment(String fragment) {
        if (fragment == null || fragment.isEmpty()) {
            return fragment;
        }
        return decodeText(fragment, false);
    }
    
    /**
     * 解码URI的路径部分
     * 
     * @param path
     *            将解码的路径
     * @return 解码获得的路径
     */
    public String decodePath(String path) {
        // Unlike the fragment and user info, a null path comes back as an empty string.
        if (path == null || path.isEmpty()) {
            return "";
        }
        // Returning the delimiters as tokens keeps each '/' in place. Each segment is then decoded
        // on its own, and '+' stays literal in paths.
        StringTokenizer tokenizer = new StringTokenizer(path, "/", true);
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            if ("/".equals(token)) {
                builder.append(token);
            } else if (!token.isEmpty()) {
                builder.append(decodeText(token, false));
            }
        }
        return builder.toString();
    }
    
    /**
     * 解码URI的用户部分
     * 
     * @param userInfo
     *            将解码的用户部分
     * @return 解码获得的用户部分
     */
    public String decodeUserInfo(String userInfo) {
        if (userInfo == null || userInfo.isEmpty()) {
            return userInfo;
        }
        return decodeText(userInfo, true);
    }
    
    /**
     * 解析地址查询字符串
     * <p>
     * 字符串格式：key1=value1&key1=value2&key2=&key2=&key3
     * 
     * @param queryString
     *            将解析的地址查询字符串
     * @return 解析获得的地址查询参数多重映射集合
     */
    public UrlParameterMultimap parseQueryString(String queryString) {
        UrlParameterMultimap parameterMapping = UrlParameterMultimap
                .newMultimap();
        if (queryString == null || queryString.isEmpty()) {
            return parameterMapping;
        }
        // String.split drops trailing empty segments. "key2=" gives an empty value, while a
        // segment with no '=' such as "key3" gives a null value. Repeated keys are all added to
        // the multimap.
        String[] segments = queryString.split("&");
        for (String segment : segments) {
            String[] array = segment.split("=", 2);
            String key = decodeText(array[0], true);
            String value = (array.length == 2) ? decodeText(array[1], true)
                    : null;
            parameterMapping.add(key, value);
        }
        return parameterMapping;
    }
}
