package com.garletia.agent.services;

import com.garletia.agent.exception.AgentEncryptionException;

/**
 * Encrypts and decrypts the values of the descriptor with the master password.
 */
public interface EncryptionService {

  String encrypt(String value) throws AgentEncryptionException;

  String decrypt(String value) throws AgentEncryptionException;

  String decrypt(char[] value) throws AgentEncryptionException;
}
