package com.garletia.agent.installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The setup program's parser. When told to ignore unrecognized options, a token that looks like an
 * option but names none of the known ones is dropped (its values, if any, are left over as plain
 * arguments, which the program does not read) instead of failing the parse.
 */
public class ExtendedParser extends DefaultParser {

  private final boolean ignoreUnrecognizedOption;

  public ExtendedParser(boolean ignoreUnrecognizedOption) {
    this.ignoreUnrecognizedOption = ignoreUnrecognizedOption;
  }

  @Override
  public CommandLine parse(Options options, String[] arguments, Properties properties, boolean stopAtNonOption)
      throws ParseException {
    if (!ignoreUnrecognizedOption || arguments == null) {
      return super.parse(options, arguments, properties, stopAtNonOption);
    }
    List<String> known = new ArrayList<>();
    boolean rest = false;
    for (String argument : arguments) {
      if (!rest && "--".equals(argument)) {
        rest = true;
      } else if (!rest && isUnrecognized(options, argument)) {
        InstallerUtils.debug("Ignoring the unknown option " + argument);
        continue;
      }
      known.add(argument);
    }
    return super.parse(options, known.toArray(new String[0]), properties, stopAtNonOption);
  }

  private static boolean isUnrecognized(Options options, String token) {
    if (!token.startsWith("-") || token.length() < 2) {
      return false;
    }
    String name = token.startsWith("--") ? token.substring(2) : token.substring(1);
    int equals = name.indexOf('=');
    if (equals >= 0) {
      name = name.substring(0, equals);
    }
    if (options.hasOption(name)) {
      return false;
    }
    // "-Xvalue": a short option with its value attached
    return token.startsWith("--") || !options.hasShortOption(name.substring(0, 1));
  }
}
