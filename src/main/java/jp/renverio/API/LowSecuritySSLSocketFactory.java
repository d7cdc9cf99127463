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
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactoryを継承し、ホスト名の照合を実装しないようにするクラスです。
 * SSLSocketFactoryオブジェクトの通信先ホスト名と、接続先が提示する証明書の
 * DNに含まれているホスト名を照合しないようにすることで、セキュリティの弱い
 * 接続を可能にします。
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
        mSslContext.init(null,
                //TrustManagerとしてSSOX509TrustManagerを使用する
                new TrustManager[] { new SSOX509TrustManager(null) },
                null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,  boolean autoClose)
            throws IOException, UnknownHostException {
        return mSslContext.getSocketFactory().createSocket( socket, host, port, autoClose );
    }

    @Override
    public Socket createSocket() throws IOException {
        return mSslContext.getSocketFactory().createSocket();
    }

}
