package com.garletia.agent.configuration;

import com.garletia.agent.domain.RuntimeEnvironment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows to specify the runtime environments on which the annotated type shouldn't be available for configuration.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NotAvailableOn {

    /**
     * The type is hidden only when all current runtime environments appear here; an empty array
     * hides nothing.
     */
    RuntimeEnvironment[] environment();
}
