/*
 * Builds the java.net.Authenticator for proxy credentials from a ProxyInfo. build returns null
 * when no ProxyInfo was added or the proxy is anonymous, so callers must read null as no
 * authentication.
 */
package com.garletia.agent.installer;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class AuthenticatorBuilder {
    private ProxyInfo proxyInfo;

    private AuthenticatorBuilder() {
    }

    public static AuthenticatorBuilder newInstance() {
        return new AuthenticatorBuilder();
    }

    public AuthenticatorBuilder addProxyInfo(ProxyInfo proxyInfo) {
        this.proxyInfo = proxyInfo;
        return this;
    }

    public Authenticator build() {
        if (proxyInfo == null) {
            return null;
        }

        if (proxyInfo.isAnonymous()) {
            return null;
        } else {
            final String user = proxyInfo.getUser();
            final String password = proxyInfo.getPassword();
            // User and password are captured when build runs, so a later addProxyInfo does not
            // affect this Authenticator, and each request gets a fresh char array.
            return new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            };
        }
    }

    protected ProxyInfo getProxyInfo() {
        return proxyInfo;
    }
}
