package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEncryptionException;

public interface AdministrationService {

  /**
   * Told once the runtime has finished its deployment startup.
   */
  void setMuleStarted(boolean muleStarted);

  /**
   * Decrypts a value of the descriptor, as it was stored with the master password.
   */
  char[] decrypt(String value) throws AgentEncryptionException;
}
