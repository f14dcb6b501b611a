package com.garletia.agent.configuration;

import com.google.inject.MembersInjector;
import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Primitive injectors are those injectors that don't have to do a deep inspection of the object
 * to edit. In this case we are just reading the value from configurations or loading defaults and
 * after that we are injecting the value in the field.
 *
 * @param <T>
 */
public class PrimitiveInjector<T> implements MembersInjector<T> {

    protected final Field field;
    protected Object value;
    protected String componentName;
    protected MuleAgentDescriptor muleAgentDescriptor;

    public PrimitiveInjector(Field field, Object value, String componentName, MuleAgentDescriptor muleAgentDescriptor) {
        this.field = field;
        this.value = value;
        this.componentName = componentName;
        this.muleAgentDescriptor = muleAgentDescriptor;
        this.field.setAccessible(true);
    }

    /**
     * The value object is modified in place and stored back. Every instance injected by this
     * injector receives that same object, with system-property overrides reapplied each time.
     */
    @Override
    public void injectMembers(T t) {
        try {
            this.value = setNestedValues(value, field.getGenericType(), componentName + "." + field.getName());
            this.field.set(t, this.value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Object setNestedValues(Object parent, Type parentType, String qualifierName) {

        if (parent == null) {
            return null;
        }

        //los nombres se pierden lo voy a tener que obtener por como fue declarado
        if (Map.class.isAssignableFrom(parent.getClass())) {
            // Every property starting with "qualifier." is put into the map under the name minus
            // "qualifier.". For example, "c.headers.accept" becomes key "accept". The declared
            // type must be parameterized with a Class value type, or the casts fail.
            for (Object propertyName : System.getProperties().keySet()) {
                if (propertyName.getClass().equals(String.class)) {
                    if (((String) propertyName).startsWith(qualifierName + ".")) {
                        Type mapType = ((ParameterizedType) parentType).getActualTypeArguments()[1];
                        ((Map) parent).put(((String) propertyName).replace(qualifierName + ".", ""),
                                muleAgentDescriptor.getStringFieldValue((Class<?>) mapType, System.getProperty((String) propertyName)));
                    }
                }
            }
        }
        try {
            for (final Field nestedField : parent.getClass().getDeclaredFields()) {
                nestedField.setAccessible(true);
                String systemPropertyValue = System.getProperty(String.format("%s.%s", qualifierName, nestedField.getName()));

                if (nestedField.isAnnotationPresent(Configurable.class)) {
                    // The override is set before recursing, so deeper properties still apply to
                    // the new value.
                    if (systemPropertyValue != null) {
                        nestedField.set(parent, muleAgentDescriptor.getStringFieldValue(nestedField, systemPropertyValue));
                    }
                    Object nestedFieldValue = nestedField.get(parent);
                    if (nestedFieldValue != null) {
                        nestedField.set(parent, setNestedValues(nestedFieldValue, nestedField.getGenericType(), qualifierName + "." + nestedField.getName()));
                    }
                }
            }
        } catch (IllegalAccessException e) {
        }

        return parent;
    }
}
