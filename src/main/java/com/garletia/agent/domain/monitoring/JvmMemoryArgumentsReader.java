package com.garletia.agent.domain.monitoring;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Reads the -Xmx and -Xms arguments that the JVM was started with, in bytes; -1 when the argument
 * was not given. As in the JVM, the last occurrence counts.
 */
public class JvmMemoryArgumentsReader {

  private JvmMemoryArgumentsReader() {
  }

  public static long getXmxValue() {
    return getMemoryArgument("-Xmx", ManagementFactory.getRuntimeMXBean().getInputArguments());
  }

  public static long getXmsValue() {
    return getMemoryArgument("-Xms", ManagementFactory.getRuntimeMXBean().getInputArguments());
  }

  static long getMemoryArgument(String prefix, List<String> arguments) {
    long value = -1;
    for (String argument : arguments) {
      if (argument.startsWith(prefix)) {
        value = toBytes(argument.substring(prefix.length()));
      }
    }
    return value;
  }

  private static long toBytes(String size) {
    char unit = Character.toLowerCase(size.charAt(size.length() - 1));
    String digits = Character.isDigit(unit) ? size : size.substring(0, size.length() - 1);
    long value = Long.parseLong(digits);
    switch (unit) {
      case 'k':
        return value << 10;
      case 'm':
        return value << 20;
      case 'g':
        return value << 30;
      case 't':
        return value << 40;
      default:
        return value;
    }
  }
}
