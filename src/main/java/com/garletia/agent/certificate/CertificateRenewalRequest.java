package com.garletia.agent.certificate;

/**
 * The renewer's request body: the agent's current certificate and the signing request of its new
 * key pair (PEM). Same JSON keys as the administration service's request.
 */
public class CertificateRenewalRequest extends com.garletia.agent.domain.certificates.CertificateRenewalRequest {

  public CertificateRenewalRequest(String certificate, String certificateSigningRequest) {
    super(certificate, certificateSigningRequest);
  }
}
