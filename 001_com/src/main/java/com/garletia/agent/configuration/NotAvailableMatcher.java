/*
 * Guice matcher that rejects a type only when its NotAvailableOn annotation lists every
 * environment the agent currently runs in. Types without the annotation, or with an empty list,
 * always match.
 */
package com.garletia.agent.configuration;

import com.google.common.collect.Lists;
import com.google.inject.matcher.AbstractMatcher;
import com.garletia.agent.domain.RuntimeEnvironment;

import java.util.List;

import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotAvailableMatcher<T> extends AbstractMatcher<Class<T>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final List<RuntimeEnvironment> currentEnvironments;

    public NotAvailableMatcher(RuntimeEnvironmentProvider runtimeEnvironmentProvider){
        // The environments are read once, when the matcher is built.
        currentEnvironments = Lists.newArrayList(runtimeEnvironmentProvider.getRuntimeEnvironment());
        LOGGER.debug("Current environments: '{}'.", currentEnvironments);
    }

    public boolean matches(final Class<T> t) {
        final NotAvailableOn notAvailableOn = t.getAnnotation(NotAvailableOn.class);
        if (notAvailableOn != null && notAvailableOn.environment() != null && notAvailableOn.environment().length !=0){
            // Example: with current [ON_PREM, STANDALONE], an annotation of {ON_PREM} still
            // matches, while {ON_PREM, STANDALONE} is rejected. With no current environments, any
            // non-empty annotation rejects the type.
            if(Lists.newArrayList(notAvailableOn.environment()).containsAll(currentEnvironments)) {
                Named namedAnnotation = t.getAnnotation(Named.class);
                String componentName = (namedAnnotation == null) ? t.getName() : namedAnnotation.value();
                LOGGER.debug("Component '{}' is disabled since isn't available on the environments: '{}'.", componentName,
                        notAvailableOn);
                return false;
            }
        }
        return true;
    }
}
