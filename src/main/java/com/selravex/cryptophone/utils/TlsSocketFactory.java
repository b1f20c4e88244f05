/*
 * Wraps another SSLSocketFactory so that every socket from the five overridden createSocket
 * methods allows only TLSv1.1 and TLSv1.2; cipher suite queries pass straight to the delegate.
 */
package com.selravex.cryptophone.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;

	public TlsSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Expects the delegate to return SSLSocket instances, as any other Socket type fails the cast;
	 * setEnabledProtocols throws IllegalArgumentException if the platform lacks either protocol.
	 */
	private static void enableTls(Socket socket) {

		((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.1",
				"TLSv1.2" });
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * Layers TLS over the existing socket s; the restriction applies to the new layered socket,
	 * and autoClose passes to the delegate unchanged.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		Socket socket = delegate.createSocket(s, host, port, autoClose);
		enableTls(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Socket socket = delegate.createSocket(host, port);
		enableTls(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		Socket socket = delegate.createSocket(host, port, localHost, localPort);
		enableTls(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = delegate.createSocket(host, port);
		enableTls(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		Socket socket = delegate.createSocket(address, port, localAddress,
				localPort);
		enableTls(socket);
		return socket;
	}

}
