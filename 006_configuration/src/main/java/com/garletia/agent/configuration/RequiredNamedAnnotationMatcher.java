/*
 * Guice type matcher that accepts only types whose raw class carries javax.inject.Named and logs
 * the outcome at trace level; because only the raw type is inspected, generic parameters play no
 * part.
 */
package com.garletia.agent.configuration;

import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequiredNamedAnnotationMatcher<T> extends AbstractMatcher<TypeLiteral<T>> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public boolean matches(TypeLiteral<T> typeLiteral) {
        Class<? super T> clazz = typeLiteral.getRawType();
        Named namedAnnotation = clazz.getAnnotation(Named.class);
        boolean hasNamedAnnotation = namedAnnotation != null;

        LOGGER.trace("The component '{}' has Named annotation? - '{}'.", clazz, hasNamedAnnotation);

        return hasNamedAnnotation;
    }
}
