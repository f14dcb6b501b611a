/*
 * Gson adapter for the Scheduler type. Serialization is handed straight to the context.
 * Deserialization reads the "type" field, loads the class with that simple name from the scheduler
 * domain package, and lets Gson fill that concrete class from the same JSON object. An unknown
 * name is logged at debug level and thrown as JsonParseException.
 */
package com.garletia.agent.jackson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garletia.agent.domain.scheduler.Scheduler;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchedulerDeserializerSerializer implements JsonSerializer<Scheduler>, JsonDeserializer<Scheduler> {

  private static final Logger LOGGER = LogManager.getLogger(SchedulerDeserializerSerializer.class);
  private static final String TYPE = "type";
  private static final String PACKAGE = "com.garletia.agent.domain.scheduler";

  @Override
  public JsonElement serialize(Scheduler scheduler, Type typeOfSrc, JsonSerializationContext context) {
    return context.serialize(scheduler);
  }

  @Override
  public Scheduler deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {
    // The input must be a JSON object holding a primitive "type" field.
    final JsonObject jsonObject = json.getAsJsonObject();

    // The "type" field holds the simple name of the concrete scheduler class
    final JsonPrimitive jsonPrimitive = (JsonPrimitive) jsonObject.get(TYPE);
    final String className = jsonPrimitive.getAsString();
    final Class clazz;
    try {
      // For example, a type of "X" loads the class PACKAGE + ".X"; no other package is searched.
      clazz = Class.forName(PACKAGE + "." + className);
    } catch (ClassNotFoundException e) {
      LOGGER.debug("Unable to deserialize Scheduler of type {} ", className);
      throw new JsonParseException(e);
    }
    // Passing the concrete class lets Gson map the fields that belong to that subclass.
    return context.deserialize(jsonObject, clazz);
  }

}
