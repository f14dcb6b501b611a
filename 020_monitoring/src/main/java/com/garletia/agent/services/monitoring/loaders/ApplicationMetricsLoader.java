/*
 * Builds one metrics snapshot for each deployed application from the runtime's cumulative
 * statistics, reporting message count, error count and average response time for the interval
 * since the previous call. Each call wraps the current statistics in a StatisticsSample, compares
 * it with the sample stored for that application name on the previous call, and then stores the
 * new one. So the first call for an application reports totals and later calls report deltas. The
 * same calculators are handed to the FlowMetricsLoader built here, which does the same for each
 * flow of the application.
 */
package com.garletia.agent.services.monitoring.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garletia.agent.domain.monitoring.ApplicationMetrics;
import com.garletia.agent.domain.monitoring.FlowMetrics;
import com.garletia.agent.domain.monitoring.GroupedApplicationsMetrics;
import com.garletia.agent.domain.monitoring.Metric;
import com.garletia.agent.services.DateService;
import com.garletia.agent.services.monitoring.StatisticsSample;
import com.garletia.agent.services.monitoring.calculator.AverageResponseTimeCalculator;
import com.garletia.agent.services.monitoring.calculator.ErrorCountCalculator;
import com.garletia.agent.services.monitoring.calculator.MessageCountCalculator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.core.api.management.stats.FlowConstructStatistics;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class ApplicationMetricsLoader {

    private static final String MESSAGES = "messageCount";
    private static final String ERROR_COUNT = "errorCount";
    private static final String RESPONSE_TIME = "responseTime";

    private final DeploymentService deploymentService;
    private final FlowMetricsLoader flowMetricsLoader;
    private final MessageCountCalculator messageCountCalculator;
    private final ErrorCountCalculator errorCountCalculator;
    private final AverageResponseTimeCalculator averageResponseTimeCalculator;
    private final DateService dateService;
    /**
     * Previous sample for each application name, kept between loadMetrics calls; an application
     * with no entry is handled as seen for the first time.
     */
    private final Map<String, StatisticsSample> lastReadByApplicationName = Maps.newConcurrentMap();

    public ApplicationMetricsLoader(DeploymentService deploymentService, DateService dateService) {
        this.deploymentService = deploymentService;
        this.messageCountCalculator = new MessageCountCalculator();
        this.errorCountCalculator = new ErrorCountCalculator();
        // The average calculator reuses this message-count calculator, so both compute the
        // interval's message count the same way.
        this.averageResponseTimeCalculator = new AverageResponseTimeCalculator(this.messageCountCalculator);
        this.flowMetricsLoader = new FlowMetricsLoader(this.messageCountCalculator, this.errorCountCalculator, this.averageResponseTimeCalculator);
        this.dateService = dateService;
    }

    public GroupedApplicationsMetrics loadMetrics() {
        List<ApplicationMetrics> metrics = Lists.newLinkedList();
        // One timestamp, taken before the loop, is shared by every application and flow metric in
        // this snapshot.
        long now = dateService.getDate().getTime();
        final List<Application> applications = deploymentService.getApplications();

        // A null applications list yields an empty snapshot rather than a failure.
        if(applications == null) {
          return new GroupedApplicationsMetrics(metrics);
        }

        for (Application application : applications) {
          // Null applications and applications without a registry are skipped, and any sample
          // stored for them stays as it was.
          if(application == null || application.getRegistry() == null) {
            continue ;
          }
           // Application-level statistics come from the registry entry named _muleStatistics; if
           // it is absent or has no application statistics, the application is left out of the
           // snapshot.
           Optional<AllStatistics> allStatisticsOptional = application.getRegistry().lookupByName("_muleStatistics");
            if(allStatisticsOptional.isPresent() && allStatisticsOptional.get().getApplicationStatistics() != null) {
                String applicationName = application.getArtifactName();
                FlowConstructStatistics statistics = allStatisticsOptional.get().getApplicationStatistics();
                StatisticsSample lastRead = lastReadByApplicationName.get(applicationName);
                StatisticsSample currentRead = new StatisticsSample(applicationName, statistics);
                long sampleMessageCount = messageCountCalculator.calculate(currentRead, lastRead);
                long sampleErrorCount = errorCountCalculator.calculate(currentRead, lastRead);
                long sampleAvgResponseTime = averageResponseTimeCalculator.calculate(currentRead, lastRead);
                Metric messageCount = new Metric(now, MESSAGES, sampleMessageCount);
                Metric errorCount = new Metric(now, ERROR_COUNT, sampleErrorCount);
                Metric avgResponseTime = new Metric(now, RESPONSE_TIME, sampleAvgResponseTime);

                Map<String, FlowMetrics> flowMetrics = flowMetricsLoader.loadMetrics(application, now);
                ApplicationMetrics applicationMetrics = new ApplicationMetrics(applicationName, Lists.newArrayList(messageCount, errorCount, avgResponseTime), flowMetrics);
                metrics.add(applicationMetrics);
                // The new sample is stored only after the deltas are computed, so the next call
                // compares against this read. Example: message counts 100 then 130 report 100 on
                // the first call and 30 on the second.
                lastReadByApplicationName.put(currentRead.getName(), currentRead);
            }
        }
        return new GroupedApplicationsMetrics(metrics);
    }
}
