/*
 * Holds the tracking settings for one flow: its name, tracking and replay levels and two payload
 * flags. The constructors are package-private, so instances are created by code in this package,
 * such as the tracking service. Equality and hash code use the flow name only, which lets
 * TrackedApplication find and replace a flow by name while ignoring its settings.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.domain.tracking.ReplayLevel;
import com.garletia.agent.domain.tracking.TrackingLevel;

public class TrackedFlow {

    private String flowName;
    private TrackingLevel trackingLevel;
    private ReplayLevel replayLevel;
    private boolean payloadExcluded;
    private boolean forcePayloadInclusion;

    /**
     * Delegates with forcePayloadInclusion set to false; payloadExcluded is left at its default of
     * false.
     */
    TrackedFlow(String flowName, TrackingLevel trackingLevel, ReplayLevel replayLevel) {
        this(flowName, trackingLevel, replayLevel, false);
    }

    /**
     * payloadExcluded is not assigned here and stays false.
     */
    TrackedFlow(String flowName, TrackingLevel trackingLevel, ReplayLevel replayLevel, boolean forcePayloadInclusion) {
        this.flowName = flowName;
        this.trackingLevel = trackingLevel;
        this.replayLevel = replayLevel;
        this.forcePayloadInclusion = forcePayloadInclusion;
    }

    TrackedFlow(String flowName, TrackingLevel trackingLevel, ReplayLevel replayLevel, boolean payloadExcluded,
                boolean forcePayloadInclusion) {
        this.flowName = flowName;
        this.trackingLevel = trackingLevel;
        this.replayLevel = replayLevel;
        this.payloadExcluded = payloadExcluded;
        this.forcePayloadInclusion = forcePayloadInclusion;
    }

    public String getFlowName() {
        return flowName;
    }

    public TrackingLevel getTrackingLevel() {
        return trackingLevel;
    }

    public ReplayLevel getReplayLevel() {
        return replayLevel;
    }

    public boolean isPayloadExcluded() {
        return payloadExcluded;
    }

    public boolean isPayloadInclusionForced() {
        return forcePayloadInclusion;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setTrackingLevel(TrackingLevel trackingLevel) {
        this.trackingLevel = trackingLevel;
    }

    public void setReplayLevel(ReplayLevel replayLevel) {
        this.replayLevel = replayLevel;
    }

    public void setPayloadExcluded(boolean payloadExcluded) {
        this.payloadExcluded = payloadExcluded;
    }

    public void setForcePayloadInclusion(boolean forcePayloadInclusion) {
        this.forcePayloadInclusion = forcePayloadInclusion;
    }

    /**
     * Two flows with the same name, or two unnamed flows, are equal even if their levels or flags
     * differ; this is what makes addTrackedFlow replace a flow by name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TrackedFlow))
            return false;

        TrackedFlow that = (TrackedFlow) o;

        if (flowName != null ? !flowName.equals(that.flowName) : that.flowName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return flowName != null ? flowName.hashCode() : 0;
    }
}
