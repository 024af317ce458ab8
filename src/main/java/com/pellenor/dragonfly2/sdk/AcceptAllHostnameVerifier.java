/*
 * Returns true for every host name and TLS session, so no host name check fails; SignalingClient
 * installs it only for https on localhost.
 */
package com.pellenor.dragonfly2.sdk;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {

    final SignalingClient signaling;

    AcceptAllHostnameVerifier(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override public boolean verify(String s, SSLSession sslSession) { return true; }
}
