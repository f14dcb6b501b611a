/*
 * Defines the contract for one installer run: install does the whole job and reports failure
 * through its declared checked exceptions.
 */
package com.garletia.agent.installer;

import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public interface ScriptInstaller {

  void install() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException,
      NoSuchAlgorithmException, AgentEncryptionException;

}
