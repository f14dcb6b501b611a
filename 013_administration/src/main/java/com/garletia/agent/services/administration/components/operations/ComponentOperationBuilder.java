/*
 * Mutable builder that records an operation kind and a request, then builds a
 * DefaultComponentOperation from them.
 */
package com.garletia.agent.services.administration.components.operations;

import com.garletia.agent.services.administration.components.operations.fields.FieldOperation;

public class ComponentOperationBuilder {

    private ComponentOperationRequest request;
    private FieldOperation fieldOperation;

    private ComponentOperationBuilder() {

    }

    public static ComponentOperationBuilder create() {
        return new ComponentOperationBuilder();
    }

    /**
     * Overwrites both values on each call, so a reused builder builds from the most recent pair;
     * calling build before from passes nulls.
     */
    public ComponentOperationBuilder from(FieldOperation fieldOperation, ComponentOperationRequest request) {
        this.fieldOperation = fieldOperation;
        this.request = request;
        return this;
    }

    public ComponentOperation build() {
        return new DefaultComponentOperation(request, fieldOperation);
    }

    protected ComponentOperationRequest getRequest() {
        return request;
    }

    protected FieldOperation getFieldOperation() {
        return fieldOperation;
    }
}
