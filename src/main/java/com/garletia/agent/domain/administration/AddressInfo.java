package com.garletia.agent.domain.administration;

/**
 * An address of the server with the network interface that holds it.
 */
public class AddressInfo {

  private String ip;
  private String networkInterface;

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getNetworkInterface() {
    return networkInterface;
  }

  public void setNetworkInterface(String networkInterface) {
    this.networkInterface = networkInterface;
  }
}
