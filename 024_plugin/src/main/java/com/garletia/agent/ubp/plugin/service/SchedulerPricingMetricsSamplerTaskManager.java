/*
 * Runs every registered PricingSamplerTask on one fixed-rate schedule. Tasks are kept by name in a
 * concurrent map, so they can be added or removed while the schedule runs, and reusing a name
 * replaces the earlier task. startSampling schedules a single job that calls sample() on all
 * current tasks, first at once and then every interval. stopSampling shuts the scheduler down.
 */
package com.garletia.agent.ubp.plugin.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.ubp.meter.api.sampler.PricingSamplerTask;
import org.mule.ubp.meter.api.sampler.PricingSamplerTaskManager;

public class SchedulerPricingMetricsSamplerTaskManager implements PricingSamplerTaskManager
{
    public static final String SAMPLER_SUFFIX = "-sampler";

    private final Map<String, PricingSamplerTask> pricingSamplers = new ConcurrentHashMap<>();
    private final Scheduler scheduler;
    private final TimeUnit timeUnit;
    private final Long interval;

    public SchedulerPricingMetricsSamplerTaskManager(
            SchedulerService schedulerService,
            String name,
            Long interval,
            TimeUnit timeUnit)
    {
        this.interval = interval;
        this.timeUnit = timeUnit;
        // Uses one concurrent task, so rounds never overlap; with name "core-counter" the
        // scheduler is called "core-counter-sampler".
        this.scheduler = schedulerService
                .customScheduler(
                        SchedulerConfig.config()
                                .withMaxConcurrentTasks(1)
                                .withWaitAllowed(true)
                                .withName(name + SAMPLER_SUFFIX), 10000);
    }

    @Override
    public void addPricingSampler(String name, PricingSamplerTask pricingSamplerTask)
    {
        pricingSamplers.put(name, pricingSamplerTask);
    }

    public void removePricingSamplerFor(String artifactName)
    {
        pricingSamplers.remove(artifactName);
    }

    public void startSampling()
    {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // A RuntimeException from one task ends the current round, so the tasks after it
                // in iteration order are not sampled until the next round.
                pricingSamplers
                        .values()
                        .forEach(PricingSamplerTask::sample);
            } catch (RuntimeException e) {
                // The next round runs as scheduled.
            }
        }, 0L, interval, timeUnit);
    }

    public void stopSampling()
    {
        scheduler.shutdown();
    }
}
