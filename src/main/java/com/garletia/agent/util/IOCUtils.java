package com.garletia.agent.util;

import java.lang.annotation.Annotation;

import javax.inject.Named;

public class IOCUtils {

  private IOCUtils() {}

  /**
   * The {@link Named} annotation of a bound class, under which Guice binds it.
   */
  public static Annotation getNamedAnnotation(Class<?> type) {
    return type.getAnnotation(Named.class);
  }
}
