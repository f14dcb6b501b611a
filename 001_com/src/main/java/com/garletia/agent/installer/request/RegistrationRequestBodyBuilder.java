/*
 * Collects a PKCS#10 certification request and version strings, then build copies them into a
 * RegistrationRequestBody, turning the request into PEM text along the way. The with methods only
 * store values and return the same builder, so they can be chained in any order. build must come
 * last, once the request has been set.
 */
package com.garletia.agent.installer.request;

import java.io.IOException;
import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Builds a registration request body, serializing the sign request to a string
 */
public class RegistrationRequestBodyBuilder {

  private PKCS10CertificationRequest csr;
  private String muleLabel;
  private String muleVersion;
  private String gatewayVersion;
  private String agentVersion;

  public static RegistrationRequestBodyBuilder create() {
    return new RegistrationRequestBodyBuilder();
  }

  public RegistrationRequestBodyBuilder withCSR(PKCS10CertificationRequest csr) {
    this.csr = csr;
    return this;
  }

  public RegistrationRequestBodyBuilder withMuleLabel(String muleLabel) {
    this.muleLabel = muleLabel;
    return this;
  }

  public RegistrationRequestBodyBuilder withMuleVersion(String muleVersion) {
    this.muleVersion = muleVersion;
    return this;
  }

  public RegistrationRequestBodyBuilder withGatewayVersion(String gatewayVersion) {
    this.gatewayVersion = gatewayVersion;
    return this;
  }

  public RegistrationRequestBodyBuilder withAgentVersion(String agentVersion) {
    this.agentVersion = agentVersion;
    return this;
  }

  /**
   * environment is not set here, so it stays null in the result.
   */
  public RegistrationRequestBody build() throws IOException {
    StringWriter serialisedSignRequest = signRequestAsString(csr);
    final RegistrationRequestBody registrationRequest = new RegistrationRequestBody();
    registrationRequest.setMuleLabel(muleLabel);
    registrationRequest.setSignatureRequest(serialisedSignRequest.toString());
    registrationRequest.setMuleVersion(muleVersion);
    registrationRequest.setGatewayVersion(gatewayVersion);
    registrationRequest.setAgentVersion(agentVersion);
    return registrationRequest;
  }

  /**
   * Writes the request as PEM into a StringWriter and returns that writer after try-with-resources
   * closes both writers. Closing a StringWriter has no effect, so the caller's toString still
   * yields the full PEM text.
   */
  public static StringWriter signRequestAsString(PKCS10CertificationRequest signRequest) throws IOException {
    try (final StringWriter stringWriter = new StringWriter();
        final JcaPEMWriter jcaPEMWriter = new JcaPEMWriter(stringWriter)) {
      jcaPEMWriter.writeObject(signRequest);
      jcaPEMWriter.flush();
      return stringWriter;
    }
  }
}
