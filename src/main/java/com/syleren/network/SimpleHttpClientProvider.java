/*
 * Wraps an Apache HttpClient bound to one server. The constructor parses the server URL into a
 * host target and a base path, and simplePost and simpleGet send requests to that base path plus a
 * suffix. The connection manager is thread-safe but allows only one open connection in total, so
 * concurrent requests take turns. shutdown closes the connection manager and its connections.
 */
package com.syleren.network;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParamBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public class SimpleHttpClientProvider {
	
	HttpClient httpClient;
	
	URI serverUri;
	HttpHost httpHost;
	
	public SimpleHttpClientProvider(String serverUrl) {
		HttpParams params = new BasicHttpParams();
		  HttpProtocolParamBean protocolBean = new HttpProtocolParamBean(params);
		  protocolBean.setVersion(HttpVersion.HTTP_1_1);
		  protocolBean.setHttpElementCharset("UTF-8");

		  // Set the total number of connections
          ConnManagerParamBean connBean = new ConnManagerParamBean(params);
          // With one connection in total, a second concurrent request waits for it, up to the
          // 30000 ms timeout set below.
          connBean.setMaxTotalConnections(1);
          
          // Also set a connection timeout
          connBean.setTimeout(30000L);
          
        // Create our registry of schemes, for connection management
		  SchemeRegistry schreg = new SchemeRegistry();
		  // These ports are the defaults used when the URL names none.
		  schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		  schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		  ClientConnectionManager conman = new ThreadSafeClientConnManager(params, schreg);
		  
		  httpClient = new DefaultHttpClient(conman, params);
		  
		  try {
			  serverUri = new URI(serverUrl);
		  } catch (Exception e) {
			  // A parse failure becomes an unchecked exception, so construction fails outright,
			  // and only the URL appears in the message.
			  throw new RuntimeException("Couldn't parse server URL: " + serverUrl);
		  }
		  
		  // URI.getPort returns -1 when the URL has no port, and HttpHost treats that as the
		  // scheme's default, which is resolved through the registry above.
		  httpHost = new HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
	}
	
	public HttpResponse simplePost(boolean isSecure, byte[] payload, String extraPath, String[][] extraHeaderPair) throws ClientProtocolException, IOException {
		// The URL's path is kept and extraPath is appended verbatim, so extraPath must supply its
		// own leading separator. The query part of serverUrl is not carried over, since getPath
		// excludes it.
		HttpPost post = new HttpPost(serverUri.getPath() + extraPath);
		
		int hSize;
		
		// Each pair is a header name followed by its value, and null means no extra headers.
		if (extraHeaderPair == null) {
			hSize = 0;
		} else {
			hSize = extraHeaderPair.length;
		}
		
		for (int i = 0; i < hSize; i++) {
			post.addHeader(extraHeaderPair[i][0], extraHeaderPair[i][1]);
		}
		
		post.setEntity(new ByteArrayEntity(payload));
		
		// The response entity is returned unconsumed, and the single connection stays taken until
		// the caller reads or releases it.
		return httpClient.execute(httpHost, post);
	}
	
	public HttpResponse simpleGet(boolean isSecure, String extraPath) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(serverUri.getPath() + extraPath);

		return httpClient.execute(httpHost, get);
	}
	
	public void shutdown() {
		ClientConnectionManager connManager = httpClient.getConnectionManager();
		connManager.shutdown();
	}

}
