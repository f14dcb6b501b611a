/*
 * Sisu scanning strategy that binds discovered qualified types through a decorator wrapping the
 * standard `QualifiedTypeBinder`. The decorator also holds a `NotAvailableMatcher` built from the
 * runtime environment provider supplied at construction.
 */
package com.garletia.agent.configuration;

import com.google.inject.Binder;

import org.eclipse.sisu.space.QualifiedTypeBinder;
import org.eclipse.sisu.space.QualifiedTypeVisitor;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.SpaceVisitor;

/**
 * Strategy to register the java annotations to the Guice injector.
 */
public class SpaceModuleAvailabilityStrategy implements SpaceModule.Strategy {

  private final NotAvailableMatcher notAvailableMatcher;

  public SpaceModuleAvailabilityStrategy(final RuntimeEnvironmentProvider runtimeEnvironmentProvider) {
    // A single matcher is created per strategy and shared by every visitor that `visitor` returns.
    notAvailableMatcher = new NotAvailableMatcher<>(runtimeEnvironmentProvider);
  }

  @Override
  public SpaceVisitor visitor(final Binder binder) {
    // Each call builds a new binder chain on the given Guice binder, reusing the shared matcher.
    return new QualifiedTypeVisitor(new QualifiedTypeBinderDecorator(new QualifiedTypeBinder(binder),
                                                                     notAvailableMatcher));
  }

}
