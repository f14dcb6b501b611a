/*
 * Holds a handshake setting: an enabled flag and a string-to-string body map. Both are fixed by
 * the constructor and read through getters, and only the body field carries the Configurable
 * annotation.
 */
package com.garletia.agent.dispatch;

import com.garletia.agent.configuration.Configurable;

import java.util.Map;

public class HandshakeConfiguration {

    private boolean enabled;

    @Configurable
    private Map<String, String> body;


    public HandshakeConfiguration(boolean enabled, Map<String, String> body) {
        this.enabled = enabled;
        this.body = body;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, String> getBody() {
        return body;
    }
}
