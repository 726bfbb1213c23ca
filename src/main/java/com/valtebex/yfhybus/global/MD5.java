/*
 * Hashes the UTF-8 bytes of the text and writes each of the 16 digest bytes as two hex digits. If
 * MD5 or UTF-8 were unavailable, the error is only printed and the result is empty text.
 */
package com.valtebex.yfhybus.global;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string (UTF-8 bytes) as 32 lower-case hex characters.
 */
public class MD5 {

	public String get32MD5Str(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
