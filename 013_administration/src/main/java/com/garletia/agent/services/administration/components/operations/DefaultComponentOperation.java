/*
 * Applies one operation kind to every entry of a request's configuration, one field at a time. For
 * each field name it looks up the field on the component and builds an executor and a
 * serialization strategy for that field. It bundles these with the value, the application name and
 * the restart flag, then runs the field operation that the request's builder produces.
 */
package com.garletia.agent.services.administration.components.operations;

import com.garletia.agent.exception.ComponentOperationException;
import com.garletia.agent.exception.InvalidFieldException;
import com.garletia.agent.services.administration.components.operations.fields.ComponentFieldOperation;
import com.garletia.agent.services.administration.components.operations.fields.ComponentFieldOperationRequest;
import com.garletia.agent.services.administration.components.operations.fields.FieldOperation;
import com.garletia.agent.services.administration.components.operations.fields.executors.ComponentFieldExecutor;
import com.garletia.agent.services.administration.components.serialization.ComponentSerializationStrategy;
import com.garletia.agent.services.administration.exception.FieldOperationException;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

public class DefaultComponentOperation implements ComponentOperation {

    private ComponentOperationRequest request;
    private FieldOperation fieldOperation;

    public DefaultComponentOperation(ComponentOperationRequest request, FieldOperation fieldOperation) {
        this.request = request;
        this.fieldOperation = fieldOperation;
    }

    @Override
    public void execute() throws ComponentOperationException, NoSuchFieldException {

        // Fields are processed in the map's key-set order, which is unspecified for the HashMap
        // built from typed configurations.
        for (String fieldName : this.request.getConfiguration().keySet()) {

            Object fieldValue = this.request.getConfiguration().get(fieldName);
            // The lookup sits outside the try, so nothing it throws is caught by the handlers
            // below.
            FieldWrapper field = this.request.getComponent().findField(fieldName);

            try {

                ComponentFieldExecutor fieldExecutor = this.request.getFieldExecutorBuilder().from(field).build();
                ComponentSerializationStrategy serializationStrategy = this.request.getSerializationStrategyBuilder()
                        .from(field).build();

                ComponentFieldOperationRequest fieldOperationRequest = new ComponentFieldOperationRequest(fieldExecutor,
                        serializationStrategy, fieldValue, this.request.getApplicationName(),
                        this.request.isRestartDisabled());

                ComponentFieldOperation componentFieldOperation = this.request.getFieldOperationBuilder()
                        .from(fieldOperation, field, fieldOperationRequest).build();
                componentFieldOperation.execute();
            } catch (FieldOperationException e) {
                // A field failure stops the loop: fields handled earlier stay applied, and the
                // message and cause are kept in the wrapping exception.
                throw new ComponentOperationException(e.getMessage(), e);
            } catch (InvalidFieldException e) {
                // do nothing
            }
        }

    }
}
