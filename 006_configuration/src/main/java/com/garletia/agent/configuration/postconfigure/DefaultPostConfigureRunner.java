/*
 * Runs a component's @PostConfigure methods and then, if the instance is an enabled
 * InitializableInternalMessageHandler whose class equals the class being processed, initializes
 * it. run recurses up the superclass chain first, so ancestor methods run before subclass ones.
 * Each level gets a new PostConfigureInfo with the same name and instance but the parent class.
 * Initialization can only match at the most-derived level, and a failure there is logged and the
 * handler is disabled rather than rethrown.
 */
package com.garletia.agent.configuration.postconfigure;

import com.garletia.agent.configuration.PostConfigure;
import com.garletia.agent.exception.AgentEnableOperationException;
import com.garletia.agent.handlers.InitializableInternalMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * It's an implementation of the {@link PostConfigureRunner} interface that <br>
 * 1) run all the methods of the component with the {@link PostConfigure} <br>
 * 2) after the execution of the methods, try to initialize the component <br>
 *
 * @see PostConfigure
 * @see PostConfigureRunner
 * @see InitializableInternalMessageHandler
 */
public class DefaultPostConfigureRunner implements PostConfigureRunner {

    public static final Logger LOGGER = LogManager.getLogger(DefaultPostConfigureRunner.class);

    @Override
    public void run(PostConfigureInfo postConfigureInfo) {
        // run the @PostConfigure methods on superclasses first
        if (postConfigureInfo.getComponentClass().getSuperclass() != null) {
            // Recursion stops at Object, whose superclass is null. For B extends A, levels run in
            // the order Object, A, B, all against the same instance.
            PostConfigureInfo parentInfo = new PostConfigureInfo(postConfigureInfo.getComponentName(),
                                                                 postConfigureInfo.getComponentInstance(),
                                                                 postConfigureInfo.getComponentClass().getSuperclass());
            run(parentInfo);
        }

        // run the @PostConfigure methods of this class
        for (Method method : postConfigureInfo.getComponentClass().getDeclaredMethods()) {
            // getDeclaredMethods yields only this level's own methods, including non-public ones,
            // in no fixed order. Each annotated one is invoked with no arguments.
            if (method.isAnnotationPresent(PostConfigure.class)) {
                try {
                    method.invoke(postConfigureInfo.getComponentInstance());
                }
                catch (IllegalAccessException e) {
                    LOGGER.error("Cannot run the method " + postConfigureInfo.getComponentClass().getName() + "#"
                                 + method.getName()
                                         + " annotated as PostConfigure, the method must be public.", e);
                    // This return exits only the current level. A subclass level that recursed
                    // here still runs its own methods and may initialize. A failure at the
                    // most-derived level also skips initialization.
                    return;
                }
                catch (InvocationTargetException e) {
                    // InvocationTargetException wraps what the annotated method threw, so the
                    // cause is logged instead of the wrapper.
                    LOGGER.error("Cannot run the method " + postConfigureInfo.getComponentClass().getName() + "#"
                                 + method.getName() + " annotated as PostConfigure, "
                                         + "check if the method is public with no parameters",
                                  e.getCause());
                    return;
                }
            }
        }

        // if the component to initialize implements InitializableInternalMessageHandler is the component
        // itself so it's the real object and not a proxy because of interceptors.
        if (postConfigureInfo.getComponentClass() == postConfigureInfo.getComponentInstance().getClass() &&
            InitializableInternalMessageHandler.class.isAssignableFrom(postConfigureInfo.getComponentClass())) {

            // it's initializable ... initialize it.
            InitializableInternalMessageHandler initializable =
                    (InitializableInternalMessageHandler) postConfigureInfo.getComponentInstance();

            // A disabled handler is left untouched, with no initialize call.
            if (!initializable.isEnabled()) {
                LOGGER.info("Skipping the initialization of the " + postConfigureInfo.getComponentName() + " Internal Handler because it's disabled.");
                return;
            }

            try {
                LOGGER.info("Initializing the " + postConfigureInfo.getComponentName() + " ...");
                initializable.initialize();
                LOGGER.info(postConfigureInfo.getComponentName() + " initialized successfully.");
            }
            catch (Exception ex) {
                String errorMessage = "There was an error initializing the " + postConfigureInfo.getComponentName()
                        + " Internal Handler. It'll be disabled until reconfiguration. " + ex.getMessage();
                // The root cause is added only when the exception has a nested cause chain;
                // otherwise getRootCause gives null.
                Throwable rootCause = ExceptionUtils.getRootCause(ex);
                if (rootCause != null) {
                    errorMessage += "\nRoot Cause: " + rootCause.getMessage();
                }
                LOGGER.error(errorMessage);
                // The full stack trace goes only to debug, while the error line carries just the
                // messages.
                LOGGER.debug(ex.getMessage(), ex);
                try {
                    // Disabling marks the handler off until reconfiguration. A failure to disable
                    // is only logged, so run does not propagate initialization errors.
                    initializable.enable(false);
                }
                catch (AgentEnableOperationException e1) {
                    LOGGER.error("There was an error disabling the " + postConfigureInfo.getComponentName() + " Internal Handler.", e1);
                }

            }
        }
    }

}
