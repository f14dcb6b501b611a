package com.garletia.agent.configuration;

import com.garletia.agent.configuration.descriptor.MuleAgentDescriptor;

import java.lang.reflect.Field;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Primitive injectors are those injectors that don't have to do a deep inspection of the object
 * to edit. In this case we are just reading the value from configurations or loading defaults and
 * after that we are injecting the value in the field.
 *
 * This type of injectors execute a method configured in the @Configurable annotation in order to get a default value for the field in
 * case no value was provided in the descriptor or in System properties
 *
 * @param <T>
 */
public class DefaultMethodPrimitiveInjector<T> extends PrimitiveInjector<T> {

    private static final Logger LOGGER = LogManager.getLogger(DefaultMethodPrimitiveInjector.class);

    public DefaultMethodPrimitiveInjector(Field field, Object value, String componentName, MuleAgentDescriptor muleAgentDescriptor) {
        super(field, value, componentName, muleAgentDescriptor);
    }

    @Override
    public void injectMembers(T t) {
        try {
            final Configurable configurable = this.field.getAnnotation(Configurable.class);
            if (configurable!= null && configurable.method().length()>0){
                try {
                    Object methodReturnValue = t.getClass().getMethod(configurable.method()).invoke(t);
                    // Unlike PrimitiveInjector, no nested system-property overrides are applied to
                    // this value.
                    this.field.set(t, methodReturnValue);
                }catch (Throwable e){
                    LOGGER.warn("You have annotated the field "+this.field.getName()
                            + " of class "+this.field.getDeclaringClass().getName()
                            + " as configurable with a method, but that method cannot be executed because of this exception '"+e.getMessage()
                            + "' the default valueis going to be set " );
                    this.field.set(t, this.value);
                }
            }else{
                this.field.set(t, this.value);
            }

        } catch (IllegalAccessException e) {
            // IllegalAccessException from either set call ends up here as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
