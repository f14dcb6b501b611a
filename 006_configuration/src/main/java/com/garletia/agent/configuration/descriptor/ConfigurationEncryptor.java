package com.garletia.agent.configuration.descriptor;

import com.garletia.agent.exception.AgentEncryptionException;

import java.io.IOException;

/**
 * Define a contracts for encrypt and decrypt all configuration items that
 * should be encrypted (e.g., password, keystore passwords, etc ...)
 */
public interface ConfigurationEncryptor {

	/**
	 * Encrypts the Keystore password from the Agent descriptor.
	 * Also saved the encrypted value on the Descriptor and in the MuleAgentDescriptor
	 */
	void encryptKeystorePassword() throws AgentEncryptionException, IOException;

	/**
	 * Encrypts the Keystore alias password from the Agent descriptor. 
	 * Also saved the encrypted value on the Descriptor and in the MuleAgentDescriptor
	 */
	void encryptKeystoreAliasPassword() throws AgentEncryptionException, IOException;

	/**
	 * Save the Proxy password encrypted in the Agent descriptor.
	 * Also saved the encrypted value on the Descriptor and in the MuleAgentDescriptor
	 */
	void encryptProxyPassword() throws AgentEncryptionException, IOException;

	/**
	 * Decrypts the password to be used in the Agent keystore 
	 */
	void decryptKeystorePassword() throws AgentEncryptionException;

	/**
	 * Decrypts the password to be used for the Agent keystore alias
	 */
	void decryptKeystoreAliasPassword() throws AgentEncryptionException;

	/**
	 * Decrypts the encrypted Proxy password from Agent descriptor
	 */
	void decryptProxyPassword() throws AgentEncryptionException;
}
