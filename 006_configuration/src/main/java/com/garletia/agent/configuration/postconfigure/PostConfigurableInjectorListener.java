package com.garletia.agent.configuration.postconfigure;

import com.google.inject.spi.InjectionListener;

/**
 * It's an listener executed when a component is injected. When the listener is executed it invokes a
 * {@link PostConfigureRunner#run(PostConfigureInfo)} with the injection info.
 * @see InjectionListener
 * @see DefaultPostConfigureRunner
 */
public class PostConfigurableInjectorListener<T> implements InjectionListener<T> {

    private final String componentName;
    private final PostConfigureRunner postConfigureRunner;

    public PostConfigurableInjectorListener(String componentName, PostConfigureRunner postConfigureRunner) {
        this.componentName = componentName;
        this.postConfigureRunner = postConfigureRunner;
    }

    /**
     * Execute the {@link PostConfigureRunner} for that component
     * @param instance injected instance
     */
    public void afterInjection(Object instance) {
        // Passing the runtime class means the top-level call always passes the runner's same-class
        // check. The superclass walk starts from this class.
        postConfigureRunner.run(new PostConfigureInfo(componentName, instance, instance.getClass()));
    }
}
