/*
 * Copies and renders Mule message content for tracking. getPayloadAsString chooses the text that
 * stands for a payload: its class name, its logging form, or a fixed empty marker.
 * toFlowSourceEvent snapshots a MuleEvent, deep-copying the payload and the properties of four
 * scopes through cloneObject, which picks Java serialization, stream or reader buffering, or a
 * JSON round trip according to the value's type. Streams and readers can only be read once, so
 * each copy goes through a MuleMessageSupplier that can write a replacement back into the message
 * after the original was consumed.
 */
package com.garletia.agent.services.tracking.transformers;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.garletia.agent.domain.tracking.FlowSourceEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;

public final class MuleEventTransformer
{
  private static final Logger LOGGER = LogManager.getLogger(MuleEventTransformer.class);
  
  /**
   * Same text as the literal getPayloadAsString returns for a null payload.
   */
  static final String EMPTY_PAYLOAD = "Empty Payload";
  /**
   * Matched by exact string equality against the mime type of the message's data type; payloads of
   * listed types are rendered as text.
   */
  private static final List<String> STRING_REPRESENTABLE_MIMETYPES = new ArrayList(Arrays.asList(new String[] { "application/javascript", 
    "application/json", "application/rtf", 
    "application/vnd.mozilla.xul+xml", 
    "application/x-csh", 
    "application/x-sh", 
    "application/xhtml+xml", 
    "application/xml", 
    "image/svg+xml", 
    "text/calendar", 
    "text/css", 
    "text/csv", 
    "text/html", 
    "text/plain" }));
  
  private MuleEventTransformer() {}
  
  public static FlowSourceEvent toFlowSourceEvent(String applicationName, MuleEvent muleEvent)
  {
    try
    {
      MuleMessage message = muleEvent.getMessage();
      FlowSourceEvent flowSourceEvent = new FlowSourceEvent();
      flowSourceEvent.setApplicationName(applicationName);
      flowSourceEvent.setFlowName(muleEvent.getFlowConstruct().getName());
      // The message id field is filled with the root message id, not the message's own unique id.
      flowSourceEvent.setMessageId(muleEvent.getMessage().getMessageRootId());
      flowSourceEvent.setOutboundProperties(cloneProperties(muleEvent, PropertyScope.OUTBOUND));
      flowSourceEvent.setInboundProperties(cloneProperties(muleEvent, PropertyScope.INBOUND));
      flowSourceEvent.setInvocationProperties(cloneProperties(muleEvent, PropertyScope.INVOCATION));
      flowSourceEvent.setSessionProperties(cloneProperties(muleEvent, PropertyScope.SESSION));
      
      flowSourceEvent.setPayload(clonePayload(message));
      
      return flowSourceEvent;
    }
    catch (Throwable e)
    {
      // Any failure, not only a serialization one, is logged and yields a new empty
      // FlowSourceEvent instead of a partly filled one.
      LOGGER.error("Could not store your message as it is not serializable");
    }
    return new FlowSourceEvent();
  }
  
  public static String getPayloadAsString(MuleMessage muleMessage, boolean payloadExcluded, boolean forcePayloadInclusion)
  {
    // Exclusion is checked first, so it overrides forced inclusion.
    if (payloadExcluded) {
      return muleMessage.getPayload().getClass().getName();
    }
    // A listed mime type or forced inclusion returns the logging form. For example, data type
    // application/octet-stream with a String payload and no forcing falls through and returns
    // java.lang.String.
    if (((muleMessage.getDataType() != null) && (STRING_REPRESENTABLE_MIMETYPES.contains(muleMessage.getDataType().getMimeType()))) || (forcePayloadInclusion)) {
      return muleMessage.getPayloadForLogging();
    }
    if (muleMessage.getPayload() == null) {
      return "Empty Payload";
    }
    return muleMessage.getPayload().getClass().getName();
  }
  
  public static Object clonePayload(final MuleMessage muleMessage)
  {
    return cloneObject(muleMessage.getMuleContext().getExecutionClassLoader(), new MuleMessageSupplier()
    {
      public Object getOriginal()
      {
        return muleMessage.getPayload();
      }
      
      public void changeOriginal(Object newPayload)
      {
        // The replacement keeps the message's current data type.
        muleMessage.setPayload(newPayload, muleMessage.getDataType());
      }
    }, muleMessage.getEncoding());
  }
  
  public static Map<String, Object> cloneProperties(MuleEvent muleEvent, PropertyScope scope)
  {
    final MuleMessage message = muleEvent.getMessage();
    
    Set<String> propertyNames = message.getPropertyNames(scope);
    Map<String, Object> map = new HashMap();
    for (final String propertyName : propertyNames)
    {
      // Each property gets its own supplier bound to its name and scope, so a consumed stream
      // value is written back under the same name and scope.
      Object clonedProperty = cloneObject(muleEvent.getMuleContext().getExecutionClassLoader(), new MuleMessageSupplier()
      {
        public Object getOriginal()
        {
          return message.getProperty(propertyName, scope);
        }
        
        public void changeOriginal(Object newPropertyValue)
        {
          message.setProperty(propertyName, newPropertyValue, scope);
        }
      }, muleEvent.getEncoding());
      
      map.put(propertyName, clonedProperty);
    }
    return map;
  }
  
  private static Object cloneObject(ClassLoader executionClassLoader, MuleMessageSupplier muleMessageSupplier, String encoding)
  {
    try
    {
      Object clonedPayload = null;
      Object payload = muleMessageSupplier.getOriginal();
      // Serializable is tested first, so a value that is both Serializable and a stream is copied
      // by serialization. A null original matches no type and reaches the JSON branch, where
      // getClass throws and the error is wrapped below.
      if ((payload instanceof Serializable)) {
        clonedPayload = clone((Serializable)payload, executionClassLoader);
      } else if ((payload instanceof InputStream)) {
        clonedPayload = cloneStream(muleMessageSupplier, encoding);
      } else if ((payload instanceof Reader)) {
        clonedPayload = cloneReader(muleMessageSupplier, encoding);
      } else {
        // Other objects are copied by a JSON round trip
        Gson gson = new Gson();
        String s = gson.toJson(payload);
        clonedPayload = gson.fromJson(s, payload.getClass());
      }
      return clonedPayload;
    }
    catch (Throwable e)
    {
      // Every failure, including SerializationException from clone, is wrapped so callers see a
      // single RuntimeException type.
      throw new RuntimeException("Could not clone the mule message", e);
    }
  }
  
  private static Reader cloneReader(final MuleMessageSupplier messageSupplier, final String encoding)
  {
    // The Reader is turned into bytes using the given encoding and buffered as a stream. The
    // replacement written back is a Reader over those bytes, decoded with the same encoding.
    InputStream clonedStream = cloneStream(new MuleMessageSupplier()
    {
      public Object getOriginal()
      {
        return new ReaderInputStream((Reader)messageSupplier.getOriginal(), encoding);
      }
      
      public void changeOriginal(Object newValue)
      {
        messageSupplier.changeOriginal(new InputStreamReader((InputStream)newValue, Charset.forName(encoding)));
      }
    }, encoding);
    
    // Null when cloneStream failed.
    return clonedStream == null ? null : new InputStreamReader(clonedStream, Charset.forName(encoding));
  }
  
  private static InputStream cloneStream(MuleMessageSupplier messageSupplier, String encoding)
  {
    InputStream payload = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      payload = (InputStream)messageSupplier.getOriginal();
      // Reads the whole stream into memory, which leaves the original at its end.
      ByteStreams.copy(payload, outputStream);
      byte[] clonedPayload = outputStream.toByteArray();
      // When the stream supports mark, a reset is attempted; a failed reset is only logged.
      if (payload.markSupported()) {
        try
        {
          payload.reset();
        }
        catch (IOException e)
        {
          LOGGER.debug("Stream could not be reset after cloning.", e);
        }
      }
      // The original stream was consumed, so it is replaced by the read content
      if (payload.available() <= 0) {
        // The replacement is a new stream over the bytes that were read.
        messageSupplier.changeOriginal(new ByteArrayInputStream(clonedPayload));
      }
      // The clone is a separate stream over its own copy of the bytes, so reading it does not move
      // the replacement written back above.
      return ByteSource.wrap(outputStream.toByteArray()).openStream();
    }
    catch (IOException e)
    {
      LOGGER.debug("Exception while cloning stream.", e);
      try
      {
        // Rebuild the original from the bytes read so far plus the unread rest
        ByteSource outputSupplier = ByteSource.wrap(outputStream.toByteArray());
        // payload now holds whatever follows the point of failure, so the bytes already read plus
        // this unread rest make up the original content.
        ByteSource inputSupplier = ByteSource.wrap(ByteStreams.toByteArray(payload));
        ByteSource join = ByteSource.concat(new ByteSource[] { outputSupplier, inputSupplier });
        messageSupplier.changeOriginal(join.openStream());
      }
      catch (IOException e1)
      {
        LOGGER.error("Unable to clone stream. Error: {}", new Object[] { ExceptionUtils.getRootCauseMessage(e1) });
        LOGGER.debug("Exception during fallback after failure to clone stream.", e1);
      }
      // Null tells callers that no copy was made; cloneReader passes this on.
      return null;
    }
    finally
    {
      try
      {
        // The original is closed on every path, after any replacement has been installed.
        if (payload != null) {
          payload.close();
        }
        outputStream.close();
      }
      catch (IOException e)
      {
        LOGGER.info("Exception attempting to close stream after cloning payload. Error: {}", new Object[] { ExceptionUtils.getRootCauseMessage(e) });
        
        LOGGER.debug(e);
      }
    }
  }
  
  private static <T extends Serializable> T clone(T obj, ClassLoader classLoader)
  {
    // Serializes to a byte array, then reads the copy back from it.
    byte[] objectData = SerializationUtils.serialize(obj);
    
    ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
    
    ClassLoaderObjectInputStream in = null;
    try
    {
      in = new ClassLoaderObjectInputStream(classLoader, bais);
      return (T)in.readObject();
    }
    catch (ClassNotFoundException ex)
    {
      // Checked failures become the unchecked SerializationException, which cloneObject wraps
      // again.
      throw new SerializationException(ex);
    }
    catch (IOException ex)
    {
      throw new SerializationException(ex);
    }
    finally
    {
      try
      {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException ex)
      {
        LOGGER.debug("Error closing stream.", ex);
      }
    }
  }
  
  /**
   * getOriginal reads the current value each time it is called; changeOriginal installs a
   * replacement after a clone has consumed the value.
   */
  private static abstract interface MuleMessageSupplier
  {
    public abstract Object getOriginal();
    
    public abstract void changeOriginal(Object newValue);
  }
}
