/*
 * Assigns one resolved value to one field when Guice injects an instance. Before the assignment,
 * it overlays system properties onto the value's nested contents. Property keys start as
 * `component.field` and gain one segment for each nested `@Configurable` field or map key.
 */
package com.garletia.agent.configuration;

import com.google.inject.MembersInjector;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Map;

/**
 * MembersInjector for primitive values
 */

public class PrimitiveInjector<T> implements MembersInjector<T> {

  protected final Field field;
  protected Object value;
  protected String componentName;
  protected MuleAgentDescriptor muleAgentDescriptor;

  public PrimitiveInjector(final Field field, final Object value, final String componentName,
                           final MuleAgentDescriptor muleAgentDescriptor) {
    this.field = field;
    this.value = value;
    this.componentName = componentName;
    this.muleAgentDescriptor = muleAgentDescriptor;
    field.setAccessible(true);
  }

  @Override
  public void injectMembers(final T t) {
    try {
      // The overlay changes `value` in place, so the same object, with its overlays, is assigned
      // to every instance this injector handles.
      this.value = setNestedValues(value, field.getGenericType(), componentName + "." + field.getName());

      field.set(t, value);
    } catch (final IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private Object setNestedValues(final Object parent, final java.lang.reflect.Type parentType,
                                 final String qualifierName) {
    if (parent == null) {
      return null;
    }
    // Every system property starting with the qualifier and a dot adds a map entry keyed by the rest of the
    // name, converted to the map's value type. Example: "svc.headers.x=1" under "svc.headers" puts
    // key "x".
    if (Map.class.isAssignableFrom(parent.getClass())) {
      for (final Object propertyName : System.getProperties().keySet()) {
        if (propertyName.getClass().equals(String.class) && ((String) propertyName).startsWith(qualifierName + ".")) {
          // Assumes the map's declared field type is parameterized and that its second type
          // argument, the map's value type, is a plain `Class`.
          java.lang.reflect.Type mapType = ((ParameterizedType) parentType).getActualTypeArguments()[1];
          ((Map) parent).put(((String) propertyName).replace(qualifierName + ".", ""),
                             muleAgentDescriptor.getStringFieldValue((Class) mapType,
                                                                     System.getProperty((String) propertyName)));
        }
      }
    }
    // An `IllegalAccessException` ends the whole loop, so any fields after the failing one are
    // also skipped.
    try {
      // Only fields declared directly on the runtime class are scanned; superclass fields are not.
      // Values such as strings or boxed numbers have no `@Configurable` fields, so they pass
      // through unchanged.
      for (final Field nestedField : parent.getClass().getDeclaredFields()) {
        final String systemPropertyValue =
          System.getProperty(String.format("%s.%s", qualifierName, nestedField.getName()));
        if (nestedField.isAnnotationPresent(Configurable.class)) {
          nestedField.setAccessible(true);
          if (systemPropertyValue != null) {
            nestedField.set(parent, muleAgentDescriptor.getStringFieldValue(nestedField, systemPropertyValue));
          }
          final Object nestedFieldValue = nestedField.get(parent);
          if (nestedFieldValue != null) {
            nestedField.set(parent, setNestedValues(nestedFieldValue, nestedField.getGenericType(),
                                                    qualifierName + "." + nestedField.getName()));
          }
        }
      }
    } catch (final IllegalAccessException e) {
      // Inaccessible fields are left unchanged
    }

    return parent;

  }
}
