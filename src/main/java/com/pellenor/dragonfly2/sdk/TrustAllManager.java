/*
 * Trust manager whose client and server checks return without throwing, so any certificate chain
 * is accepted, and which lists no accepted issuers. SignalingClient gives it to the SSL context it
 * builds for https on localhost.
 */
package com.pellenor.dragonfly2.sdk;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {

    final SignalingClient signaling;

    TrustAllManager(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
