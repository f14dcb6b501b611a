package com.garletia.mule.runtime.gw.api.client;

/**
 * Repository for the clients using the gateway
 */
public interface ClientsRepository {

    /**
     * Get Client by clientId.
     * @param clientId id of the client.
     * @return Client
     */
    CoreServicesClient getBy(String clientId) throws ClientsRepositoryException;
}
