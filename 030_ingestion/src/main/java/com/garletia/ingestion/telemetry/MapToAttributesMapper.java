/*
 * Flattens a list of string-keyed maps into one OpenTelemetry Attributes set. It keeps only
 * String, Boolean, Long and Double values and logs a warning for any other value. A single lazily
 * created instance is handed out through a synchronized accessor.
 */
package com.garletia.ingestion.telemetry;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class MapToAttributesMapper {

  private static MapToAttributesMapper instance;

  private MapToAttributesMapper() {

  }

  synchronized static MapToAttributesMapper getInstance() {
    if (instance == null) {
      instance = new MapToAttributesMapper();
    }
    return instance;
  }

  Attributes map(List<Map<String, Object>> attributesList) {
    AttributesBuilder builder = Attributes.builder();

    // Maps are read in list order, and every entry of each map is offered to the same builder.
    attributesList.forEach((attributes) ->
        attributes.forEach((key, value) -> {
          if (value == null) {
            log.warn("Null value provide for attribute key {}. Skipping.", key);
          } else if (value instanceof String) {
            builder.put(key, (String) value);
          } else if (value instanceof Boolean) {
            builder.put(key, (Boolean) value);
          } else if (value instanceof Long) {
            builder.put(key,(Long) value);
          } else if (value instanceof Double) {
            builder.put(key,(Double) value);
          } else {
            // Integer, Float and other numeric types land here too; they are not widened to Long
            // or Double, so such attributes are dropped.
            log.warn("Unsupported attribute type {} for key {}. Skipping.", value.getClass().getName(), key);
          }
        }));

    return builder.build();
  }
}
