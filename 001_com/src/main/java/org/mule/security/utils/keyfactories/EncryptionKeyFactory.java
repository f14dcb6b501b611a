/*
 * Contract for supplying separate encryption and decryption keys, plus the key as text.
 */
package org.mule.security.utils.keyfactories;

import java.security.Key;

public interface EncryptionKeyFactory {
	public Key buildEncryptionKey();
	public Key buildDecryptionKey();
	public String getPlainKey();

}
