/*
 * Reads, writes and manages one field of one component through a FieldWrapper. Writes pass a
 * string form of the value to the agent descriptor, which converts it to the field's type, while
 * reads return the raw field value. Update, delete, stop and start hooks are methods the wrapper
 * reports for the field and invokes reflectively, and reflection failures become
 * FieldExecutorException. restartFieldIfNeeded stops the field and starts it again with its
 * current value, so it follows setFieldValue.
 */
package com.garletia.agent.services.administration.components.operations.fields.executors;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.services.administration.exception.FieldExecutorException;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

import java.lang.reflect.InvocationTargetException;

public class DefaultFieldExecutor implements ComponentFieldExecutor
{

    private ComponentWrapper component;
    private MuleAgentDescriptor descriptor;
    private Gson gson;
    private FieldWrapper field;

    public DefaultFieldExecutor(ComponentWrapper component, FieldWrapper field, MuleAgentDescriptor descriptor, Gson gson)
    {
        this.component = component;
        this.field = field;
        this.descriptor = descriptor;
        this.gson = gson;
    }


    @Override
    public void setFieldValue(final Object value) throws FieldExecutorException
    {
        try
        {
            Object newValue;
            // String fields receive value.toString(), and a null value clears them. Other types
            // are serialized to JSON with Gson first. In both cases the descriptor converts the
            // string to the field's type.
            if (field.isStringType() && value == null)
            {
                field.set(component, null);
                return;
            }
            if (field.isStringType())
            {
                newValue = descriptor.getStringFieldValue(field.toField(), value.toString());
            }
            else
            {
                newValue = descriptor.getStringFieldValue(field.toField(), gson.toJson(value));
            }

            // A null result from the descriptor counts as a failed conversion and is reported
            // through the same catch block as reflection errors, with the field name in the
            // message.
            if (newValue == null)
            {
                throw new IllegalArgumentException(String.format("Unable to get field %s", field.getName()));
            }
            field.set(component, newValue);
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            // The message names the field and the simple class name of the component's switcher
            // object; the caught exception is kept as the cause.
            final String message = String.format(
                    "Could not modify the field '%s' for component '%s'",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName()
            );
            throw new FieldExecutorException(message, e);
        }
    }

    @Override
    public Object getFieldValue() throws FieldExecutorException
    {
        try
        {
            // Returns whatever the field holds, possibly null; callers cast it to the type they
            // expect.
            return field.get(component);
        }
        catch (IllegalAccessException | IllegalArgumentException e)
        {
            final String message = String.format(
                    "Could not get the field value for '%s' in component '%s'",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName()
            );
            throw new FieldExecutorException(message, e);
        }
    }

    /**
     * Returns false without invoking anything when the field has no update method, and true after
     * a successful call; the configuration is passed to that method unchanged.
     */
    @Override
    public boolean invokeUpdateMethodIfNeeded(Object configuration) throws FieldExecutorException
    {
        try
        {
            if (!field.hasUpdateMethod())
            {
                return false;
            }

            field.invokeUpdateMethod(component, configuration);

            return true;
        }
        catch (IllegalAccessException e)
        {

            // Only the message of the reflection error goes into the text; unlike setFieldValue,
            // the exception is not attached as a cause.
            throw new FieldExecutorException(String.format(
                    "Illegal access exception when the update method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
        catch (InvocationTargetException e)
        {

            throw new FieldExecutorException(String.format(
                    "Invocation target exception when the update method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
    }

    @Override
    public boolean invokeDeleteMethodIfNeeded(Object configuration) throws FieldExecutorException
    {
        try
        {
            // Same contract as the update hook: false means no delete method exists, true means it
            // ran without throwing.
            if (!field.hasDeleteMethod())
            {
                return false;
            }

            field.invokeDeleteMethod(component, configuration);

            return true;
        }
        catch (IllegalAccessException e)
        {

            throw new FieldExecutorException(String.format(
                    "Illegal access exception when the delete method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
        catch (InvocationTargetException e)
        {
            throw new FieldExecutorException(String.format(
                    "Invocation target exception when the delete method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
    }

    /**
     * Does nothing unless the field carries the requires-restart annotation. In that case a stop
     * and a start method must both exist. Stop runs first, and start then receives the value read
     * back from the field, which is the one setFieldValue wrote.
     */
    @Override
    public void restartFieldIfNeeded() throws FieldExecutorException
    {
        if (!field.hasRequiresRestartAnnotation()) return;

        if (field.hasStopMethod() && field.hasStartMethod())
        {
            invokeStopMethod();
            invokeStartMethod(getFieldValue());
        }
        else
        {
            // AssertionError is an Error, not a FieldExecutorException, so it passes through
            // callers that catch only that type.
            throw new AssertionError(String.format("Field %s must specify how to stop and start the configuration",
                    field.getName()));
        }
    }

    private void invokeStopMethod() throws FieldExecutorException
    {
        try
        {
            field.invokeStopMethod(component);
        }
        catch (IllegalAccessException e)
        {
            throw new FieldExecutorException(String.format(
                    "Illegal access exception when the stop method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
        catch (InvocationTargetException e)
        {
            throw new FieldExecutorException(String.format(
                    "Invocation target exception when the stop method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
    }

    /**
     * The start method receives the configuration as an argument, while the stop method takes only
     * the component.
     */
    private void invokeStartMethod(Object configuration) throws FieldExecutorException
    {
        try
        {
            field.invokeStartMethod(component, configuration);
        }
        catch (IllegalAccessException e)
        {
            throw new FieldExecutorException(String.format(
                    "Illegal access exception when the start method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
        catch (InvocationTargetException e)
        {
            throw new FieldExecutorException(String.format(
                    "Invocation target exception when the start method was called for field '%s' in component '%s': %s",
                    field.getName(),
                    component.toSwitcher().getClass().getSimpleName(),
                    e.getMessage()
            ));
        }
    }
}
