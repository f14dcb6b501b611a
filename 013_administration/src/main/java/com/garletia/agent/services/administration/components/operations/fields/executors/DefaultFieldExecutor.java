/*
 * Applies an incoming value to one field of one component through FieldWrapper, using the
 * descriptor to convert it to the field's type. It also runs the field's update, delete, stop and
 * start hooks. Each reflection failure is rethrown as FieldExecutorException naming the field and
 * the simple class name of the component's switcher. restartFieldIfNeeded stops the field and then
 * starts it with whatever the field holds at that moment, such as a value just written by
 * setFieldValue.
 */
package com.garletia.agent.services.administration.components.operations.fields.executors;

import com.google.gson.Gson;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;
import com.garletia.agent.services.administration.exception.FieldExecutorException;
import com.garletia.agent.services.administration.wrappers.ComponentWrapper;
import com.garletia.agent.services.administration.wrappers.FieldWrapper;

import java.lang.reflect.InvocationTargetException;

/**
 * This class handle the behavior to get and set a field
 * in a component, and to invoke the field's update, delete, stop and start methods.
 */
public class DefaultFieldExecutor implements ComponentFieldExecutor {

  /**
   * This component is the target of every field read, write and hook call. The simple class name
   * of its switcher appears in every error message.
   */
  private ComponentWrapper component;

  /**
   * The descriptor turns the text form of a value into an object of the field's declared type.
   */
  private MuleAgentDescriptor descriptor;

  private Gson gson;

  private FieldWrapper field;

  public DefaultFieldExecutor(ComponentWrapper component, FieldWrapper field,
                              MuleAgentDescriptor descriptor, Gson gson) {
    this.component = component;
    this.field = field;
    this.descriptor = descriptor;
    this.gson = gson;
  }

  /**
   * We use the component Descriptor to get the field value parsed as supplied field type
   * and we set the value to the component field supplied
   */
  @Override
  public void setFieldValue(Object value) throws FieldExecutorException {
    try {
      Object newValue;
      // String fields pass the raw text because Gson would quote it: the string abc serialized to
      // JSON becomes "abc" with the quotes included. Other values are sent as JSON, so 5 stays 5
      // and a list becomes a JSON array.
      // A null value clears a string field; it does not become the text "null".
      if (field.isStringType() && value == null) {
        field.set(component, null);
        return;
      }
      if (field.isStringType()) {
        // Any non-null value reaches the descriptor as its toString text, even when it is not a
        // String.
        newValue = descriptor.getStringFieldValue(field.toField(), value.toString());
      } else {
        newValue = descriptor.getStringFieldValue(field.toField(), gson.toJson(value));
      }
      // A null result means the descriptor could not convert the text. The
      // IllegalArgumentException thrown here is caught below and rewrapped, so callers only ever
      // see FieldExecutorException.
      if (newValue == null) {
        throw new IllegalArgumentException(String.format("Unable to get field %s", field.getName()));
      }

      // The field is written only after conversion succeeds, so a failed conversion leaves the old
      // value in place.
      field.set(component, newValue);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      String message =
          String.format("Could not modify the field '%s' for component '%s'", field.getName(),
                        component.toSwitcher().getClass().getSimpleName());
      throw new FieldExecutorException(message, e);
    }
  }

  /**
   * Get the value of the field in the component.
   */
  @Override
  public Object getFieldValue() throws FieldExecutorException {
    try {
      // Returns the stored object as it is, without converting it through the descriptor or Gson.
      return field.get(component);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      String message =
          String.format("Could not get the field value for '%s' in component '%s'", field.getName(),
                        component.toSwitcher().getClass().getSimpleName());
      throw new FieldExecutorException(message, e);
    }
  }

  @Override
  public boolean invokeUpdateMethodIfNeeded(Object configuration) throws FieldExecutorException {
    try {
      // A field without an update hook reports false and leaves the component untouched. True is
      // returned only after the hook returns normally.
      if (!field.hasUpdateMethod()) {
        return false;
      }

      // Any exception thrown inside the hook arrives here wrapped in an InvocationTargetException.
      field.invokeUpdateMethod(component, configuration);

      return true;
    } catch (IllegalAccessException e) {
      // Only the message text of e goes into the new exception; e is not attached as its cause.
      throw new FieldExecutorException(String
          .format("Illegal access exception when the update method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    } catch (InvocationTargetException e) {
      throw new FieldExecutorException(String
          .format("Invocation target exception when the update method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    }

  }

  @Override
  public boolean invokeDeleteMethodIfNeeded(Object configuration) throws FieldExecutorException {
    try {
      // This mirrors the update path: no delete hook means false and no call.
      if (!field.hasDeleteMethod()) {
        return false;
      }

      field.invokeDeleteMethod(component, configuration);

      return true;
    } catch (IllegalAccessException e) {
      throw new FieldExecutorException(String
          .format("Illegal access exception when the delete method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    } catch (InvocationTargetException e) {
      throw new FieldExecutorException(String
          .format("Invocation target exception when the delete method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    }

  }

  @Override
  public void restartFieldIfNeeded() throws FieldExecutorException {
    // Fields without the requires-restart annotation are left running as they are.
    if (!field.hasRequiresRestartAnnotation()) {
      return;
    }

    // A restartable field must declare both hooks. If either is missing, an AssertionError is
    // thrown, and callers that catch only FieldExecutorException will not catch it.
    if (field.hasStopMethod() && field.hasStartMethod()) {
      // Stop runs first. If it fails, the exception propagates and start is never attempted.
      invokeStopMethod();
      // The value is read after the stop, and the field's current value becomes the start
      // configuration.
      invokeStartMethod(getFieldValue());
    } else {
      throw new AssertionError(String.format("Field %s must specify how to stop and start the configuration",
                                             field.getName()));
    }
  }

  private void invokeStopMethod() throws FieldExecutorException {
    try {
      field.invokeStopMethod(component);
    } catch (IllegalAccessException e) {
      throw new FieldExecutorException(String
          .format("Illegal access exception when the stop method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(), e.getCause()));
    } catch (InvocationTargetException e) {
      // For an InvocationTargetException, getCause is the exception thrown by the stop hook
      // itself.
      throw new FieldExecutorException(String
          .format("Invocation target exception when the stop method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(), e.getCause()));
    }
  }

  private void invokeStartMethod(Object configuration) throws FieldExecutorException {
    try {
      // The start hook receives the configuration passed in, which restartFieldIfNeeded takes from
      // getFieldValue.
      field.invokeStartMethod(component, configuration);
    } catch (IllegalAccessException e) {
      throw new FieldExecutorException(String
          .format("Illegal access exception when the start method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    } catch (InvocationTargetException e) {
      throw new FieldExecutorException(String
          .format("Invocation target exception when the start method was called for field '%s' in component '%s': %s",
                  field.getName(), component.toSwitcher().getClass().getSimpleName(),
                  e.getMessage()));
    }
  }

}
