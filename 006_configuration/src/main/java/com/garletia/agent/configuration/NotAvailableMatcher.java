/*
 * Decides whether a component class may be bound, given the runtime environments read once from
 * the provider at construction. A class without NotAvailableOn, or with an empty environment list,
 * always matches. Otherwise it is rejected only when its listed environments cover every current
 * environment, and the rejection is logged under its Named value or class name.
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

    /**
     * Creates a matcher that rejects components not available on all the current runtime environments.
     *
     * @param runtimeEnvironmentProvider the runtime environment provider.
     */
    public NotAvailableMatcher(RuntimeEnvironmentProvider runtimeEnvironmentProvider) {
        this.currentEnvironments = Lists.newArrayList(runtimeEnvironmentProvider.getRuntimeEnvironment());
        LOGGER.debug("Current environments: '{}'.", currentEnvironments);
    }

    @Override
    public boolean matches(Class<T> clazz) {
        NotAvailableOn notAvailableOn = clazz.getAnnotation(NotAvailableOn.class);

        if (notAvailableOn == null || (notAvailableOn.environment() == null || notAvailableOn.environment().length == 0)) {
            return true;
        }

        // Example: with current [ON_PREM, STANDALONE], NotAvailableOn({ON_PREM}) still matches
        // while {ON_PREM, STANDALONE} is rejected. An empty current list is contained in any list,
        // so every annotated class is then rejected.
        if (Lists.newArrayList(notAvailableOn.environment()).containsAll(currentEnvironments)) {
            Named namedAnnotation = clazz.getAnnotation(Named.class);
            String componentName = (namedAnnotation == null) ? clazz.getName() : namedAnnotation.value();
            LOGGER.debug("Component '{}' is disabled since isn't available on the environments: '{}'.", componentName, notAvailableOn);
            return false;
        }

        return true;
    }
}
