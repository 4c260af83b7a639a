/*
 * Sends HTTP requests over HttpURLConnection and downloads files to disk; one JSON POST path uses
 * the Apache DefaultHttpClient instead. The get, post, put and delete helpers all call request.
 * request builds the URL through initializeConnection, applies headers with setHeaders, writes a
 * form body with setBody, and wraps the reply through getResponse. request and postBody turn any
 * exception into a response with status 403 and message Timeout, while download reports through a
 * FileDownloadListener and a boolean. Connections to https URLs get the DO_NOT_VERIFY hostname
 * verifier, and trustAllCerts replaces the process-wide default SSL socket factory.
 */
package com.draletix.http;

import com.draletix.SmartToy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpClient {
    /**
     * download ends by calling didComplete, didFailedDueToLowDiskSpace or didFailed. onProgress
     * receives downloadedData / total, computed from the server-reported content length.
     */
    public interface FileDownloadListener {
        public void onProgress(float progress);
        public void didComplete(String url, Object info, String filePath);
        public void didFailed(String url, Object info, String filePath);
        public void didFailedDueToLowDiskSpace(String url, Object info, String filePath);
    }
    
    /**
     * Initialising the factory with a null KeyStore selects the platform's default trust store.
     * The resulting socket factory becomes the default for every later HttpsURLConnection in the
     * process. A failure is only printed and leaves the previous default in place.
     */
    public static void trustAllCerts() {
        // Install trust managers that validate certificate chains against the platform's trust store
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustAllCerts = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    // Delegates to the platform's default hostname check
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    
    /**
     * One shared, empty header map reused by every synthetic Timeout response.
     */
    private static Map<String, List<String>> emptyHeaderFields = new HashMap<String, List<String>>();
    
    /**
     * Slot for caller data on an instance; nothing in this class reads it.
     */
    public Object userInfo = null;
    
    public static HttpResponse get(
    		String baseURL,
    		Map<String, String> headerArgs,
    		Map<String, String> getArgs,
    		Map<String, String> postArgs) {
        return HttpClient.request(
        		"GET",
        		baseURL,
        		headerArgs,
        		getArgs, 
        		postArgs);
    }
    
    public static HttpResponse post(
    		String baseURL,
    		Map<String, String> headerArgs,
    		Map<String, String> getArgs,
    		Map<String, String> postArgs) {
        return HttpClient.request(
        		"POST",
        		baseURL,
        		headerArgs,
        		getArgs, 
        		postArgs);
    }

    public static HttpResponse put(
    		String baseURL,
    		Map<String, String> headerArgs,
    		Map<String, String> getArgs,
    		Map<String, String> postArgs) {
        return HttpClient.request(
        		"PUT",
        		baseURL,
        		headerArgs,
        		getArgs, 
        		postArgs);
    }
    
    public static HttpResponse delete(
    		String baseURL,
    		Map<String, String> headerArgs,
    		Map<String, String> getArgs,
    		Map<String, String> postArgs) {
        return HttpClient.request(
        		"DELETE",
        		baseURL,
        		headerArgs,
        		getArgs, 
        		postArgs);
    }
    
    /**
     * Streams remoteUrl to localFilePath after checking the reported content length against free
     * disk space. Returns true once the file is written and didComplete has returned, and false on
     * low space or any exception.
     */
    public boolean download(
    		String remoteUrl,
    		Map<String, String> headerArgs, 
    		String localFilePath,
    		Object info,
    		FileDownloadListener listener) {
    	HttpURLConnection conn = null;
    	InputStream input = null;
    	OutputStream output = null;
    	try {
			// No query arguments are passed, so remoteUrl must already contain any it needs.
			conn = (HttpURLConnection)this.initializeConnection(remoteUrl, null);
			conn.setRequestMethod("GET");
			// Connect and read timeouts are 200000 ms each, ten times the values used by request.
			conn.setConnectTimeout(200000);
	        conn.setReadTimeout(200000);
	        this.setHeaders(conn, headerArgs);
	        // download the file
	        float total = (float)conn.getContentLength();
	        if (this.canDownloadDataToDisk(total)) {
	        	input = new BufferedInputStream(conn.getInputStream(), 8192);
	            output = new FileOutputStream(localFilePath);
	
	            byte data[] = new byte[4096];
	            float downloadedData = 0.0f;
	            
	            boolean hadProgress = false;
	            // Progress is reported on every second read of up to 4096 bytes. hadProgress marks
	            // reads made since the last report, so a final call covers the tail.
	            int throttleCount = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	            	// callback
	            	throttleCount++;
	            	hadProgress = true;
	                downloadedData += count;
	                
	                output.write(data, 0, count);
	                
	                // Example: five reads report after reads 2 and 4, and the check after the loop
	                // reports once more for read 5.
	                if (throttleCount == 2) {
	                	throttleCount = 0;
	                	hadProgress = false;
	                	if (listener != null && total > 0)
	                		listener.onProgress(downloadedData / total);
	                }
	            }
	            if (hadProgress) {
	            	if (listener != null && total > 0)
                		listener.onProgress(downloadedData / total);
	            }
	            
	            // Streams are flushed and closed before disconnect and before didComplete, so the
	            // file is complete when the listener receives its path.
	            output.flush();
	            output.close();
	            input.close();
	
	    		conn.disconnect();
	    		if (listener != null)
	    			listener.didComplete(remoteUrl, info, localFilePath);
	    		return true;
	        } else {
	        	conn.disconnect();
	        	if (listener != null)
	        		listener.didFailedDueToLowDiskSpace(remoteUrl, info, localFilePath);
	        	return false;
	        }
		} catch (Exception e) {
			// Any failure, including one partway through writing, leaves whatever was already
			// written at localFilePath and reports didFailed.
			e.printStackTrace();
			closeQuietly(output);
			closeQuietly(input);
			// The inner try stops an exception from disconnect or from the listener from escaping.
			// In that case control falls through to the final return false.
			try {
				if (conn != null)
					conn.disconnect();
				
				if (listener != null)
					listener.didFailed(remoteUrl, info, localFilePath);
				return false;
			} catch (Exception e2) {
				
			}
		}
    	return false;
    }
    
    private boolean canDownloadDataToDisk(float dataLenght) {
        // calculate how much space is needed for the data to download
        double dataLengthInMBs = (double)dataLenght / (1024 * 1024);
        double freeSpaceInMBs = SmartToy.availableDiskSpaceInMBs();
        
        return (dataLengthInMBs < freeSpaceInMBs);
    }
    
    /**
     * Close errors are swallowed so that cleanup in the download failure path cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * getArgs go into the query string, and postArgs are sent as a form body only when present.
     * Any exception, not only a timeout, yields status 403 with message Timeout and an empty body.
     */
    public static HttpResponse request(
    		String method,
    		String baseURL,
    		Map<String, String> headerArgs,
    		Map<String, String> getArgs,
    		Map<String, String> postArgs) {
    	HttpResponse response = null;
        try {
	        HttpURLConnection conn = (HttpURLConnection)HttpClient.initializeConnection(baseURL, getArgs);
	        conn.setRequestMethod(method);
	        conn.setConnectTimeout(20000);
	        conn.setReadTimeout(20000);
	        
	        HttpClient.setHeaders(conn, headerArgs);
	        HttpClient.setBody(conn, postArgs);
	        // The response is built while the connection is still open; disconnect comes only
	        // afterwards.
	        response = HttpClient.getResponse(conn);
			conn.disconnect();
        } catch (Exception e) {
        	// Timeout
        	e.printStackTrace();
        	response = new HttpResponse(emptyHeaderFields, 403, "Timeout", "");
        }
        return response;
    }
    
    /**
     * Sends body as the raw UTF-8 POST payload. Headers come from setHeaders, so Content-Type
     * stays form-urlencoded unless headerArgs overrides it.
     */
    public static HttpResponse postBody(
    		String baseURL,
    		Map<String, String> headerArgs,
    		String body) {
    	HttpResponse response = null;
    	try {
        	URL url = new URL(baseURL);
        	HttpURLConnection conn = null;
        	// Same scheme check as initializeConnection, but no query string is added to baseURL.
        	boolean https = url.getProtocol().toLowerCase().equals("https");
            if (https) {
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                httpsConn.setHostnameVerifier(DO_NOT_VERIFY);
                conn = httpsConn;
            }
            else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setUseCaches(false);
            
	        conn.setRequestMethod("POST");
	        conn.setConnectTimeout(20000);
	        conn.setReadTimeout(20000);
	        HttpClient.setHeaders(conn, headerArgs);
	        // write body string to connection
	        byte[] outputInBytes = body.getBytes("UTF-8");
	        OutputStream os = new BufferedOutputStream(conn.getOutputStream(), 8192);
	        os.write(outputInBytes);
	        os.flush();
	        os.close();
	        
	        response = HttpClient.getResponse(conn);
			conn.disconnect();	
    	} catch (Exception e) {
        	// Timeout
        	e.printStackTrace();
        	response = new HttpResponse(emptyHeaderFields, 403, "Timeout", "");
        }
        return response;
    }
    
    /**
     * Posts a JSON string with the Apache client and returns the response body as text only for
     * status 200. Any other status, or an exception, returns null.
     */
    public static String postJsonBody(
    		String url,
    		Map<String, String> headers,
    		String body) {
    	org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
    	try {
	    	HttpPost httpPost = new HttpPost(url);
	    	
	    	// The body is encoded as UTF-8.
	    	StringEntity se = new StringEntity(body, "UTF-8");
	        httpPost.setEntity(se);

	        int timeoutConnection = 20000;
	        int timeoutSocket = 20000;
	        // Both timeouts are set on this request's own params, 20000 ms each.
	        HttpParams httpParameters = httpPost.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        // Set HTTP parameters
	        httpPost.setHeader("Accept", "application/json");

	        // set headers
	        httpPost.setHeader(HTTP.CONTENT_TYPE, "application/json");
	        // Caller headers are set after Accept and Content-Type, so an entry with either name
	        // replaces the JSON default.
	        if (headers != null && !headers.isEmpty()) {
	            Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
	            while (iter.hasNext()) {
	            	Map.Entry<String, String> entry = iter.next();
	            	httpPost.setHeader(entry.getKey(), entry.getValue());
	            }
	        }
	        
	        org.apache.http.HttpResponse httpResponse = httpclient.execute(httpPost);
	        
	        // receive response as inputStream
	        StatusLine statusLine = httpResponse.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        if (statusCode == HttpStatus.SC_OK) {
	        	InputStream inputStream = httpResponse.getEntity().getContent();
	        	// convert inputstream to string
	        	String jsonString = null;
	        	// A null content stream leaves jsonString null, so the caller sees the same null
	        	// as for a failure.
	        	if(inputStream != null) {
	        		jsonString = HttpClient.convertInputStreamToString(inputStream);
	        	}
	        	return jsonString;
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// Shutdown runs on every path, after any body has already been read into a string.
    		httpclient.getConnectionManager().shutdown();
    	}
    	return null;
    }
    
    /**
     * Concatenates lines without their terminators, so a\nb becomes ab. The reader uses the
     * default charset, and only the underlying stream is closed.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{  
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;   
    }
    
    /**
     * HttpUtils URL-encodes getArgs, and the result is appended after a '?' only when it is
     * non-empty. With null or empty getArgs, baseURL is used unchanged.
     */
    public static URLConnection initializeConnection(
    		String baseURL,
    		Map<String, String> getArgs) throws Exception {
        // generate URL encoded query string
        String query = HttpUtils.getUrlEncodedQueryString(getArgs);
        // append query to url if needed
        String urlString = baseURL;
        if (query != null && query.length() > 0)
            urlString += "?" + query;
        // try to open and initialize connection
        URL url = new URL(urlString);
        URLConnection conn = null;
        boolean https = (url.getProtocol().toLowerCase().equals("https"));
        if (https) {
            HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
            httpsConn.setHostnameVerifier(DO_NOT_VERIFY);
            conn = httpsConn;
        }
        else {
            // A scheme whose connection is not an HttpURLConnection fails this cast with a
            // ClassCastException; request and postBody report that as the 403 Timeout response.
            conn = (HttpURLConnection)url.openConnection();
        }
        // Caching is turned off on every connection built here.
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * Reads the status, message and headers, then wraps a body stream: the input stream when
     * HttpResponse.isError says the code is not an error, and the error stream otherwise.
     */
    public static HttpResponse getResponse(HttpURLConnection conn) throws Exception {
    	// create http response object
    	Map<String, List<String>> headerArgs = new HashMap<String, List<String>>();
        Map<String, List<String>> responseHeaders = headerArgs; 
        int statusCode = 0;
        String statusMessage = null;
        HttpResponse resp = null;
        // create connection status object
        try {
            // getResponseCode sends the request if it has not gone out yet.
            statusCode = conn.getResponseCode();
            statusMessage = conn.getResponseMessage();
            // parse response headers
            responseHeaders = conn.getHeaderFields();
        } catch (IOException ioe) {
        	// A missing authentication challenge is reported as an IOException;
        	// treat it as an unauthorized response.
        	if (ioe.toString().equals("java.io.IOException: Received authentication challenge is null") ||
        			ioe.toString().equals("java.io.IOException: No authentication challenges found")) {
	        	// The match uses the exception's full toString text. Any other IOException is
	        	// dropped, leaving statusCode 0 and the empty header map, so
	        	// HttpResponse.isError(0) chooses the stream.
	        	resp = new HttpResponse(
	        			new HashMap<String, List<String>>(),
	        			HttpConstants.HTTP_UNAUTHORIZED,
	        			"Unauthorized", "");
	            return resp;
            }
		}
        if (!HttpResponse.isError(statusCode)) {
        	InputStream baseStream = conn.getInputStream();
        	BufferedInputStream bufInputStream = new BufferedInputStream(baseStream, 8192);
        	resp = new HttpResponse(
                responseHeaders, statusCode, statusMessage,
                bufInputStream);
        } else {
        	InputStream baseStream = conn.getErrorStream();
        	BufferedInputStream bufInputStream = new BufferedInputStream(baseStream, 8192);
        	resp = new HttpResponse(
                responseHeaders, statusCode, statusMessage,
                bufInputStream);
        }
        
        return resp;
    }

    /**
     * Every request starts with a form Content-Type and empty Accept-Encoding and
     * Content-Encoding. headerArgs are applied afterwards, so a caller entry with the same name
     * replaces a default.
     */
    public static void setHeaders(
    		HttpURLConnection conn,
    		Map<String, String> headerArgs) throws Exception {
        // set default headers
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept-Encoding","");
        conn.setRequestProperty("Content-Encoding","");
        // set headers to HTTP connection if needed
        if (headerArgs != null && !headerArgs.isEmpty()) {
            Iterator<Map.Entry<String, String>> iter = headerArgs.entrySet().iterator();
            while (iter.hasNext()) {
            	Map.Entry<String, String> entry = iter.next();
            	conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Nothing is written for null or empty postArgs. Otherwise output is enabled and the encoded
     * form string becomes the body.
     */
    public static void setBody(
    		HttpURLConnection conn,
    		Map<String, String> postArgs) throws Exception {
        // generate body if needed
        if (postArgs != null && !postArgs.isEmpty()) {
            // set connection output
            conn.setDoOutput(true);
            String post = HttpUtils.getUrlEncodedQueryString(postArgs);
            // set header "Content-Length"
            conn.setRequestProperty("Content-Length", "" + Integer.toString(post.getBytes().length));
            OutputStream os = new BufferedOutputStream(conn.getOutputStream(), 8192);
            os.write(post.getBytes());
            os.flush();
            os.close();
        }
    }
}
