/*
 * Sends each NetworkPacket as an HTTP POST of the bytes from getFullRequestPayload to one server,
 * reads the whole response body into memory and passes it with the request to processResponse. The
 * constructor builds a pooled, thread-safe Apache HttpClient, then calls setUrl, which parses the
 * URL into serverUri and the two HttpHost targets that executeRequestImpl picks between by
 * isPlainRequest. setUrl can be called again later to retarget both hosts. A non-200 status or a
 * short body becomes an IOException.
 */
package com.syleren.network;

import com.syleren.data.UserState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public class HttpClientNetworkProvider extends NetworkProvider {
    private HttpClient httpClient;
    private HttpHost regularHost;
    private HttpHost plainHttpHost;
    /**
     * Public and replaced by each setUrl call; its path is the POST target for every request.
     */
    public URI serverUri;
    private String userAgent;

    protected HttpClientNetworkProvider(String serverUrl, UserState userState) {
        super();

        HttpParams params = new BasicHttpParams();

        HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
        paramsBean.setContentCharset("UTF-8");
        paramsBean.setVersion(HttpVersion.HTTP_1_1);

        // Caps the shared pool at 10 connections across all threads; the timeouts are in
        // milliseconds, 30 s to connect and 45 s of read silence per socket.
        ConnManagerParams.setMaxTotalConnections(params, 10);
        HttpConnectionParams.setConnectionTimeout(params,
                30000);
        HttpConnectionParams.setSoTimeout(params,
                45000);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setLinger(params, 0);

        // Maps scheme names to socket factories and default ports, so a URL with no explicit port
        // gets 80 for http and 443 for https.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
                schemeRegistry);

        httpClient = new DefaultHttpClient(cm, params);

        userAgent = userState.getUserAgent();
        setUrl(serverUrl);
        mUserState = userState;
    }

    /**
     * If parsing fails, including for a null URL, a RuntimeException is thrown and the previous
     * serverUri and hosts stay in place. A URL without a port gives getPort() -1, which HttpHost
     * treats as the scheme's default.
     */
    public void setUrl(String serverUrl) {
        try {
            serverUri = new URI(serverUrl);
        } catch (Exception e) {
            throw new RuntimeException("Couldn't parse server URL: "
                    + serverUrl);
        }

        regularHost = new HttpHost(serverUri.getHost(), serverUri.getPort(),
                serverUri.getScheme());
        plainHttpHost = new HttpHost(serverUri.getHost(), serverUri.getPort(),
                "http");
    }

    public void executeRequestImpl(NetworkPacket request) throws IOException {
        HttpPost httpPost = new HttpPost(serverUri.getPath() + "/");
        byte[] postData = getFullRequestPayload(request);
        httpPost.setEntity(new ByteArrayEntity(postData));
        httpPost.setHeader("User-Agent", userAgent);

        HttpHost host;
        if (request.isPlainRequest) {
            host = plainHttpHost;
        } else {
            host = regularHost;
        }
        HttpResponse httpResponse = httpClient.execute(host, httpPost);

        // The error body is drained before throwing so the connection goes back to the pool.
        if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            HttpEntity errorEntity = httpResponse.getEntity();
            if (errorEntity != null) {
                errorEntity.consumeContent();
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
            // Reads up to the declared length, or until end of stream when it is -1. With
            // contentLen 10000 and a 4096 buffer the reads ask for 4096, 4096, then 1808 bytes, so
            // nothing past the declared length is consumed.
            while (contentLen < 0 || offset < contentLen) {
                int toRead = buffer.length;
                if (contentLen >= 0 && contentLen - offset < toRead) {
                    toRead = (int) (contentLen - offset);
                }
                int read = responseStream.read(buffer, 0, toRead);
                if (read == -1)
                    break;
                payloadOut.write(buffer, 0, read);
                offset += read;
            }
            // Only a known length can trigger this, because offset is never negative.
            if (offset < contentLen) {
                throw new IOException(
                        "Premature end of data.  Content-Length was "
                                + contentLen + " but could only read " + offset);
            }
            byte[] responsePayload = payloadOut.toByteArray();

            processResponse(responsePayload, request);

        } catch (Exception e) {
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
