/*
 * Contract run by the executor: getName labels its log messages, and execute performs one
 * encryption step.
 */
package com.garletia.agent.installer.encryption;

import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;

public interface EncryptionCommand {
  public String getName();
  public void execute() throws AgentEncryptionException, IOException;
}
