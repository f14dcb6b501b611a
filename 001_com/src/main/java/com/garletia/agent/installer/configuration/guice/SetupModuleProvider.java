/*
 * Wires the installer's setup dependencies into Guice. The auth proxy client provider and the
 * descriptor migrator are registered through the base class helper bindNamedSingleton. Six
 * DescriptorMigration implementations are collected into one injectable set, and each one is built
 * once per injector.
 */
package com.garletia.agent.installer.configuration.guice;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.garletia.agent.configuration.guice.BaseModuleProvider;
import com.garletia.agent.installer.migrator.AuthProxyClientProvider;
import com.garletia.agent.installer.migrator.DescriptorMigration;
import com.garletia.agent.installer.migrator.DescriptorMigrator;
import com.garletia.agent.installer.migrator.migrations.CreateAuthenticationProxyConfigurationMigration;
import com.garletia.agent.installer.migrator.migrations.DiskBufferingMigration;
import com.garletia.agent.installer.migrator.migrations.ExtractSecurityMigration;
import com.garletia.agent.installer.migrator.migrations.OnPremEnvironmentSetterMigration;
import com.garletia.agent.installer.migrator.migrations.ProxyConfigurationMigration;
import com.garletia.agent.installer.migrator.migrations.RestSecurityMigration;

public class SetupModuleProvider extends BaseModuleProvider {
    @Override
    protected void configureModule(Binder binder) {
        // Both calls bind a class to itself, so injection points get that concrete type rather
        // than a separate interface.
        bindNamedSingleton(binder, AuthProxyClientProvider.class, AuthProxyClientProvider.class);
        bindNamedSingleton(binder, DescriptorMigrator.class, DescriptorMigrator.class);
        // Multibinder adds to a Set<DescriptorMigration> that other classes can inject. To add a
        // migration, add another addBinding line below.
        Multibinder<DescriptorMigration> multibinder = Multibinder.newSetBinder(binder, DescriptorMigration.class);
        // Scopes.SINGLETON makes the injector create each migration once and reuse that same
        // instance wherever the set is injected.
        multibinder.addBinding().to(CreateAuthenticationProxyConfigurationMigration.class).in(Scopes.SINGLETON);
        multibinder.addBinding().to(DiskBufferingMigration.class).in(Scopes.SINGLETON);
        multibinder.addBinding().to(ExtractSecurityMigration.class).in(Scopes.SINGLETON);
        multibinder.addBinding().to(OnPremEnvironmentSetterMigration.class).in(Scopes.SINGLETON);
        multibinder.addBinding().to(ProxyConfigurationMigration.class).in(Scopes.SINGLETON);
        multibinder.addBinding().to(RestSecurityMigration.class).in(Scopes.SINGLETON);
    }
}
