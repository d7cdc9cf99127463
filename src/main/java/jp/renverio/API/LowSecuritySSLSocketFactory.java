/*
 * Extends the Apache HttpClient SSLSocketFactory but creates every socket from its own TLS
 * context, whose only trust manager is SSOX509TrustManager. The KeyStore is passed only to the
 * parent constructor. Layered sockets are still checked with the parent's configured hostname
 * verifier.
 */
package jp.renverio.API;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactoryを継承し、サーバー証明書をSSOX509TrustManagerで検証するクラスです。
 * 通信先ホスト名と証明書のホスト名は、親クラスと同じく設定されたHostnameVerifierで照合します。
 */
public class LowSecuritySSLSocketFactory extends SSLSocketFactory{

    //Java実装のSSLコンテキストオブジェクトです。
    private SSLContext mSslContext = SSLContext.getInstance( "TLS" );

    /**
     * コンストラクタです。
     * @param store 親クラスに渡すキーストア
     */
    public LowSecuritySSLSocketFactory(KeyStore store) throws
            NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(store);
        // Runs after super(store) and after the mSslContext field initializer. Null key managers
        // mean no client certificate, and null randomness means the default source.
        mSslContext.init(null,
                //TrustManagerとしてSSOX509TrustManagerを使用する
                new TrustManager[] { new SSOX509TrustManager(null) },
                null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,  boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket( socket, host, port, autoClose );
        // Checks the requested host against the certificate the new socket presents; on a mismatch
        // verify throws, so no socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, and this method makes no hostname check.
        return mSslContext.getSocketFactory().createSocket();
    }

}
