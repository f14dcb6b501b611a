/*
 * Puts the lookup of the runtime's AllStatistics for one deployed Application behind a single
 * method that can be replaced.
 */
package com.garletia.agent.ubp.plugin.stats.retriever;

import org.mule.runtime.core.api.management.stats.AllStatistics;
import org.mule.runtime.deployment.model.api.application.Application;

public interface AllStatisticsRetriever {

    AllStatistics getAllStatistics(final Application application);

}
