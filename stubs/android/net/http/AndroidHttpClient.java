// Stand-in for the platform's AndroidHttpClient, which Android 15 no longer has: an
// org.apache.http.client.HttpClient that hands every call to Apache HttpClient 4.5 with the
// given user agent. TLS goes through the JVM's default SSLSocketFactory, because HttpClient's own
// SSLConnectionSocketFactory needs hostname verifiers that the platform's older copies lack.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform class also has close(), which shuts down its connection manager; this stub has no
 * such method.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {
	private final HttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory()).build());
		// The platform's newInstance sets 60-second connection and socket timeouts and turns off
		// redirect following. This stub keeps HttpClientBuilder's defaults, so it sets no timeouts
		// and follows redirects.
		delegate = HttpClientBuilder.create().setConnectionManager(connections).setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() { return delegate.getParams(); }
	public ClientConnectionManager getConnectionManager() { return delegate.getConnectionManager(); }
	public HttpResponse execute(HttpUriRequest request) throws IOException { return delegate.execute(request); }
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException { return delegate.execute(request, context); }
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException { return delegate.execute(target, request); }
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException { return delegate.execute(target, request, context); }
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException { return delegate.execute(request, handler); }
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException { return delegate.execute(request, handler, context); }
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException { return delegate.execute(target, request, handler); }
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException { return delegate.execute(target, request, handler, context); }

	/** Opens a plain connection, then layers TLS on it with the host name checked. */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, timeout);
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = tls.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(parameters);
			tls.startHandshake();
			return tls;
		}
	}
}
