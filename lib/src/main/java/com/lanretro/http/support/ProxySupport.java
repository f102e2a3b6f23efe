package com.lanretro.http.support;

import com.lanretro.lib.http.ProxySettings;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes fluent requests through the proxy of a ProxySettings; a null ProxySettings means direct.
 */
public final class ProxySupport {

    private static final Logger logger = LoggerFactory.getLogger(ProxySupport.class);

    private ProxySupport() {
    }

    /**
     * Gives the executor the proxy's credentials, sent preemptively, when the proxy URL has a user.
     */
    public static void optionalConfigureAuth(ProxySettings proxySettings, Executor executor) {
        // Nothing is configured without a user; the password is passed on as it is.
        if (proxySettings != null && proxySettings.getProxyUser() != null) {
            HttpHost proxy = proxyHost(proxySettings);
            // Preemptive: the credentials go with the first request instead of after a 407. The
            // executor keeps them for its later requests.
            executor.auth(proxy, proxySettings.getProxyUser(), proxySettings.getProxyPassword())
                    .authPreemptiveProxy(proxy);
        }
    }

    /**
     * Without settings the request goes direct and nothing is logged.
     */
    public static void optionalViaProxy(String context, ProxySettings proxySettings, Request request) {
        if (proxySettings != null) {
            HttpHost proxy = proxyHost(proxySettings);
            logger.debug("{} via proxy {}", context, proxy);
            request.viaProxy(proxy);
        }
    }

    private static HttpHost proxyHost(ProxySettings proxySettings) {
        URI uri = proxySettings.getProxyURI();
        // A URI without a port gives -1, which HttpHost takes as the scheme's default port.
        return new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }
}
