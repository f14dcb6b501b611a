/*
 * Holds one application's tracking settings: its name, tracking and replay levels, two payload
 * flags and an array of per-flow settings. Identity is the name alone, so ArrayUtils lookups in
 * the tracking service match an entry regardless of its levels or flows. addTrackedFlow and
 * removeTrackedFlow replace the flow array rather than resizing it, and match flows by name, so
 * flows added through addTrackedFlow leave at most one entry per flow name.
 */
package com.garletia.agent.services.tracking;

import com.garletia.agent.domain.tracking.ReplayLevel;
import com.garletia.agent.domain.tracking.TrackingLevel;

import org.apache.commons.lang.ArrayUtils;

public class TrackedApplication {

    private String appName;
    private TrackingLevel trackingLevel;
    private ReplayLevel replayLevel;
    private boolean payloadExcluded;
    private boolean forcePayloadInclusion;
    private TrackedFlow[] trackedFlows;

    /**
     * The shorter constructors all delegate to the last one; omitted flags default to false, and
     * omitted flows default to an empty array rather than null.
     */
    public TrackedApplication(String appName, TrackingLevel trackingLevel, ReplayLevel replayLevel) {
        this(appName, trackingLevel, replayLevel, false, false, new TrackedFlow[0]);
    }

    /**
     * The given array is stored by reference; add and remove later replace the field with new
     * arrays rather than writing into it.
     */
    public TrackedApplication(String appName, TrackingLevel trackingLevel, ReplayLevel replayLevel,
                              TrackedFlow[] trackedFlows) {
        this(appName, trackingLevel, replayLevel, false, false, trackedFlows);
    }

    public TrackedApplication(String appName, TrackingLevel trackingLevel, ReplayLevel replayLevel,
                              boolean forcePayloadInclusion) {
        this(appName, trackingLevel, replayLevel, false, forcePayloadInclusion, new TrackedFlow[0]);
    }

    public TrackedApplication(String appName, TrackingLevel trackingLevel, ReplayLevel replayLevel,
                              boolean payloadExcluded, boolean forcePayloadInclusion) {
        this(appName, trackingLevel, replayLevel, payloadExcluded, forcePayloadInclusion, new TrackedFlow[0]);
    }

    public TrackedApplication(String appName, TrackingLevel trackingLevel, ReplayLevel replayLevel,
                              boolean payloadExcluded, boolean forcePayloadInclusion, TrackedFlow[] trackedFlows) {
        this.appName = appName;
        this.trackingLevel = trackingLevel;
        this.replayLevel = replayLevel;
        this.trackedFlows = trackedFlows;
        this.payloadExcluded = payloadExcluded;
        this.forcePayloadInclusion = forcePayloadInclusion;
    }

    public String getAppName() {
        return appName;
    }

    public TrackingLevel getTrackingLevel() {
        return trackingLevel;
    }

    public TrackedFlow[] getTrackedFlows() {
        return trackedFlows;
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

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTrackingLevel(TrackingLevel trackingLevel) {
        this.trackingLevel = trackingLevel;
    }

    public void setReplayLevel(ReplayLevel replayLevel) {
        this.replayLevel = replayLevel;
    }

    public void setForcePayloadInclusion(boolean forcePayloadInclusion) {
        this.forcePayloadInclusion = forcePayloadInclusion;
    }

    public void setTrackedFlows(TrackedFlow[] trackedFlows) {
        this.trackedFlows = trackedFlows;
    }

    /**
     * True only for a flow array that is non-null and non-empty.
     */
    public boolean hasTrackedFlows() {
        return trackedFlows != null && trackedFlows.length != 0;
    }

    /**
     * Adds or replaces a flow by name: a null array is first made empty, any flow with the same
     * name is removed, and the new flow is appended at the end. Example: flows [a, b] plus a new a
     * gives [b, a].
     */
    public TrackedFlow[] addTrackedFlow(TrackedFlow trackedFlow) {
        if (trackedFlows == null) {
            trackedFlows = new TrackedFlow[0];
        }
        // Remove first to make sure it is not duplicated
        removeTrackedFlow(trackedFlow);
        trackedFlows = (TrackedFlow[]) ArrayUtils.add(trackedFlows, trackedFlow);
        return trackedFlows;
    }

    /**
     * Removes the first flow that is equal by name, if there is one, and returns the resulting
     * array; when no flow matches, or the array is null, the field is returned unchanged.
     */
    public TrackedFlow[] removeTrackedFlow(TrackedFlow trackedFlow) {
        int idx = ArrayUtils.indexOf(trackedFlows, trackedFlow);
        if (idx >= 0) {
            trackedFlows = (TrackedFlow[]) ArrayUtils.remove(trackedFlows, idx);
        }
        return trackedFlows;
    }

    /**
     * Two applications are equal when their names are equal, including when both names are null;
     * levels, flags and flows are ignored, and hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TrackedApplication))
            return false;

        TrackedApplication that = (TrackedApplication) o;

        if (appName != null ? !appName.equals(that.appName) : that.appName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return appName != null ? appName.hashCode() : 0;
    }
}
