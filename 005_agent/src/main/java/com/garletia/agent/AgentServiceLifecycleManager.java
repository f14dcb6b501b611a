/*
 * Drives a set of agent services through a fixed sequence of create, initialise, start, stop and
 * dispose, and hands those services runtime collaborators. Each lifecycle method funnels into run.
 * run checks that the stored stage is directly followed by the requested one, calls the matching
 * lifecycle interface on every service that implements it, and then records the new stage. The
 * inject overloads pass a collaborator either to services that implement a marker interface or to
 * annotated single-argument methods, and they neither check nor change the stage. The lifecycle
 * methods are synchronized, but inject is not.
 */
package com.garletia.agent;

import com.garletia.agent.services.MuleAgentService;
import com.garletia.agent.services.injector.SchedulerServiceAware;
import com.garletia.agent.services.injector.ServiceRepositoryAware;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.api.service.ServiceRepository;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.MuleCoreExtensionDependency;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("agent.lifecycle.manager")
@Singleton
public class AgentServiceLifecycleManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentServiceLifecycleManager.class);

    /**
     * Copied from the injected set into a list, so every later pass walks the same elements in the
     * same order.
     */
    private List<MuleAgentService> enabledServices;

    /**
     * Lets run take lambdas that throw the checked MuleException, which
     * java.util.function.Consumer cannot.
     */
    private interface Callback<T>
    {
        void run(T service) throws MuleException;
    }

    private enum LifecycleStage
    {
        CREATE(0),
        INITIALISE(1),
        START(2),
        STOP(3),
        DISPOSE(4);

        private int index;

        LifecycleStage(int index)
        {
            this.index = index;
        }

        /**
         * True only for the very next index: START(2) accepts STOP(3), but not DISPOSE(4) and not
         * START again, so a repeated stop or a dispose without a stop is refused.
         */
        public boolean acceptsNext(LifecycleStage stage)
        {
            return this.index == stage.index - 1;
        }
    }

    /**
     * Begins at CREATE, so initialiseServices is the only lifecycle call that run accepts first.
     */
    private LifecycleStage lifecycleStage = LifecycleStage.CREATE;

    @Inject
    public AgentServiceLifecycleManager(Set<MuleAgentService> enabledServices)
    {
        this.enabledServices = new ArrayList<>(enabledServices);
    }

    public synchronized void stopServices()
    {
        // Accepted only right after START; from any other stage run logs a warning and no service
        // is touched.
        run(LifecycleStage.STOP, Stoppable.class, o -> o.stop());
    }

    public synchronized void disposeServices()
    {
        run(LifecycleStage.DISPOSE, Disposable.class, o -> o.dispose());
    }

    public synchronized void startServices()
    {
        run(LifecycleStage.START, Startable.class, o -> o.start());
    }

    public synchronized void initialiseServices()
    {
        // Because of this pre-check, a repeated or out-of-order initialise is skipped silently
        // instead of reaching run's warning.
        if (lifecycleStage.acceptsNext(LifecycleStage.INITIALISE))
        {
            run(LifecycleStage.INITIALISE, Initialisable.class, o -> o.initialise());
        }
    }

    public void inject(DeploymentService deploymentService)
    {
        for (MuleAgentService agentService : enabledServices)
        {
            if (agentService instanceof DeploymentServiceAware)
            {
                ((DeploymentServiceAware) agentService).setDeploymentService(deploymentService);
            }
        }
    }

    public void inject(ServiceRepository serviceRepository)
    {
        // The scheduler service is resolved first, so a repository without one throws
        // IllegalArgumentException before any ServiceRepositoryAware service receives the
        // repository.
        inject(findService(serviceRepository, SchedulerService.class));

        for (MuleAgentService agentService : enabledServices)
        {
            if (agentService instanceof ServiceRepositoryAware)
            {
                ((ServiceRepositoryAware) agentService).setServiceRepository(serviceRepository);
            }
        }
    }

    /**
     * Returns the first service in the repository's list that is an instance of clazz; the
     * unchecked cast holds because of the isInstance filter.
     */
    private static <T extends Service> T findService(ServiceRepository serviceRepository, Class<T> clazz)
    {
        final List<Service> services = serviceRepository.getServices();
        return (T) services
                .stream()
                .filter(s -> clazz.isInstance(s))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("ServiceRepository doesn't have registered a service of type: '%s'", clazz.getName())));
    }

    private void inject(SchedulerService schedulerService)
    {
        for (MuleAgentService agentService : enabledServices)
        {
            if (agentService instanceof SchedulerServiceAware)
            {
                ((SchedulerServiceAware) agentService).setSchedulerService(schedulerService);
            }
        }
    }

    public void inject(ToolingService toolingService)
    {
        for (MuleAgentService agentService : enabledServices)
        {
            if (agentService instanceof ToolingServiceAware)
            {
                ((ToolingServiceAware) agentService).setToolingService(toolingService);
            }
        }
    }

    /**
     * For each service, every public method (inherited ones included) that is annotated with
     * MuleCoreExtensionDependency and takes exactly one MuleCoreExtension subtype is called once
     * per extension whose class fits that parameter, so two matching extensions mean two calls and
     * none means no call.
     */
    public void inject(List<MuleCoreExtension> coreExtensions)
    {
        for (MuleAgentService agentService : enabledServices)
        {
            final Method[] methods = agentService.getClass().getMethods();
            for (Method method : methods)
            {
                if (method.getAnnotation(MuleCoreExtensionDependency.class) != null)
                {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 1 && MuleCoreExtension.class.isAssignableFrom(parameterTypes[0]))
                    {
                        for (MuleCoreExtension coreExtension : coreExtensions)
                        {
                            if (parameterTypes[0].isAssignableFrom(coreExtension.getClass()))
                            {
                                try
                                {
                                    method.invoke(agentService, coreExtension);
                                }
                                catch (Exception e)
                                {
                                    // Any failure from invoke, including an exception thrown
                                    // inside the target method, is logged, and the remaining
                                    // extensions and methods are still tried.
                                    LOGGER.error(String.format("Error injecting '%s' into '%s'", coreExtension.toString(), method.toGenericString()), e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the transition is refused; none of the callers here read the result.
     */
    private <T> boolean run(LifecycleStage stage, Class<T> type, Callback<T> callback)
    {
        if (!lifecycleStage.acceptsNext(stage))
        {
            LOGGER.warn("Trying to execute phase " + stage.toString() + " from stage " + lifecycleStage.toString() + " and it is not possible");
            return false;
        }

        for (Object o : enabledServices)
        {
            // Services that do not implement the phase's interface are skipped, and the stage
            // still advances for them.
            if (type.isAssignableFrom(o.getClass()))
            {
                try
                {
                    callback.run((T) o);
                }
                catch (MuleException e)
                {
                    // A failing service does not stop the others. The class name and the exception
                    // are logged.
                    LOGGER.error("Could not run phase " + stage.toString() + " on " + o.getClass().getSimpleName(), e);
                }
            }
        }

        // Set even if some or all services failed, so after a partly failed START a STOP is still
        // accepted.
        lifecycleStage = stage;
        return true;
    }
}
