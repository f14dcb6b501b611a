/*
 * Holds proxy host, port, user and password. Each getter returns the value given to the
 * constructor, or the matching JVM system property when that value is null. Properties are read on
 * every getter call, so changes made after construction are seen.
 */
package com.garletia.agent.dispatch;

public class ProxyConfiguration {

    public final static String GATEWAY_PROXY_HOST = "anypoint.platform.proxy_host";
    public final static String GATEWAY_PROXY_PORT = "anypoint.platform.proxy_port";
    public final static String GATEWAY_PROXY_USERNAME = "anypoint.platform.proxy_username";
    public final static String GATEWAY_PROXY_PASSWORD = "anypoint.platform.proxy_password";

    private String host = null;
    private Integer port = null;
    private String user = null;
    private String password = null;

    public ProxyConfiguration(String host, Integer port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host != null ? host : System.getProperty(GATEWAY_PROXY_HOST);
    }

    public Integer getPort() {
        // The port property is parsed on every call, even when a constructor port is set, so a
        // property that is not a number throws NumberFormatException either way.
        Integer propertyPort = System.getProperty(GATEWAY_PROXY_PORT) == null ? null : Integer.valueOf(System.getProperty(GATEWAY_PROXY_PORT));
        return port != null ? port : propertyPort;
    }

    public String getUser() {
        return user != null ? user : System.getProperty(GATEWAY_PROXY_USERNAME);
    }

    public String getPassword() {
        return password != null ? password : System.getProperty(GATEWAY_PROXY_PASSWORD);
    }
}
