/*
 * Helpers for HTTP code: draining a buffered stream into bytes, testing for an empty string, and
 * building a form-encoded query.
 */
package com.draletix.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static byte[] getBytesFromStream(BufferedInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 only at end of stream, so every read until then is copied whole.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8; "" for no arguments.
	 */
	public static String getUrlEncodedQueryString(Map<String, String> args) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		if (args != null) {
			for (Map.Entry<String, String> entry : args.entrySet()) {
				// The ampersand goes before each pair after the first, so there is none at either
				// end.
				if (query.length() > 0)
					query.append('&');
				// A null value becomes empty, giving "k=" instead of failing inside URLEncoder.
				String value = entry.getValue() == null ? "" : entry.getValue();
				// Pairs follow the map's iteration order; {"a b": "x&y"} becomes "a+b=x%26y".
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		}
		return query.toString();
	}
}
