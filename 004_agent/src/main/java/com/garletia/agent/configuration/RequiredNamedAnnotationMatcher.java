/*
 * Accepts a type literal only when its raw class has `javax.inject.Named`. This filter lets the
 * configuration module's type listener read the component name without a null check. Every check
 * is logged at trace level.
 */
package com.garletia.agent.configuration;

import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Matcher that checks for Named annotation on classes
 * This is required to handle injection with configuration
 */
public class RequiredNamedAnnotationMatcher<T> extends AbstractMatcher<TypeLiteral<T>> {

  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public boolean matches(final TypeLiteral<T> typeLiteral) {
    final Class<? super T> clazz = typeLiteral.getRawType();
    final Named namedAnnotation = clazz.getAnnotation(Named.class);
    final boolean hasNamedAnnotation = namedAnnotation != null;
    // The log records each class tested and whether it matched.
    LOGGER.trace("The component '{}' has Named annotation? - '{}'.", clazz, hasNamedAnnotation);
    return hasNamedAnnotation;
  }
}
