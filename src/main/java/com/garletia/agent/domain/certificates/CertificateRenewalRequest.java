package com.garletia.agent.domain.certificates;

/**
 * The agent's current certificate and a signing request for its new key pair, both PEM.
 */
public class CertificateRenewalRequest {

  private final String certificate;
  private final String certificateSigningRequest;

  public CertificateRenewalRequest(String certificate, String certificateSigningRequest) {
    this.certificate = certificate;
    this.certificateSigningRequest = certificateSigningRequest;
  }

  public String getCertificate() {
    return certificate;
  }

  public String getCertificateSigningRequest() {
    return certificateSigningRequest;
  }
}
