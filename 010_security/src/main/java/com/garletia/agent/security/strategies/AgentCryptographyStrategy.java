/*
 * Holds the settings every concrete strategy shares: a fixed agent distinguished name, 2048-bit
 * RSA keys, SHA256withRSA signatures and the X.509 format. It also turns a public key and a signer
 * into a PKCS#10 signing request, in object or PEM form. Subclasses supply the keystore type, key
 * generation, signer construction and provider setup. The signer passed in produces the request's
 * signature, so it has to wrap the private key that matches the given public key.
 */
package com.garletia.agent.security.strategies;

import com.garletia.agent.security.model.CertificateType;
import com.garletia.agent.security.model.CryptographyAlgorithm;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public abstract class AgentCryptographyStrategy implements CryptographyStrategy {

  public static final String CN = "mule";
  public static final String OU = "AGENT_ESB";
  public static final String O = "MULESOFT";
  public static final String L = "SAN FRANCISCO";
  public static final String S = "CALIFORNIA";
  public static final String C = "USA";
  /**
   * The placeholder order matches the argument order in buildAgentPrincipal, so the result reads
   * CN=mule, OU=AGENT_ESB, O=MULESOFT, L=SAN FRANCISCO, ST=CALIFORNIA, C=USA.
   */
  private static final String DISTINGUISHED_NAME_FORMAT = "CN=%s, OU=%s, O=%s, L=%s, ST=%s, C=%s";
  private static final int KEY_SIZE = 2048;

  /**
   * These fields are never reassigned here, so every strategy signs with SHA256withRSA and parses
   * X.509 certificates.
   */
  private String signatureAlgorithm = "SHA256withRSA";
  private String publicKeyFormat = "X.509";

  protected X500Principal buildAgentPrincipal() {
    return new X500Principal(String.format(DISTINGUISHED_NAME_FORMAT, CN, OU, O, L, S, C));
  }

  @Override
  public int getKeySize() {
    return KEY_SIZE;
  }

  @Override
  public CertificateType getCertificateType() {
    return CertificateType.X509;
  }

  protected CryptographyAlgorithm getKeyGenerationAlgorithm() {
    return CryptographyAlgorithm.RSA;
  }

  protected String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  @Override
  public PKCS10CertificationRequest buildAgentCertificateSigningRequest(PublicKey publicKey,
      ContentSigner contentSigner) {
    // The builder embeds the principal and the public key, and build signs that content with the
    // given signer; a signer over a different key yields a request whose signature does not
    // verify.
    return new JcaPKCS10CertificationRequestBuilder(buildAgentPrincipal(),
        publicKey).build(contentSigner);
  }

  @Override
  public String buildAgentCertificateSigningRequestAsString(PublicKey publicKey,
      ContentSigner contentSigner) throws IOException {
    return toPem(buildAgentCertificateSigningRequest(publicKey, contentSigner));
  }

  /**
   * JcaPEMWriter buffers its output, so the flush must happen before writer.toString, or the
   * returned text may be empty or truncated; try-with-resources then closes both writers.
   */
  private String toPem(Object object) throws IOException {
    try (StringWriter writer = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
      pemWriter.writeObject(object);
      pemWriter.flush();

      return writer.toString();
    }
  }

  @Override
  public KeyStore getKeystoreInstance() throws KeyStoreException {
    // Only the type name is given, with no provider, so KeyStore.getInstance takes the first
    // registered provider supporting that name and throws KeyStoreException if none does.
    return KeyStore.getInstance(getKeystoreType().name());
  }

  @Override
  public String getPublicKeyFormat() {
    return publicKeyFormat;
  }
}
