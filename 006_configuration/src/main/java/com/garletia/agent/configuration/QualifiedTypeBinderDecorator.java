/*
 * Wraps a Sisu QualifiedTypeListener and forwards each heard type and its source only when every
 * supplied matcher accepts it, so rejected classes never reach the inner listener. A null matcher
 * array, or no matchers at all, forwards everything, and the first failing matcher ends the check.
 */
package com.garletia.agent.configuration;

import com.google.inject.matcher.Matcher;

import org.eclipse.sisu.space.QualifiedTypeListener;

public class QualifiedTypeBinderDecorator implements QualifiedTypeListener {

    private final Matcher<Class<?>>[] matchers;

    private final QualifiedTypeListener innerListener;

    public QualifiedTypeBinderDecorator(QualifiedTypeListener innerListener, Matcher<Class<?>>... matchers) {
        this.matchers = matchers;
        this.innerListener = innerListener;
    }

    @Override
    public void hear(final Class<?> qualifiedType, final Object source) {

        if (matchesAll(qualifiedType)) {
            innerListener.hear(qualifiedType, source);
        }

    }

    private boolean matchesAll(final Class<?> qualifiedType) {

        if (matchers == null) {
            return true;
        }

        for (Matcher<Class<?>> m: matchers) {
            if (!m.matches(qualifiedType)) {
                return false;
            }
        }

        return true;
    }
}
