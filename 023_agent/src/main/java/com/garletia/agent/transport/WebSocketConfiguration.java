/*
 * Holds a key store password, alias and alias password fixed at construction, plus a handshake
 * configuration that stays null until setHandshake assigns it.
 */
package com.garletia.agent.transport;

import com.garletia.agent.configuration.Configurable;
import com.garletia.agent.dispatch.HandshakeConfiguration;

public class WebSocketConfiguration {

  /**
   * Only the constructor sets these key store values, storing them without checks, so a null
   * argument is returned as null by its getter.
   */
  private String keyStorePassword;
  private String keyStoreAlias;
  private String keyStoreAliasPassword;

  @Configurable
  private HandshakeConfiguration handshake;

  public WebSocketConfiguration(final String keyStorePassword,
                                final String keyStoreAlias,
                                final String keyStoreAliasPassword) {
    this.keyStorePassword = keyStorePassword;
    this.keyStoreAlias = keyStoreAlias;
    this.keyStoreAliasPassword = keyStoreAliasPassword;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public String getKeyStoreAlias() {
    return keyStoreAlias;
  }

  public String getKeyStoreAliasPassword() {
    return keyStoreAliasPassword;
  }

  /**
   * Replaces any earlier value, and passing null clears it.
   */
  public void setHandshake(HandshakeConfiguration handshake) {
    this.handshake = handshake;
  }

  public HandshakeConfiguration getHandshake() {
    return handshake;
  }
}
