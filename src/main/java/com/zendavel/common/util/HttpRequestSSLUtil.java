package com.zendavel.common.util;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes a connection to the NAS accept the NAS's self-signed certificate: a trust-all TrustManager
 * and a hostname verifier that accepts any name, on that connection alone; the process's defaults
 * stay as they are.
 */
public class HttpRequestSSLUtil {

    public HttpRequestSSLUtil(Context context) {
    }

    public static void allowAllSSL(HttpsURLConnection con) {
        try {
            con.setSSLSocketFactory(trustAllContext().getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
        con.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }

    /** A TLS context whose trust manager accepts any certificate (also used by MySSLSocketFactory). */
    public static SSLContext trustAllContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, new SecureRandom());
        return sslContext;
    }
}
