/*
 * Holds a snapshot of one configurable field for reporting; every value is set once by the
 * constructor and only read afterwards.
 */
package com.garletia.agent.domain.administration;

import com.garletia.agent.configuration.Type;

import java.io.Serializable;

/**
 * A configurable field of a component, as the configuration listings report it.
 */
public class ConfigurableField implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
  private String valueType;
  /**
   * Serialising this object works only when the stored value is itself serializable.
   */
  private Object value;
  private Type type;
  private String description;

  public ConfigurableField(String name, Class<?> valueType, Object value, Type type, String description) {
    this.name = name;
    // Only the class name is kept, such as java.lang.Integer for Integer.class; a null class
    // throws NullPointerException.
    this.valueType = valueType.getName();
    this.value = value;
    this.type = type;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getValueType() {
    return valueType;
  }

  public Object getValue() {
    return value;
  }

  public Type getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }
}
