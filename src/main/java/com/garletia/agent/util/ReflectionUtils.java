/*
 * Looks up members by walking from the given class up its superclass chain, reading each level's
 * declared members so that private ones are found as well; interfaces are not visited.
 */
package com.garletia.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Finds fields and methods of a class or its superclasses.
 */
public abstract class ReflectionUtils {

  /**
   * The first match wins, and the class is searched before its superclasses, so a subclass field
   * hides a same-named inherited one; null when no level declares the name.
   */
  public static Field findField(Class<?> type, String name) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * Hands each field of the class and its superclasses to the callback, the class's own first.
   */
  public static void doWithFields(Class<?> type, Consumer<Field> callback) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        callback.accept(field);
      }
    }
  }

  public static Method findMethod(Class<?> type, String name) {
    return findMethod(type, name, new Class[0]);
  }

  public static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Method method : current.getDeclaredMethods()) {
        // Parameter types must equal the given array exactly, element by element, so the name-only
        // overload, which passes an empty array, finds only a parameterless method.
        if (method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
          return method;
        }
      }
    }
    return null;
  }
}
