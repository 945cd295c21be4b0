package com.zendavel.com.qgetpro.utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.zendavel.common.util.HttpRequestSSLUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Apache HTTP clients for the NAS over https. The NAS has a self-signed certificate, so this
 * socket factory trusts any certificate and does not check the host name.
 *
 * It is written against the scheme socket factory interface rather than by extending
 * org.apache.http.conn.ssl.SSLSocketFactory, because the Android runtime carries its own, older
 * class of that name, which would shadow the one of httpclient 4.5.
 */
public class MySSLSocketFactory implements SchemeLayeredSocketFactory {
	private final SSLSocketFactory socketFactory;

	private MySSLSocketFactory(SSLContext sslContext) {
		socketFactory = sslContext.getSocketFactory();
	}

	/**
	 * Returns a DefaultHttpClient (callers cast to it) whose https scheme, on the given port by
	 * default, accepts the NAS's certificate. Plain http keeps port 80. A port that is not a number
	 * gives 443.
	 */
	public static HttpClient createMyHttpClient(String port) {
		int httpsPort = 443;
		try {
			httpsPort = Integer.parseInt(port.trim());
		} catch (Exception e) {
			httpsPort = 443;
		}
		try {
			SSLContext sslContext = HttpRequestSSLUtil.trustAllContext();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", httpsPort, new MySSLSocketFactory(sslContext)));

			return new DefaultHttpClient(new PoolingClientConnectionManager(registry));
		} catch (Exception e) {
			e.printStackTrace();
			return new DefaultHttpClient();
		}
	}

	@Override
	public Socket createSocket(HttpParams params) throws IOException {
		return socketFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
			HttpParams params) throws IOException {
		Socket socket = (sock != null) ? sock : createSocket(params);
		if (localAddress != null) {
			socket.bind(localAddress);
		}
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		try {
			socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
		}
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).startHandshake();
			return socket;
		}
		// Reached when a plain socket was handed in: TLS goes on top of it.
		return createLayeredSocket(socket, remoteAddress.getHostName(), remoteAddress.getPort(), params);
	}

	@Override
	public boolean isSecure(Socket sock) {
		return true;
	}

	@Override
	public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, target, port, true);
		sslSocket.startHandshake();
		return sslSocket;
	}
}
