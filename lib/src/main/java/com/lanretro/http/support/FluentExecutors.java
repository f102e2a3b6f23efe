/*
 * Supplies one static factory that wraps a preconfigured Apache HttpClient in a fluent Executor;
 * the class itself cannot be instantiated.
 */
package com.lanretro.http.support;

import java.security.GeneralSecurityException;

import org.apache.http.client.fluent.Executor;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;

public final class FluentExecutors {

    private FluentExecutors() {
    }

    /**
     * An executor whose client accepts any server certificate and host name. Only for proxies
     * that force it (ProxySettings.isForceInsecure).
     */
    public static Executor newInsecureExecutor() {
        try {
            // The pooled client allows up to 100 connections to one route and 200 in total, and
            // the returned Executor runs each of its requests on this one client.
            return Executor.newInstance(HttpClientBuilder.create()
                    .setSSLContext(SSLContextBuilder.create().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .setMaxConnPerRoute(100)
                    .setMaxConnTotal(200)
                    .build());
        } catch (GeneralSecurityException e) {
            // Building the TLS context throws a checked GeneralSecurityException, so it is
            // rethrown unchecked and callers need no try block.
            throw new IllegalStateException("Failed to create an insecure TLS context", e);
        }
    }
}
