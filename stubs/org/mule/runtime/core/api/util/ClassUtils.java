/* Stand-in for the integration runtime's API (the host that loads the agent as a core extension); not the real runtime. */
package org.mule.runtime.core.api.util;

import java.util.function.Supplier;

public class ClassUtils {

  private ClassUtils() {}

  /** Runs the supplier with the given context class loader, then puts the previous one back. */
  public static <T> T withContextClassLoader(ClassLoader classLoader, Supplier<T> supplier) {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try {
      return supplier.get();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /** Runs the task with the given context class loader, then puts the previous one back. */
  public static void withContextClassLoader(ClassLoader classLoader, Runnable task) {
    withContextClassLoader(classLoader, () -> {
      task.run();
      return null;
    });
  }
}
