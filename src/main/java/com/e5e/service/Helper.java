/*
 * Hashes a string's UTF-8 bytes with MD5 and returns them as lowercase hex.
 */
package com.e5e.service;

import java.security.MessageDigest;

public class Helper {
	//字符串UTF-8字节的MD5，小写十六进制
	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))){
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception ex) {
			// Any failure, including a null input, is rethrown unchecked, so callers need no
			// catch.
			throw new IllegalStateException(ex);
		}
	}
}
