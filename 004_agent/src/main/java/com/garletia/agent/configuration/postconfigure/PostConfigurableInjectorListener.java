/*
 * Guice injection listener that, after an instance has been injected, passes the component name,
 * the instance and the instance's runtime class to a PostConfigureRunner.
 */
package com.garletia.agent.configuration.postconfigure;

import com.google.inject.spi.InjectionListener;

public class PostConfigurableInjectorListener<T> implements InjectionListener<T> {

    private final String componentName;
    private final PostConfigureRunner postConfigureRunner;

    public PostConfigurableInjectorListener(String componentName, PostConfigureRunner postConfigureRunner) {
        this.componentName = componentName;
        this.postConfigureRunner = postConfigureRunner;
    }

    @Override
    public void afterInjection(Object injectee) {
        // The class comes from the instance itself, so the runner receives the runtime subclass.
        postConfigureRunner.run(new PostConfigureInfo(componentName, injectee, injectee.getClass()));
    }
}
