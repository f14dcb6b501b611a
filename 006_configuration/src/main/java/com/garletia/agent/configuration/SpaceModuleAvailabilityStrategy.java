/*
 * Sisu scanning strategy that binds qualified classes as usual but first filters them through
 * NotAvailableMatcher, so a component marked unavailable on all current runtime environments is
 * skipped. The environments are read once, when the strategy is constructed.
 */
package com.garletia.agent.configuration;

import com.google.inject.Binder;

import org.eclipse.sisu.space.QualifiedTypeBinder;
import org.eclipse.sisu.space.QualifiedTypeVisitor;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.SpaceVisitor;

public class SpaceModuleAvailabilityStrategy implements SpaceModule.Strategy {

    private final NotAvailableMatcher notAvailableMatcher;

    public SpaceModuleAvailabilityStrategy(RuntimeEnvironmentProvider runtimeEnvironmentProvider) {
        this.notAvailableMatcher = new NotAvailableMatcher<>(runtimeEnvironmentProvider);
    }

    @Override
    public SpaceVisitor visitor(Binder binder) {
        return new QualifiedTypeVisitor(new QualifiedTypeBinderDecorator(new QualifiedTypeBinder(binder), notAvailableMatcher));
    }
}
