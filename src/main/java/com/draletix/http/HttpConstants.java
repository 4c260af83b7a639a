package com.draletix.http;

/**
 * HTTP headers and methods as well as status codes.
 *
 */
public final class HttpConstants {
    // Http Header keys
    public static final String ACCEPT_HEADER_KEY = "Accept";
    public static final String USER_AGENT_HEADER_KEY = "User-Agent";
    /**
     * Sent under this exact key; header names are not rewritten, so the underscores go on the wire
     * as written.
     */
    public static final String XML_HTTP_REQUEST_HEADER_KEY = "X_REQUESTED_WITH";
    public static final String XML_HTTP_REQUEST_HEADER_VALUE = "XMLHttpRequest";
    
    // Http Methods
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

	public static final String AUTHORIZATION = "Authorization";
    // Status Code
    public static final int HTTP_UNAUTHORIZED = 401;
}
