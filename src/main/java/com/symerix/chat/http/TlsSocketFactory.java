/*
 * An Apache SSLSocketFactory that builds its TLS sockets from its own SSLContext. It runs the
 * inherited hostname verifier on each socket layered over an existing connection.
 */
package com.symerix.chat.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory
{

    /**
     * getInstance can throw NoSuchAlgorithmException in this initializer, so the constructor must
     * declare it.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        super(truststore);

        // use the platform's default trust managers
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // A host name mismatch makes verify throw, so the socket is never returned in that case.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // Unconnected sockets come from the same context and are not hostname-checked here.
        return sslContext.getSocketFactory().createSocket();
    }

}
