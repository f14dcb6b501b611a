/*
 * Contract for a configuration action that execute applies to a component.
 */
package com.garletia.agent.services.administration.components.operations;

import com.garletia.agent.exception.ComponentOperationException;

public interface ComponentOperation {

    void execute() throws ComponentOperationException, NoSuchFieldException;
}
