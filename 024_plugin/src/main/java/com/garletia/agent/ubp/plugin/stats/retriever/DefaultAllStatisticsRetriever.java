/*
 * Finds the AllStatistics object in the application's own registry by its type.
 */
package com.garletia.agent.ubp.plugin.stats.retriever;

import com.garletia.agent.ubp.plugin.exception.UpbMetricsException;

import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

public class DefaultAllStatisticsRetriever implements AllStatisticsRetriever {

    @Override
    public AllStatistics getAllStatistics(final Application application) {
        // Never returns null: an empty lookup throws UpbMetricsException naming the artifact, so
        // callers see a failure instead of a missing value.
        return application.getRegistry().lookupByType(AllStatistics.class)
                .orElseThrow(() -> new UpbMetricsException(
                        String.format("The AllStatistics could not be found for app: %s ", application.getArtifactName())));
    }
}
