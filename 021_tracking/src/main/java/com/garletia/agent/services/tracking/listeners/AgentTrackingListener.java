/*
 * Filters Mule server notifications by the flow they come from and sends each accepted one,
 * converted to an AgentTrackingNotification, to every registered handler. Subclasses supply three
 * hooks: the source flow name, the conversion, and the Mule message the notification carries.
 * onNotification looks the flow up among the application's tracked flows and asks that flow's
 * tracking level whether the notification counts. createMessageInfo is a helper for conversions:
 * it reads the message and applies the flow-level and application-level payload flags.
 */
package com.garletia.agent.services.tracking.listeners;

import com.garletia.agent.domain.tracking.AgentTrackingNotification;
import com.garletia.agent.handlers.InternalMessageHandler;
import com.garletia.agent.services.tracking.MuleMessageInfo;
import com.garletia.agent.services.tracking.TrackedApplication;
import com.garletia.agent.services.tracking.TrackedFlow;
import com.garletia.agent.services.tracking.TrackingLevelUtils;
import com.garletia.agent.services.tracking.transformers.MuleEventTransformer;

import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;

public abstract class AgentTrackingListener<T extends ServerNotification>
  implements ServerNotificationListener<T>
{
  /**
   * Supplies the tracked flow list and the application-wide payload exclusion and forced-inclusion
   * flags.
   */
  TrackedApplication trackedApplication;
  /**
   * Only the values are used; the keys play no part in dispatch.
   */
  Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers;
  
  public AgentTrackingListener(TrackedApplication trackedApplication, Map<String, InternalMessageHandler<AgentTrackingNotification>> notificationHandlers)
  {
    this.trackedApplication = trackedApplication;
    this.notificationHandlers = notificationHandlers;
  }
  
  public void onNotification(T notification)
  {
    TrackedFlow trackedFlow = getTrackedFlow(getSourceFlowName(notification));
    // Untracked flows pass every notification through
    if ((trackedFlow == null) || (flowIsTrackingNotification(trackedFlow, notification)))
    {
      // transformNotification is called inside the loop, so it runs once per handler and each
      // handler gets its own instance; with an empty map nothing is converted.
      for (InternalMessageHandler<AgentTrackingNotification> notificationHandler : this.notificationHandlers.values()) {
        notificationHandler.handle(transformNotification(notification));
      }
    }
  }
  
  protected abstract String getSourceFlowName(T notification);
  
  protected abstract AgentTrackingNotification transformNotification(T notification);
  
  protected abstract MuleMessage getMuleMessage(T notification);
  
  /**
   * Linear search that returns the first tracked flow whose name equals flowName. It returns null
   * when the application has no tracked flows or none matches, including when flowName is null.
   */
  protected TrackedFlow getTrackedFlow(String flowName)
  {
    TrackedFlow result = null;
    if (this.trackedApplication.hasTrackedFlows()) {
      for (TrackedFlow trackedFlow : this.trackedApplication.getTrackedFlows()) {
        if (trackedFlow.getFlowName().equals(flowName))
        {
          result = trackedFlow;
          break;
        }
      }
    }
    return result;
  }
  
  protected boolean flowIsTrackingNotification(TrackedFlow trackedFlow, T notification)
  {
    return TrackingLevelUtils.levelHandlesNotification(trackedFlow.getTrackingLevel(), notification);
  }
  
  public MuleMessageInfo createMessageInfo(T notification)
  {
    MuleMessageInfo muleMessageInfo = new MuleMessageInfo();
    MuleMessage muleMessage = getMuleMessage(notification);
    // Without a message, the info object is returned with no fields set.
    if (muleMessage == null) {
      return muleMessageInfo;
    }
    TrackedFlow flow = getTrackedFlow(getSourceFlowName(notification));
    // A flag set on either the flow or the application wins: a flow that does not exclude, in an
    // application that does, gives true. With no tracked flow, only the application flags count.
    boolean isPayloadExcluded = ((flow != null) && (flow.isPayloadExcluded())) || (this.trackedApplication.isPayloadExcluded());
    boolean forcePayloadInclusion = ((flow != null) && (flow.isPayloadInclusionForced())) || (this.trackedApplication.isPayloadInclusionForced());
    muleMessageInfo.withMuleMessage(MuleEventTransformer.getPayloadAsString(muleMessage, isPayloadExcluded, forcePayloadInclusion));
    muleMessageInfo.withMuleMessageId(muleMessage.getUniqueId());
    muleMessageInfo.withRootMuleMessageId(muleMessage.getMessageRootId());
    muleMessageInfo.withCorrelationId(muleMessage.getCorrelationId());
    return muleMessageInfo;
  }
}
