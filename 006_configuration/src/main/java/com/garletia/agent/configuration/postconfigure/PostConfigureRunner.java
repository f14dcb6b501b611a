package com.garletia.agent.configuration.postconfigure;

import com.google.inject.ImplementedBy;

/**
 * It's a runner that executes the initialization actions of a component.
 *
 * @see PostConfigure
 * @see DefaultPostConfigureRunner
 */
@ImplementedBy(DefaultPostConfigureRunner.class)
public interface PostConfigureRunner {

    /**
     * Execute the initialization methods of a component
     * @param postConfigureInfo information to execute the initialization methods
     */
    void run(PostConfigureInfo postConfigureInfo);

}
