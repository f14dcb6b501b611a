/*
 * Maps a single-letter mode string to an installer run. I, H, S and U each hold a factory that
 * builds an AgentInstaller from the Mule home, conf and plugins directories and the parsed command
 * line. Only H and U pass the command line on. thatMatchesWith resolves the mode, and runOn builds
 * a fresh installer and calls install on it at once, passing its checked exceptions through.
 */
package com.garletia.agent.installer;

import com.garletia.agent.exception.AgentEncryptionException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.cli.CommandLine;

public enum ScriptOption {
  I(new InstallerFactory() {
    @Override
    public AgentInstaller create(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine) {
      return InsecureInstaller.newFor(muleHomeDirectory, confDirectory, pluginsDirectory);
    }
  }),
  H(new InstallerFactory() {
    @Override
    public AgentInstaller create(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine) {
      return new HybridInstaller(muleHomeDirectory, confDirectory, pluginsDirectory, commandLine);
    }
  }),
  S(new InstallerFactory() {
    @Override
    public AgentInstaller create(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine) {
      return new SecureInstaller(muleHomeDirectory, confDirectory, pluginsDirectory);
    }
  }),
  U(new InstallerFactory() {
    @Override
    public AgentInstaller create(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine) {
      return new Updater(muleHomeDirectory, confDirectory, pluginsDirectory, commandLine);
    }
  });

  private InstallerFactory factory;

  ScriptOption(InstallerFactory factory) {
    this.factory = factory;
  }

  /**
   * A new installer is created on every call, and nothing is cached in the constant.
   */
  void runOn(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine) throws IOException,
      InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchAlgorithmException, AgentEncryptionException {
    factory.create(muleHomeDirectory, confDirectory, pluginsDirectory, commandLine).install();
  }

  /**
   * valueOf needs an exact, case-sensitive constant name: for example, "H" gives H, while "h" or
   * "X" throws IllegalArgumentException and null throws NullPointerException.
   */
  static ScriptOption thatMatchesWith(String mode) {
    return valueOf(mode);
  }

  public interface InstallerFactory {

    public AgentInstaller create(File muleHomeDirectory, File confDirectory, File pluginsDirectory, CommandLine commandLine);
  }
}
