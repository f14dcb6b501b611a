/*
 * Recognises, builds and takes apart wrapper configuration lines of the form
 * wrapper.java.additional.N=-Dkey=value using compiled patterns and string helpers. The class
 * holds no state beyond its constants, so the static methods can be called in any order.
 */
package com.garletia.agent.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class WrapperPropertiesUtils {

  public static final String WRAPPER_PROPERTY_PREFIX = "-D";

  public static final String WRAPPER_CONF_JAVA_ADDITIONAL = "wrapper.java.additional.";
  
  public static final String WRAPPER_CONF_JAVA_ADDITIONAL_FOR_REGEX = WRAPPER_CONF_JAVA_ADDITIONAL.replaceAll("\\.", "\\.");

  private static final Pattern WRAPPER_ADDITIONAL_JAVA_PATTERN_TRUNCATED = Pattern.compile(WRAPPER_CONF_JAVA_ADDITIONAL_FOR_REGEX + "[0-9]+");

  /**
   * Pattern.toString returns the source regex, so this pattern is the bare numbered key followed
   * by an optional =value.
   */
  private static final Pattern WRAPPER_ADDITIONAL_JAVA_PATTERN = Pattern.compile(WRAPPER_ADDITIONAL_JAVA_PATTERN_TRUNCATED + "(=.+)?");

  /**
   * Matches only keys carrying a .stripquotes, .java_version.min or .java_version.max suffix after
   * the number, with an optional =value.
   */
  private static final Pattern WRAPPER_ADDITIONAL_JAVA_PATTERN_WITH_SUFFIX = Pattern.compile(WRAPPER_CONF_JAVA_ADDITIONAL_FOR_REGEX + "[0-9]+((\\.stripquotes)|((\\.java_version\\.)(min|max)))(=.+)?");

  private WrapperPropertiesUtils() {
  }

  public static boolean isWrapperAdditionalJavaProperty(String text) {
    Matcher matcher = WRAPPER_ADDITIONAL_JAVA_PATTERN.matcher(text);
    return matcher.matches();
  }

  public static boolean isWrapperAdditionalJavaPropertyTruncated(String text) {
    Matcher matcher = WRAPPER_ADDITIONAL_JAVA_PATTERN_TRUNCATED.matcher(text);
    return matcher.matches();
  }

  public static boolean isWrapperAdditionalJavaPropertyWithSuffix(String text) {
    final Matcher matcher = WRAPPER_ADDITIONAL_JAVA_PATTERN_WITH_SUFFIX.matcher(text);
    return matcher.matches();
  }

  public static String buildProperty(int index, String key, String value) {
    // Example: buildProperty(3, "foo", "bar") gives wrapper.java.additional.3=-Dfoo=bar.
    return String.format("%s%s=%s%s=%s", WRAPPER_CONF_JAVA_ADDITIONAL, index, WRAPPER_PROPERTY_PREFIX, key, value);
  }

  /**
   * Gets the property index
   * @param propertyKey
   * @return the index as an int.
   */
  public static int getWrapperAdditionalJavaPropertyIndex(String propertyKey) {
    // Example: wrapper.java.additional.12.stripquotes=TRUE is cut at the first = to
    // wrapper.java.additional.12.stripquotes, then after the prefix to 12.stripquotes, then before
    // the dot to 12. A non-numeric index throws NumberFormatException.
    return Integer.parseInt(StringUtils.substringBefore(StringUtils.substringAfter(propertyKey.split("=")[0], WRAPPER_CONF_JAVA_ADDITIONAL_FOR_REGEX), "."));
  }

  public static String removeDPrefixFromKey(String propertyKey) {
    if (propertyKey.startsWith(WRAPPER_PROPERTY_PREFIX)) {
      propertyKey = propertyKey.substring( WRAPPER_PROPERTY_PREFIX.length() );
    }
    return propertyKey;
  }

  public static String getWrapperAdditionalJavaPropertySuffix( String line )
  {
    // Example: wrapper.java.additional.4.java_version.min=1.8 yields java_version.min, and a key
    // with no suffix yields an empty string.
    return StringUtils.substringAfter(StringUtils.substringAfter( line.split( "=" )[0], WRAPPER_CONF_JAVA_ADDITIONAL_FOR_REGEX ), ".");
  }

  public static boolean lineContainsEntry( String line, Map.Entry<String, String> entry ) {
    // The key is checked without -D, so an entry key with or without -D matches. The line must end
    // with the entry, so a longer value for the same key does not match.
    return StringUtils.endsWith( line, String.format( "=%s%s=%s", WRAPPER_PROPERTY_PREFIX, removeDPrefixFromKey( entry.getKey() ), entry.getValue() ));
  }

}
