package com.garletia.agent.configuration;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injectable field from the configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface Configurable {

    /**
     * Default value of the field.
     *
     * @return the default value
     */
    String value() default "";

    // Public no-argument method on the component whose return value fills the field. It is
    // consulted last, after system property, component, global and environment values. With
    // value() and method() both empty, no injector is registered.
    String method() default "";
    /**
     * Method that updates the value of this field.
     *
     * @return the update method name path.
     */
    String update() default "";

    String delete() default "";

    /**
     * Defines how this field should be updated.
     *
     * @return the update algorithm to use.
     */
    Type type() default Type.STATIC;

    /**
     * Specifies the configuration view, in terms of world-scoped, it could be
     * for a domain (a specific group of apps), a particular app or a specific
     * app flow (for an application flow specific behaviour such as where to send
     * the data).
     *
     * @return the configuration level.
     */
    ConfigurationLevel level() default ConfigurationLevel.GLOBAL;

    /**
     * A short description about the field.
     *
     * @return the description of the field.
     */
    String description() default "";
}
