package com.lanretro.lib.http;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The proxy named by the standard environment variables: the first set of https_proxy,
 * HTTPS_PROXY, http_proxy, HTTP_PROXY, all_proxy and ALL_PROXY, e.g. http://user:pw@proxy:3128
 * (the scheme may be left out). PROXY_FORCE_INSECURE=true makes callers accept any server
 * certificate, for proxies that inspect TLS.
 */
public final class ProxySettings {

    /**
     * Order matters: the first non-blank variable wins, lower case before upper case, https before
     * http before all.
     */
    private static final String[] VARIABLES = {
            "https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY", "all_proxy", "ALL_PROXY"};
    private static final String FORCE_INSECURE = "PROXY_FORCE_INSECURE";

    private final URI proxyURI;
    private final String proxyUser;
    private final String proxyPassword;
    private final boolean forceInsecure;

    private ProxySettings(URI proxyURI, String proxyUser, String proxyPassword, boolean forceInsecure) {
        this.proxyURI = proxyURI;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.forceInsecure = forceInsecure;
    }

    /**
     * Returns null when no proxy variable is set (or all are empty).
     */
    public static ProxySettings createFromEnvironment() {
        return fromEnvironment(System.getenv());
    }

    static ProxySettings fromEnvironment(Map<String, String> env) {
        for (String name : VARIABLES) {
            String value = env.get(name);
            if (value != null && !value.isBlank()) {
                value = value.trim();
                URI uri = URI.create(value.contains("://") ? value : "http://" + value);
                // A set variable without a host throws; it does not fall through to the next
                // variable.
                if (uri.getHost() == null) {
                    throw new IllegalArgumentException("No proxy host in " + name);
                }
                String user = null;
                String password = null;
                // Raw user info is split at its first ':' before decoding, so an encoded ':' (%3A)
                // in the user stays part of the user.
                String userInfo = uri.getRawUserInfo();
                if (userInfo != null) {
                    int colon = userInfo.indexOf(':');
                    user = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
                    // User info without a colon gives a user with a null password.
                    password = colon < 0 ? null : decode(userInfo.substring(colon + 1));
                }
                // This is read only once a proxy is found. It is false when unset or anything but
                // "true" in any case.
                boolean insecure = Boolean.parseBoolean(env.get(FORCE_INSECURE));
                return new ProxySettings(uri, user, password, insecure);
            }
        }
        return null;
    }

    private static String decode(String s) {
        // URLDecoder turns '+' into a space; escaping it first keeps a literal '+', e.g. "p+w%40x"
        // decodes to "p+w@x".
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The proxy URI as given, user info included.
     */
    public URI getProxyURI() {
        // This URI still holds the password in its user info. optionalAppendSettings prints only
        // its scheme, host and port.
        return proxyURI;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public boolean isForceInsecure() {
        return forceInsecure;
    }

    /**
     * Appends the proxy's address and user to a settings summary; never the password.
     */
    public static void optionalAppendSettings(ProxySettings maybeNull, StringBuilder sb) {
        if (maybeNull == null) {
            return;
        }
        URI uri = maybeNull.proxyURI;
        sb.append("\n    * Proxy: ").append(uri.getScheme()).append("://").append(uri.getHost());
        // -1 means no port was given; no default port is filled in.
        if (uri.getPort() != -1) {
            sb.append(':').append(uri.getPort());
        }
        if (maybeNull.proxyUser != null) {
            sb.append("\n    * Proxy User: ").append(maybeNull.proxyUser)
                    .append("\n    * Proxy Password (not shown)");
        }
        if (maybeNull.forceInsecure) {
            sb.append("\n    * Proxy Forces Insecure TLS: true");
        }
    }
}
