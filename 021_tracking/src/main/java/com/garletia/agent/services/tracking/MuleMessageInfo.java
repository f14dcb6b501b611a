/*
 * Mutable holder for a message's text plus its message id, root message id and correlation id, all
 * of which stay null until set. Each value can be set with a plain setter or with a with-method
 * that assigns the field on the same instance and returns it, so calls can be chained while
 * building one object.
 */
package com.garletia.agent.services.tracking;

public class MuleMessageInfo {

    private String muleMessage = null;
    private String muleMessageId = null;
    private String rootMuleMessageId = null;
    private String correlationId = null;

    public String getMuleMessage() {
        return muleMessage;
    }

    public void setMuleMessage(String muleMessage) {
        this.muleMessage = muleMessage;
    }

    public String getMuleMessageId() {
        return muleMessageId;
    }

    public void setMuleMessageId(String muleMessageId) {
        this.muleMessageId = muleMessageId;
    }

    public String getRootMuleMessageId() {
        return rootMuleMessageId;
    }

    public void setRootMuleMessageId(String rootMuleMessageId) {
        this.rootMuleMessageId = rootMuleMessageId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Changes this instance rather than creating a copy, so every call in a chain acts on the same
     * object.
     */
    public MuleMessageInfo withMuleMessage(String muleMessage) {
        this.muleMessage = muleMessage;
        return this;
    }

    public MuleMessageInfo withMuleMessageId(String muleMessageId) {
        this.muleMessageId = muleMessageId;
        return this;
    }

    public MuleMessageInfo withRootMuleMessageId(String rootMuleMessageId) {
        this.rootMuleMessageId = rootMuleMessageId;
        return this;
    }

    public MuleMessageInfo withCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }
}
