/*
 * Injects a @Configurable field whose value may come from a method. When the annotation names one,
 * it calls that public no-argument method on the instance and stores the result; otherwise it
 * stores the fixed value.
 */
package com.garletia.agent.configuration;

import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public  class DefaultMethodPrimitiveInjector<T> extends PrimitiveInjector<T> {

    private static final Logger LOGGER = LogManager.getLogger(DefaultMethodPrimitiveInjector.class);

    public DefaultMethodPrimitiveInjector(Field field, Object value, String componentName, MuleAgentDescriptor muleAgentDescriptor) {
        super(field, value, componentName, muleAgentDescriptor);
    }

    @Override
    public void injectMembers(T t) {
        try {
            Configurable annotation = field.getAnnotation(Configurable.class);
            if (annotation != null && annotation.method().length()>0) {
                try {
                    // getMethod finds only public methods, including inherited ones, and here only
                    // those taking no arguments.
                    Method method = t.getClass().getMethod(annotation.method());
                    Object fieldValue = method.invoke(t);
                    field.set(t, fieldValue);
                } catch (Throwable e) {
                    LOGGER.warn(
                            "You have annotated the field " + field.getName() + " of class " + field.getDeclaringClass()
                                    .getName() + " as configurable with a method, but that method cannot be executed because of this exception '" + e
                                    .getMessage() + "' the default value" + "is going to be set ");
                    field.set(t, value);
                }
            } else {
                field.set(t, value);
            }
        } catch (IllegalAccessException e) {
            // Access failures surface unchecked and abort injection of this instance.
            throw new RuntimeException(e);
        }
    }

}
