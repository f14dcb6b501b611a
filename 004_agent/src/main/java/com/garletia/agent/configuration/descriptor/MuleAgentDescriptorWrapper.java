/*
 * Loads an agent descriptor YAML file into a nested map and reads or replaces three secrets inside
 * it: the keystore and keystore alias passwords under globalConfiguration.security, and the proxy
 * password under globalConfiguration.proxyConfiguration. Callers build it with newInstance, attach
 * an EncryptionService with addPasswordEncryptor, then call load before any encrypt or decrypt
 * call, because all of them work on the map that load fills. Each encrypt method rewrites one
 * secret and saves the file at once. The decrypt methods only change the in-memory map, and print
 * or save then write out whatever state that map is in.
 */
package com.garletia.agent.configuration.descriptor;

import com.garletia.agent.exception.AgentEncryptionException;
import com.garletia.agent.exception.SecretNotFoundException;
import com.garletia.agent.services.EncryptionService;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

public class MuleAgentDescriptorWrapper implements ConfigurationEncryptor {

  /**
   * The keystore keys are looked up inside the map under globalConfiguration and then security;
   * the proxy password key is looked up under globalConfiguration and then proxyConfiguration.
   */
  private static final String KEYSTORE_PASSWORD_KEY = "keyStorePassword";
  private static final String KEYSTORE_ALIAS_PASSWORD_KEY = "keyStoreAliasPassword";
  private static final String GLOBAL_CONFIGURATION_KEY = "globalConfiguration";
  private static final String SECURITY_KEY = "security";

  private static final String PROXY_CONFIGURATION_KEY = "proxyConfiguration";
  private static final String PROXY_PASSWORD_KEY = "password";

  private YamlWrapper yamlWrapper;
  private String descriptorFilePath;
  /**
   * Stays null until load succeeds; until then every getter returns null and every setter does
   * nothing.
   */
  private Map<String, Object> configuration;

  /**
   * Only dereferenced when a secret is present, so it must be set before encrypting or decrypting
   * a descriptor that holds passwords.
   */
  private EncryptionService passwordEncryptor;

  private MuleAgentDescriptorWrapper(YamlWrapper yamlWrapper) {
    this.yamlWrapper = yamlWrapper;
  }

  public static MuleAgentDescriptorWrapper newInstance(YamlWrapper yamlWrapper) {
    return new MuleAgentDescriptorWrapper(yamlWrapper);
  }

  public MuleAgentDescriptorWrapper addPasswordEncryptor(EncryptionService passwordEncryptor) {
    this.passwordEncryptor = passwordEncryptor;
    return this;
  }

  /**
   * The path is kept so save writes back to the same file, and the reader is closed in the finally
   * block even when parsing throws.
   */
  public MuleAgentDescriptorWrapper load(String descriptorFilePath) throws FileNotFoundException {
    this.descriptorFilePath = descriptorFilePath;
    FileReader reader = new FileReader(descriptorFilePath);
    try {
      this.configuration = yamlWrapper.load(reader);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return this;
  }

  protected Map<String, Object> getConfiguration() {
    return this.configuration;
  }

  /**
   * Returns null when globalConfiguration, security or the key itself is missing; a non-string
   * value under the key fails with a ClassCastException.
   */
  public String getKeystorePassword() {

    return getSecurity()
        .map(config -> (String) config.get(KEYSTORE_PASSWORD_KEY))
        .orElse(null);
  }

  /**
   * Does nothing when the security section is missing; it never creates that section.
   */
  public void setKeystorePassword(String newValue) {
    getSecurity()
        .ifPresent(config -> config.put(KEYSTORE_PASSWORD_KEY, newValue));
  }

  public String getKeystoreAliasPassword() {
    return getSecurity()
        .map(config -> (String) config.get(KEYSTORE_ALIAS_PASSWORD_KEY))
        .orElse(null);
  }

  public void setKeystoreAliasPassword(String newValue) {

    getSecurity()
        .ifPresent(config -> config.put(KEYSTORE_ALIAS_PASSWORD_KEY, newValue));
  }

  /**
   * Runs in the order keystore, alias, proxy; if a later step throws, the earlier secrets are
   * already replaced in memory, and nothing is saved.
   */
  public MuleAgentDescriptorWrapper decryptPasswords()
      throws AgentEncryptionException {
    decryptKeystorePassword();
    decryptKeystoreAliasPassword();
    decryptProxyPassword();

    return this;
  }

  @Override
  public void encryptKeystorePassword() throws AgentEncryptionException, IOException {
    String secret = getKeystorePassword();
    if (secret == null) {
      throw new SecretNotFoundException("Keystore password not found");
    }
    setKeystorePassword(passwordEncryptor.encrypt(secret));
    save();
  }

  @Override
  public void encryptKeystoreAliasPassword() throws AgentEncryptionException, IOException {
    String secret = getKeystoreAliasPassword();
    if (secret == null) {
      throw new SecretNotFoundException("Keystore alias password not found");
    }
    setKeystoreAliasPassword(passwordEncryptor.encrypt(secret));
    save();
  }

  @Override
  public void encryptProxyPassword() throws AgentEncryptionException, IOException {
    String secret = getProxyPassword();
    if (secret == null) {
      throw new SecretNotFoundException("Proxy password not found");
    }
    setProxyPassword(passwordEncryptor.encrypt(secret));
    save();
  }

  @Override
  public void decryptKeystorePassword() throws AgentEncryptionException {
    String secret = getKeystorePassword();
    if (secret == null) {
      return;
    }

    setKeystorePassword(passwordEncryptor.decrypt(secret));
  }

  @Override

  public void decryptKeystoreAliasPassword() throws AgentEncryptionException {
    String secret = getKeystoreAliasPassword();
    if (secret == null) {
      return;
    }
    setKeystoreAliasPassword(passwordEncryptor.decrypt(secret));
  }

  @Override
  public void decryptProxyPassword() throws AgentEncryptionException {
    String secret = getProxyPassword();
    if (secret == null) {
      return;
    }
    setProxyPassword(passwordEncryptor.decrypt(secret));
  }

  /**
   * Writes the full current map, so passwords that were decrypted in memory are written to disk in
   * that decrypted form.
   */
  public void save() throws IOException {
    yamlWrapper.dumpSafe(configuration, Paths.get(descriptorFilePath));
  }

  public void print(Writer output) {
    yamlWrapper.dump(configuration, output);
  }

  public ConfigurationEncryptor toConfigurationEncryptor() {
    return this;
  }

  /**
   * Optional.ofNullable covers a globalConfiguration key that is present but holds null; the cast
   * to a map is unchecked.
   */
  private Optional<Map<String, Object>> getGlobalConfiguration() {
    if (configuration != null
        && configuration.containsKey(GLOBAL_CONFIGURATION_KEY)) {
      return Optional
          .ofNullable((Map<String, Object>) configuration.get(GLOBAL_CONFIGURATION_KEY));
    }

    return Optional
        .empty();
  }

  /**
   * A null security entry is filtered out, so getters return null and setters do nothing instead
   * of throwing.
   */
  private Optional<Map<String, Object>> getSecurity() {
    return getGlobalConfiguration()
        .map(config -> config.get(SECURITY_KEY))
        .filter(Objects::nonNull)
        .map(value -> (Map<String, Object>) value);
  }

  private Optional<Map<String, Object>> getProxyConfiguration() {
    return getGlobalConfiguration()
        .map(config -> config.get(PROXY_CONFIGURATION_KEY))
        .filter(Objects::nonNull)
        .map(value -> (Map<String, Object>) value);
  }

  public String getProxyPassword() {
    return getProxyConfiguration()
        .map(config -> (String) config.get(PROXY_PASSWORD_KEY))
        .orElse(null);
  }

  public void setProxyPassword(String newValue) {
    getProxyConfiguration()
        .ifPresent(config -> config.put(PROXY_PASSWORD_KEY, newValue));
  }

  protected YamlWrapper getYamlWrapper() {
    return yamlWrapper;
  }

  protected EncryptionService getPasswordEncryptor() {
    return passwordEncryptor;
  }
}
