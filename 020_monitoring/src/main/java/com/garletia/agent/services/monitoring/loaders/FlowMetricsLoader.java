/*
 * Computes message count, error count and average response time for each flow of one application,
 * as deltas against the sample taken for the same flow on the previous call.
 * ApplicationMetricsLoader calls it with the shared calculators and a timestamp, and it returns
 * metrics keyed by flow name. Previous samples are kept across calls under a key that combines the
 * application's artifact name with the flow name, so flows with equal names in different
 * applications keep separate samples.
 */
package com.garletia.agent.services.monitoring.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garletia.agent.domain.monitoring.FlowMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.monitoring.StatisticsSample;
import com.garletia.agent.services.monitoring.calculator.AverageResponseTimeCalculator;
import com.garletia.agent.services.monitoring.calculator.ErrorCountCalculator;
import com.garletia.agent.services.monitoring.calculator.MessageCountCalculator;

import java.util.Collection;
import java.util.Map;

import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

public class FlowMetricsLoader {

    private static final String MESSAGES = "messageCount";
    private static final String ERROR_COUNT = "errorCount";
    private static final String RESPONSE_TIME = "responseTime";

    private final MessageCountCalculator messageCountCalculator;
    private final ErrorCountCalculator errorCountCalculator;
    private final AverageResponseTimeCalculator averageResponseTimeCalculator;

    public FlowMetricsLoader(MessageCountCalculator messageCountCalculator, ErrorCountCalculator errorCountCalculator, AverageResponseTimeCalculator averageResponseTimeCalculator) {
        this.messageCountCalculator = messageCountCalculator;
        this.errorCountCalculator = errorCountCalculator;
        this.averageResponseTimeCalculator = averageResponseTimeCalculator;
    }

    /**
     * Survives between calls; a flow with no entry reports its cumulative totals the first time it
     * is seen.
     */
    private final Map<String, StatisticsSample> lastReadByFlowName = Maps.newConcurrentMap();


    public Map<String, FlowMetrics> loadMetrics(Application application, long now) {

        Map<String, FlowMetrics> result = Maps.newHashMap();

        // A missing application or registry gives an empty map and leaves the stored samples
        // untouched.
        if(application == null
          || application.getRegistry() == null) {
            return result;
        }
        // Every FlowConstruct in the registry is sampled, and its own statistics object feeds the
        // calculators.
        Collection<FlowConstruct> flowConstructs = application.getRegistry().lookupAllByType(FlowConstruct.class);
        for (FlowConstruct construct : flowConstructs) {
            String flowName = construct.getName();
            FlowConstructStatistics statistics = construct.getStatistics();
            StatisticsSample lastRead = lastReadByFlowName.get(getFlowKey(application, flowName));
            StatisticsSample currentRead = new StatisticsSample(flowName, statistics);
            long sampleMessageCount = messageCountCalculator.calculate(currentRead, lastRead);
            long sampleErrorCount = errorCountCalculator.calculate(currentRead, lastRead);
            long sampleAvgResponseTime = averageResponseTimeCalculator.calculate(currentRead, lastRead);
            Metric messageCount = new Metric(now, MESSAGES, sampleMessageCount);
            Metric errorCount = new Metric(now, ERROR_COUNT, sampleErrorCount);
            Metric avgResponseTime = new Metric(now, RESPONSE_TIME, sampleAvgResponseTime);
            FlowMetrics flowMetrics = new FlowMetrics(flowName, Lists.newArrayList(messageCount, errorCount, avgResponseTime));
            // Result keys are plain flow names, so if two constructs share a name the later one
            // replaces the earlier in the map.
            result.put(flowName, flowMetrics);
            lastReadByFlowName.put(getFlowKey(application, flowName), currentRead);
        }
        return result;
    }

    private String getFlowKey(Application application, String flowName) {
        // Example: artifact orders and flow main give the key orders-main.
        return String.format("%s-%s", application.getArtifactName(), flowName);
    }
}
