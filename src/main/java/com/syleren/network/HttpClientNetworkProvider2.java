/*
 * Performs the same POST-and-read cycle as HttpClientNetworkProvider, but its HttpClient comes
 * from AndroidHttpClient.newInstance with the user agent rather than from hand-built parameters.
 * The constructor sets userAgent and the client before calling setUrl, which fills serverUri and
 * the two hosts that executeRequestImpl chooses between by isPlainRequest. The whole body is
 * buffered and handed to processResponse.
 */
package com.syleren.network;

import android.net.http.AndroidHttpClient;

import com.syleren.data.UserState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class HttpClientNetworkProvider2 extends NetworkProvider {
    private HttpClient httpClient;
    private HttpHost regularHost;
    private HttpHost plainHttpHost; 
	public URI serverUri;
	private String userAgent;
	
	protected HttpClientNetworkProvider2(String serverUrl, UserState userState) {
		super();
		
		userAgent = userState.getUserAgent();	
		// userState must be non-null; the same agent string is also set as an explicit header on
		// each POST.
		httpClient = AndroidHttpClient.newInstance(userAgent);
		
		setUrl(serverUrl);
		mUserState = userState;
	}
	
	@Override
	public void setUrl(String serverUrl) {
        try {
            serverUri = new URI(serverUrl);
        } catch (Exception e) {
            throw new RuntimeException("Couldn't parse server URL: " + serverUrl);	
        }
        
        // A missing port stays -1, meaning the scheme's default; the plain host keeps the host and
        // port but always uses http.
        regularHost = new HttpHost(serverUri.getHost(), serverUri.getPort(), serverUri.getScheme());
        plainHttpHost = new HttpHost(serverUri.getHost(), serverUri.getPort(), "http");
	}
	
	@Override
	public void executeRequestImpl(NetworkPacket request) throws IOException {
        HttpPost httpPost = new HttpPost(serverUri.getPath() + "/");
        byte[] postData = getFullRequestPayload(request);
        httpPost.setEntity(new ByteArrayEntity( postData ));
        httpPost.setHeader("User-Agent", userAgent);
        
        HttpHost host;
        if (request.isPlainRequest) {
        	host = plainHttpHost;
        } else {
        	host = regularHost;
        }
        HttpResponse httpResponse = httpClient.execute(host, httpPost);

        // Any error body is drained so the connection can be reused before the request fails.
        if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            throw new IOException("Didn't get OK response");
        }

        HttpEntity entity = httpResponse.getEntity();
        long contentLen = entity.getContentLength();
        InputStream responseStream = httpResponse.getEntity().getContent();
        try {
	        ByteArrayOutputStream payloadOut = new ByteArrayOutputStream();
	        byte[] buffer = new byte[4096];
	        long offset = 0;
	        // Same bounded loop: when contentLen is -1 it reads until end of stream, otherwise
	        // exactly contentLen bytes, for example 5000 bytes read as 4096 then 904.
	        while (contentLen < 0 || offset < contentLen) {
	        	int toRead = buffer.length;
	        	if (contentLen >= 0 && contentLen - offset < toRead) {
	        		toRead = (int) (contentLen - offset);
	        	}
	        	int read = responseStream.read(buffer, 0, toRead);
	        	if (read == -1) break;
	        	payloadOut.write(buffer, 0, read);
	        	offset += read;
	        }
	        // This cannot trigger when contentLen is -1, since offset starts at 0.
	        if (offset < contentLen) {
	        	throw new IOException("Premature end of data.  Content-Length was " + contentLen + " but could only read " + offset);
	        }
	        byte[] responsePayload = payloadOut.toByteArray();
	        
	        processResponse(responsePayload, request);
	        
        } catch (Exception e) {
        	// Any failure, including one from processResponse, is rethrown as an IOException
        	// carrying only the original message; the finally block still closes the stream and
        	// releases the entity.
        	throw new IOException(e.getMessage());
        } finally {
        	responseStream.close();
        	entity.consumeContent();
        }
	}
	
	public URI getServerURI() {
		return serverUri;
	}
}
