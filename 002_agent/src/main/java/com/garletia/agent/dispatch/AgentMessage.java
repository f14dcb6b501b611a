package com.garletia.agent.dispatch;

/**
 * Common interface for raw agent messages, either {@link AgentHttpRequest}s or {@link AgentHttpResponse}s.
 */
public interface AgentMessage {

    public String asString();

    public byte[] asByteArray();

}
