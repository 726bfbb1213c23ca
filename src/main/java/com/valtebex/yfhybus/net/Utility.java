/*
 * Opens one HttpURLConnection per call and builds the whole body in memory first, so its exact
 * length can be fixed. It then writes the body and reads the full reply as UTF-8. encodeForm and
 * encodeMultipart turn the same Parameters into the two body forms, and readAll drains a stream
 * for both the reply and the picture files. The connection is disconnected in finally, whether the
 * call returns or throws.
 */
package com.valtebex.yfhybus.net;

import com.valtebex.yfhybus.entity.MorePicture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a request to the server and returns the reply body.
 */
public class Utility {

	/**
	 * Up to 15 s to connect and 30 s of silence between reads before the call fails with an
	 * IOException.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/**
	 * Separates the multipart parts; the bytes inside a part must never contain this exact line.
	 */
	private static final String BOUNDARY = "----yfhybus7d4a6d158c9";

	/**
	 * Posts the parameters as a url-encoded form, or as multipart/form-data when pictures are
	 * attached. A reply other than 200, or any I/O failure, becomes a BusException.
	 */
	public static String openUrl(String url, String method, Parameters params) throws BusException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			byte[] body;
			if (params.getPictures().isEmpty()) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				body = encodeForm(params);
			} else {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				body = encodeMultipart(params);
			}
			// Must equal the number of bytes written, which is why the body is built before this
			// call; it also makes the request go out without chunking.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			// Any status but 200 ends the call here, with the code attached to the BusException.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new BusException("HTTP " + code, code);
			}
			InputStream in = conn.getInputStream();
			String result = new String(readAll(in), "UTF-8");
			in.close();
			return result;
		} catch (IOException e) {
			throw new BusException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] encodeForm(Parameters params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				sb.append("&");
			}
			// A null value is sent as an empty one, so key "a" with null gives "a="; spaces become
			// "+", so "x y" is sent as "x+y".
			String value = params.getValue(i) == null ? "" : params.getValue(i);
			sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append("=")
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString().getBytes("UTF-8");
	}

	private static byte[] encodeMultipart(Parameters params) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < params.size(); i++) {
			String value = params.getValue(i) == null ? "" : params.getValue(i);
			// Field names and values go in as raw UTF-8 without escaping, and each part ends with
			// CRLF.
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + params.getKey(i) + "\"\r\n\r\n"
					+ value + "\r\n").getBytes("UTF-8"));
		}
		for (MorePicture picture : params.getPictures()) {
			// Each file is read whole into memory; its part is named by picture.key and carries
			// only the file's name, not its path.
			File file = new File(picture.filePath);
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + picture.key + "\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			out.write(readAll(in));
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries the trailing "--" that ends the body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
