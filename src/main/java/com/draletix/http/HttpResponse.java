/*
 * Holds one HTTP result: status code, status message, header map, and a body kept either as a
 * string or as raw bytes read from a stream during construction. getBody turns the bytes into a
 * string on its first call and caches the result. The status checks classify the code by the
 * leading digit of its decimal text.
 */
package com.draletix.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HttpResponse {

	private String mBody;
	private Map<String, List<String>> mHeaderFields;
	private int mCode;
	private String mMessage;
	private byte[] mResponseBytes;

	public HttpResponse()
	{

	}
	
	public HttpResponse(Map<String, List<String>> headerFields, int code,
			String message, BufferedInputStream response) throws IOException {
		this.mHeaderFields = headerFields;
		this.mCode = code;
		this.mMessage = message;
		// A null stream leaves mResponseBytes null, so getBody later yields an empty string.
		if (response != null)
		{
			this.mResponseBytes = HttpUtils.getBytesFromStream(response);
		}
	}
	
	public HttpResponse(Map<String, List<String>> headerFields, int code,
			String message, String responseBody) {
		this.mHeaderFields = headerFields;
		this.mCode = code;
		this.mMessage = message;
		this.mBody = responseBody;
	}

	public boolean isError() {
		return isError(mCode);
	}

	/**
	 * Only the first character of the decimal text is checked, so 404 and 503 count, and so do 4,
	 * 42 or 5000, while negative codes start with '-' and never count.
	 */
	public static boolean isError(int code) {
		String strCode = Integer.toString(code);
		return strCode.startsWith("4") || strCode.startsWith("5");
	}

	public boolean isClientError() {
		return Integer.toString(mCode).startsWith("4");
	}

	public boolean isServerError() {
		return Integer.toString(mCode).startsWith("5");
	}

	public String getHeader(String key) {
		// Tries the exact key, then its lower-cased form, and returns only the first value of that
		// list, or "" if neither key is present. The header map must be set first, because the
		// no-argument constructor leaves it null.
		String value = "";
		if (mHeaderFields.containsKey(key))
			value = mHeaderFields.get(key).get(0);
		else if (mHeaderFields.containsKey(key.toLowerCase()))
			value = mHeaderFields.get(key.toLowerCase()).get(0);
		return value;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getBody() {
		// When the cached body counts as empty, it is rebuilt from the bytes with the platform
		// default charset, or set to "" if there are none.
		if (HttpUtils.isEmpty(mBody))
		{
			if (mResponseBytes != null)
			{
				mBody = new String(mResponseBytes);
			}
			else {
				mBody = "";
			}
		}
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public void setResponseBytes(byte[] bytes)
	{
		mResponseBytes = bytes;
	}
	
	public byte[] getResponseBytes()
	{
		return mResponseBytes;
	}
	
	public Map<String, List<String>> getHeaderFields() {
		return mHeaderFields;
	}

	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.mHeaderFields = headerFields;
	}

}
