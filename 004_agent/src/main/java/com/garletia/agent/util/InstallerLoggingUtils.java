package com.garletia.agent.util;

/**
 * Installer logging utils. Used to format nicely the installer log messages.
 */
public class InstallerLoggingUtils {

    /**
     * Outputs an information message to the output stream.
     *
     * @param text
     *            the text to output
     */
    public static void info(String text) {
        // %n gives a platform line break, so each message is framed by blank lines and indented by
        // a tab.
        System.out.println(String.format("%n\tINFO: %s%n", text));
    }

    /**
     * Outputs a help message to the output stream.
     *
     * @param text
     *            the text to output
     */
    public static void help(String text) {
        System.out.println(String.format("%n\tHELP: %s%n", text));
    }

    /**
     * Outputs an error message to the error output stream.
     *
     * @param text
     *            the text to output
     */
    public static void error(String text) {
        // Unlike the other levels, errors go to standard error.
        System.err.println(String.format("%n\tERROR: %s%n", text));
    }

    /**
     * Outputs a debug message to the output stream.
     *
     * @param text
     *            the text to output
     */
    public static void debug(String text) {
        // Printed unconditionally; there is no level check.
        System.out.println(String.format("%n%n-> %s%n%n", text));
    }

}
