package com.garletia.agent.configuration.postconfigure;

/**
 * It's a pojo with the required information to execute the {@link PostConfigure} methods to initialize a
 * component.
 *
 * @see PostConfigure
 */
public class PostConfigureInfo {

    private final String componentName;
    private final Object componentInstance;
    /**
     * This may be a superclass of the instance's class. The runner builds such copies while
     * walking up the hierarchy, and they fail its same-class check.
     */
    private final Class componentClass;

    public PostConfigureInfo(String componentName, Object componentInstance, Class componentClass) {
        this.componentName = componentName;
        this.componentInstance = componentInstance;
        this.componentClass = componentClass;
    }

    public String getComponentName() {
        return componentName;
    }

    public Object getComponentInstance() {
        return componentInstance;
    }

    public Class getComponentClass() {
        return componentClass;
    }

}
